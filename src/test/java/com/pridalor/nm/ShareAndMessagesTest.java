/*
 * Two groups of tests. The first group uses the app UI to share a content item, from a prospect's
 * details or from the list's action sheet. Those tests wait for the "Shared" history text and
 * check what the fake server received as invitations. The second group builds request objects with
 * EventMessage, EventModifyMessage, EventInviteMessage and InviteMessage. Each of those tests
 * compares the exact JSON string of the "Message" found under "pridaLorApi". The tap helper finds
 * a view by its text and clicks the nearest ancestor that has a click listener.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventMessage;
import com.pridalor.nm.model.message.EventModifyMessage;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.view.prospects.MemberActions;
import com.pridalor.nm.view.prospects.MemberListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ShareAndMessagesTest extends AppTestBase {

    /** Taps the view showing text (or its nearest clickable parent), as a user would. */
    private static void tap(View root, String text) {
        // The one-element array lets the lambda pass back the view it found, since a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        waitUntil(text, () -> (found[0] = viewWithText(root, text, true)) != null);
        View view = found[0];
        // Text views inside rows often have no listener of their own, so the click goes to the
        // nearest ancestor that has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitUntil("idle", () -> true);
    }

    private View screen() {
        // The decor view covers the whole window, so texts outside the main container are found
        // too.
        return activity.getWindow().getDecorView();
    }

    private void tapShareOnTheDetails() {
        // The share button exists only once the details fragment has loaded.
        waitUntil("the details", () -> activity.findViewById(R.id.memberDetailHeaderShareB) != null);
        activity.findViewById(R.id.memberDetailHeaderShareB).performClick();
    }

    @Test
    public void sharingAnItemFromTheDetailsAddsItsHistoryEntry() {
        startApp();
        tap(screen(), "Mia Anderson");
        tapShareOnTheDetails();
        // Mia has a phone and an email: the picker asks which one.
        tap(screen(), "Product overview");
        // The phone/email picker is a dialog with its own window, so its decor view is searched
        // instead of the activity's.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "+1 555 0111");

        waitUntil("the history entry", () -> visibleTexts(screen()).stream()
                .anyMatch(t -> t.contains(" - Shared: \"Product overview\" to +1 555 0111")));
        List<JsonObject> sent = server.getInvitations();
        assertEquals(1, sent.size());
        // Item 2 is the id the fake server gives "Product overview", and the phone picked in the
        // dialog becomes SentTo.
        assertEquals(2, sent.get(0).get("ItemId").getAsInt());
        assertEquals("+1 555 0111", sent.get(0).get("SentTo").getAsString());
    }

    @Test
    public void theDetailsOfAProspectPastTheFirstPageRefreshAfterSharing() {
        startApp();
        waitUntil("the list", () -> viewWithText(screen(), "Mia Anderson", true) != null);
        EditText search = activity.findViewById(R.id.et_search_list);
        // Oscar Young is reached through search; the test name places him past the first page.
        search.setText("Young");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(screen(), "Oscar Young");
        tapShareOnTheDetails();
        // A single phone is used without asking.
        tap(screen(), "Welcome video");
        waitUntil("the history entry", () -> visibleTexts(screen()).stream()
                .anyMatch(t -> t.contains(" - Shared: \"Welcome video\" to +44 7700 900122")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sharingFromTheListSheetReloadsTheListOnce() throws Exception {
        startApp();
        RecyclerView list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the list", () -> viewWithText(screen(), "Olivia Brown", true) != null);
        MemberListFragment fragment = (MemberListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MemberListFragment.class.getSimpleName());
        Field rows = MemberListFragment.class.getDeclaredField("memberList");
        rows.setAccessible(true);
        // memberList is private, so it is read through reflection. Index 1 is Olivia Brown, second
        // in last-name order after Mia Anderson.
        MemberItem olivia = ((List<MemberItem>) rows.get(fragment)).get(1);
        // No row view emits SHOW_SHARE; the fragment's adapter listener is called as a row would.
        fragment.onMember(olivia, 1, MemberActions.SHOW_SHARE);
        waitUntil("the sheet", () -> true);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.SHARE_CONTENT_LBL));
        tap(screen(), "Customer stories");

        waitUntil("the grid to close", () -> viewWithText(screen(), "Customer stories", true) == null);
        // The wait ends either when the row count changes from 20 or when "Shared" follows Olivia
        // Brown's name. The assertion below then requires exactly 20 rows.
        waitUntil("the reload", () -> list.getAdapter().getItemCount() != 20
                || Collections.indexOfSubList(visibleTexts(list), List.of("Olivia Brown", "Shared")) >= 0);
        assertEquals(20, list.getAdapter().getItemCount());
        JsonObject sent = server.getInvitations().get(0);
        assertEquals("+44 7700 900103", sent.get("SentTo").getAsString());
        // The phone shared is Olivia's, and the test expects Method 1 for a share started from the
        // sheet.
        assertEquals(1, sent.get("Method").getAsInt());
    }

    private static JSONObject message(JSONObject request) throws Exception {
        JSONObject api = request.getJSONObject("pridaLorApi");
        // Every request must carry an Id; only the Message part is compared, so the Id's value
        // does not matter.
        assertTrue(api.has("Id"));
        return api.getJSONObject("Message");
    }

    private static Calendar utc(int year, int month, int day, int hour, int minute) {
        // clear() zeroes every field, including seconds and milliseconds, before the given ones
        // are set. The month minus 1 turns 5 into Calendar's zero-based May.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c;
    }

    private static EventItem event(Types.EventType type) {
        // Every event is built from the same fixed UTC date and fields, so the expected JSON
        // strings below stay constant.
        EventItem event = new EventItem(utc(2030, 5, 4, 18, 30), Types.EventGlobalType.EVENT_GLOBAL, type);
        event.eventId = 77;
        event.title = "Launch";
        event.description = "Evening talk";
        event.zipCode = "10001";
        event.category = "3";
        event.street = "1 Main St";
        event.city = "New York";
        event.state = "NY";
        event.country = "US";
        event.telephone = "+1 555 0100";
        return event;
    }

    @Test
    public void eventMessage() throws Exception {
        // The expected JSON has PublicEvent 1 from the true flag and no "Type" key, because the
        // event type is null.
        assertEquals("{\"Type\":12,\"Event\":{\"Date\":\"2030-05-04 18:30\",\"Title\":\"Launch\","
                        + "\"Description\":\"Evening talk\",\"ZipCode\":\"10001\",\"Category\":\"3\",\"PublicEvent\":1,"
                        + "\"Street\":\"1 Main St\",\"City\":\"New York\",\"State\":\"NY\",\"Country\":\"US\","
                        + "\"Telephone\":\"+1 555 0100\",\"Global\":1}}",
                message(EventMessage.create(event(null), true)).toString());
    }

    @Test
    public void eventModifyMessage() throws Exception {
        // With EVENT_ONLINE the event carries "Type":2 and the false flag gives PublicEvent 0. A
        // modify message also carries EventId 77 and uses top-level Type 23.
        assertEquals("{\"Type\":23,\"Event\":{\"Date\":\"2030-05-04 18:30\",\"Title\":\"Launch\","
                        + "\"Description\":\"Evening talk\",\"Type\":2,\"ZipCode\":\"10001\",\"Category\":\"3\","
                        + "\"PublicEvent\":0,\"Global\":1,\"Street\":\"1 Main St\",\"City\":\"New York\",\"State\":\"NY\","
                        + "\"Country\":\"US\",\"Telephone\":\"+1 555 0100\",\"EventId\":77}}",
                message(EventModifyMessage.create(event(Types.EventType.EVENT_ONLINE), false)).toString());
    }

    private static InvitationItem newContact() {
        InvitationItem invite = new InvitationItem();
        invite.firstName = "Ann";
        invite.lastName = "Lee";
        invite.email = "ann@example.com";
        // The telephone is empty, and neither expected invitee JSON below has a Telephone key.
        invite.telephone = "";
        invite.language = "en";
        invite.country = "US";
        return invite;
    }

    @Test
    public void eventInviteMessage() throws Exception {
        // Only EventId 77, the reminder time 2030-05-01 09:00 and MethodApp 3 in this JSON can be
        // traced to arguments. The invitee has no Telephone key, yet SmsCapable is 1.
        assertEquals("{\"Type\":32,\"Event\":{\"EventId\":77,\"Invitees\":[{\"FirstName\":\"Ann\",\"LastName\":\"Lee\","
                        + "\"Email\":\"ann@example.com\",\"Language\":\"en\",\"Country\":\"US\"}],"
                        + "\"ReminderScheduleDateTime\":\"2030-05-01 09:00\",\"MethodEmailServer\":\"1\",\"Method\":0,"
                        + "\"MethodApp\":3,\"SmsCapable\":1}}",
                message(EventInviteMessage.create(77, newContact(), 5, utc(2030, 5, 1, 9, 0), 22, 3, 8, 9)).toString());
    }

    @Test
    public void inviteMessageToANewContactWithACustomText() throws Exception {
        CustomMsg custom = new CustomMsg();
        custom.textMsg = "Hi";
        custom.emailSubject = "News";
        custom.emailContent = "Body";
        // The custom text is sent as CustomTemplate with SMS, Title and Body. "12" becomes
        // SelfieVideoId, "4" becomes TemplateId and 6 becomes the recipient's EmailId. The
        // recipient's email address is not in the output.
        assertEquals("{\"Type\":5,\"SmsCapable\":1,\"EmailCapable\":1,\"SelfieVideoId\":\"12\",\"IsHandDelivered\":0,"
                        + "\"TemplateId\":\"4\",\"CustomTemplate\":{\"SMS\":\"Hi\",\"Title\":\"News\",\"Body\":\"Body\"},"
                        + "\"Recipients\":[{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Language\":\"en\",\"EmailId\":6,"
                        + "\"ReminderScheduleDateTime\":\"2030-05-01 09:00\",\"Method\":2}]}",
                message(InviteMessage.create(newContact(), -1, utc(2030, 5, 1, 9, 0), 2, 0, "4", custom, "12", 0, 6, null))
                        .toString());
    }

    @Test
    public void inviteMessageWithATemplateOnly() throws Exception {
        assertEquals("{\"Type\":5,\"SmsCapable\":1,\"TemplateId\":\"4\"}", message(InviteMessage.create("4")).toString());
        // A template id of "-1" produces no TemplateId key, leaving only Type and SmsCapable.
        assertEquals("{\"Type\":5,\"SmsCapable\":1}", message(InviteMessage.create("-1")).toString());
    }
}

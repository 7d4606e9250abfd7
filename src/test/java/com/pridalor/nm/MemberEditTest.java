package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalor.nm.view.prospects.MemberDetailsFragment;
import com.pridalor.nm.view.prospects.MemberEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The prospect editor, opened with Edit on the details of Emma Johnson (1001), as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MemberEditTest extends AppTestBase {

    /** The phone's address book: one contact, Zoe Young (id 7), with a photo. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Every cursor this provider returned, so a test can check that the app closed them all;
         * copy-on-write because queries may come from other threads.
         */
        final List<Cursor> handedOut = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Paths starting with /data are answered as name queries with the data2 and data3
            // columns; any other path gets id, display name and photo uri.
            boolean names = uri.getPath().startsWith("/data");
            MatrixCursor c = new MatrixCursor(names ? new String[] {"data2", "data3"} : new String[] {"_id", "display_name", "photo_uri"});
            // A query without selection args receives the single contact; one with args receives
            // it only when its last arg is 7, otherwise an empty cursor.
            if (args == null || args[args.length - 1].equals("7")) {
                c.addRow(names ? new Object[] {"Zoe", "Young"} : new Object[] {"7", "Zoe Young", "content://com.android.contacts/contacts/7/photo"});
            }
            handedOut.add(c);
            return c;
        }

        // The rest of a provider, unused.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set before each test, so every test sees a fresh list of handed-out cursors.
     */
    private DeviceContacts device;

    @Before
    public void holdContacts() {
        // Granted before any screen starts, so reading the address book is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        device = Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    private View openEditor() {
        startApp();
        listRow("Emma Johnson").performClick();
        // The details view exists once the row's tap has opened the details fragment.
        waitUntil("the details", () -> child(DETAILS) != null);
        return edit();
    }

    /** Taps Edit on the details. */
    private View edit() {
        click(child(DETAILS), R.id.view_action);
        // The editor replaces the details, so its view is looked up and returned once present.
        waitUntil("the editor", () -> child(EDITOR) != null);
        return child(EDITOR);
    }

    /** The list row showing name, scrolled into view, or null. */
    private View listRow(String name) {
        // Waits for bound rows, not only for items, since rows are searched among bound view
        // holders.
        RecyclerView list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolls to each position in turn and settles so that row gets bound;
            // findViewHolderForAdapterPosition returns null for a row that is still unbound.
            list.scrollToPosition(i);
            settle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && visibleTexts(row.itemView).contains(name)) {
                return row.itemView;
            }
        }
        return null;
    }

    /**
     * Fragment types passed to child to reach the details or editor screen.
     */
    private static final Class<?> DETAILS = MemberDetailsFragment.class, EDITOR = MemberEditFragment.class;

    /** The view of the details or editor screen, when shown. */
    private View child(Class<?> type) {
        Fragment screen = findFragment(type);
        // Null both when the fragment is absent and when its view is not yet created, which
        // callers treat alike while waiting.
        return screen == null ? null : screen.getView();
    }

    private static void settle() {
        // Runs posted work due within the next 50 ms, including short delayed posts that idle
        // alone would not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Emma as the server stand-in holds her. */
    private JsonObject stored() {
        return stored(1001);
    }

    private static View dialog() {
        // Fails unless the latest dialog is still showing; its decor view is returned so lookups
        // cover the whole dialog.
        settle();
        assertTrue("a dialog shows", ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** Taps the text (or the clickable view that holds it) under root; null when it is not shown. */
    private static View tap(View v, String text) {
        // A match must be visible and show exactly the text; from it the search climbs to the
        // first clickable ancestor, so a label inside a clickable row taps the row.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
            settle();
            return v;
        }
        // Hidden subtrees are skipped, so a text that exists only in a hidden view yields null;
        // the tests use this to prove a button is not shown.
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = tap(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The phone or email row (list is rv_inputs_phone or rv_inputs_email) named name. */
    private static View row(View editor, int list, String name) {
        // Fails with the list's visible texts when no row shows the name.
        return rowWith(editor.findViewById(list), name);
    }

    private static void type(View editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    @Test
    public void editAndSave() {
        View editor = openEditor();
        assertTrue(visibleTexts(editor).containsAll(List.of("Emma", "Johnson", "+1 555 0101", "+1 555 0199",
                "emma.johnson@example.com", "United States", "English", "Prefers calls after 6 pm.")));
        // Changing only the first name and notes, then saving, must keep the first phone and email
        // as the stored single values.
        type(editor, R.id.memberDetailFirstNameET, "Emily");
        type(editor, R.id.memberDetailEditNotesET, "Call on Monday");
        click(editor, R.id.view_action);
        waitUntil("the details again", () -> child(DETAILS) != null);
        assertTrue(visibleTexts(child(DETAILS)).contains("Emily Johnson"));
        JsonObject m = stored();
        assertEquals(List.of("Emily", "Call on Monday", "+1 555 0101", "emma.johnson@example.com"), List.of(m.get("FirstName").getAsString(),
                m.get("Notes").getAsString(), m.get("Telephone").getAsString(), m.get("Email").getAsString()));
        click(child(DETAILS), R.id.view_back);
        // Back on the list the renamed prospect must appear, found by scrolling through all rows.
        assertNotNull("the list shows the saved name", listRow("Emily Johnson"));
    }

    @Test
    public void addAndDeletePhoneOrEmail() {
        View editor = openEditor();
        // Email fields and the add-email dialog's input must both use the email keyboard type.
        int emailKeyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        View work = row(editor, R.id.rv_inputs_email, "Work");
        assertEquals(emailKeyboard, ((EditText) work.findViewById(R.id.memberDetailEditContactET)).getInputType());
        tap(work, "Add email");
        assertEquals(emailKeyboard, ((EditText) dialog().findViewById(R.id.et_data)).getInputType());
        ShadowDialog.getLatestDialog().dismiss();

        tap(row(editor, R.id.rv_inputs_phone, "Work"), "Add phone");
        View add = dialog();
        type(add, R.id.et_name, "Home");
        // A too-short number keeps the add button disabled; a number already listed enables it but
        // is refused with a message.
        type(add, R.id.et_data, "12");
        assertFalse(add.findViewById(R.id.btn_add).isEnabled());
        type(add, R.id.et_data, "+1 555 0101");
        click(add, R.id.btn_add);
        assertTrue(visibleTexts(add).contains("This phone number has already been added."));
        type(add, R.id.et_data, "+1 555 0177");
        click(add, R.id.btn_add);
        assertTrue(visibleTexts(row(editor, R.id.rv_inputs_phone, "Home")).contains("+1 555 0177"));

        // Deleting a phone asks first, with the row's name in the question.
        tap(row(editor, R.id.rv_inputs_phone, "Work"), "Delete phone");
        assertTrue(visibleTexts(dialog()).contains("Delete Work?"));
        click(dialog(), R.id.lib_alert_ok);
        tap(row(editor, R.id.rv_inputs_email, "Home"), "Delete email");
        click(dialog(), R.id.lib_alert_ok);
        assertFalse(visibleTexts(editor).contains("+1 555 0199"));
        // After the Home email is deleted the Work one is the only email left, and the last row
        // offers no Delete.
        assertNull("the last row has no Delete", tap(row(editor, R.id.rv_inputs_email, "Work"), "Delete email"));

        // Captured before saving so the test can prove the existing phone keeps its id while the
        // new one gets another.
        JsonElement mobileId = stored().getAsJsonArray("Telephones").get(0).getAsJsonObject().get("Id");
        click(editor, R.id.view_action);
        // The Emails list shrinking to one shows the save has reached the server.
        waitUntil("the saved lists", () -> stored().getAsJsonArray("Emails").size() == 1);
        JsonObject m = stored();
        JsonObject mobile = m.getAsJsonArray("Telephones").get(0).getAsJsonObject(), home = m.getAsJsonArray("Telephones").get(1).getAsJsonObject();
        // With the ids removed, the stored phones compare as plain name, value and a sequence
        // numbered from 1 in list order.
        assertEquals(mobileId, mobile.remove("Id"));
        assertFalse(home.remove("Id").equals(mobileId));
        assertEquals("[{\"Sequence\":1,\"Name\":\"Mobile\",\"Value\":\"+1 555 0101\"},{\"Sequence\":2,\"Name\":\"Home\",\"Value\":\"+1 555 0177\"}]",
                m.get("Telephones").toString());
        assertEquals("+1 555 0101", m.get("Telephone").getAsString());
        // The single stored email becomes the one remaining after the delete.
        assertEquals("e.johnson@work.example.com", m.get("Email").getAsString());
    }

    @Test
    public void chooseCountryAndLanguage() {
        View editor = openEditor();
        click(editor, R.id.memberDetailEditLocationCountryET);
        // Country and language are each chosen by tapping a name in a list dialog.
        tap(dialog(), "Germany");
        click(editor, R.id.memberDetailEditLocationLanguageET);
        tap(dialog(), "Deutsch");
        assertTrue(visibleTexts(editor).containsAll(List.of("Germany", "Deutsch")));
        click(editor, R.id.view_action);
        // The choices are stored as the codes shown here, not as the names shown on screen.
        waitUntil("the saved prospect", () -> stored().get("Country").getAsString().equals("DE"));
        assertEquals("de", stored().get("Language").getAsString());
    }

    @Test
    public void linkDeviceContactShowsItsPhoto() {
        View editor = openEditor();
        View badge = editor.findViewById(R.id.background_prospect_state_min);
        // The state circle is tapped only after loading ends and it shows, so the tap reaches its
        // menu.
        waitUntil("the state circle", () -> editor.findViewById(R.id.progress_container).getVisibility() == View.GONE
                && badge.getVisibility() == View.VISIBLE);
        click(editor, R.id.background_prospect_state_min);
        tap(dialog(), "Select contact");
        waitUntil("the phone's contacts", () -> visibleTexts(ShadowDialog.getLatestDialog()).contains("Zoe Young"));
        View contacts = dialog();
        // Selecting the contact and tapping next links it; the fake provider answers with the
        // contact whose id is 7.
        tap(contacts, "Zoe Young");
        click(contacts, R.id.tv_next);
        View photo = editor.findViewById(R.id.icon_prospect_state);
        // The photo view's width turning MATCH_PARENT is used as the sign that the contact's photo
        // is shown.
        waitUntil("the contact's photo", () -> photo.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.background_prospect_edit).getVisibility());
        click(editor, R.id.view_action);
        waitUntil("the saved link", () -> stored().get("AddressBookIdAndroid").getAsString().equals("7"));
        // After saving, every cursor the fake provider handed out must have been closed.
        waitUntil("every contacts cursor closed", () -> device.handedOut.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void saveRefusesLongNamesInvalidEmailsAndDuplicates() {
        View editor = openEditor();
        // Each refused save shows an alert that is dismissed before the next try, and the editor
        // stays open.
        type(editor, R.id.memberDetailFirstNameET, "Emmaline-Victoria");
        click(editor, R.id.view_action);
        assertTrue(visibleTexts(dialog()).toString().contains("First name is too long"));
        click(dialog(), R.id.lib_alert_ok);
        type(editor, R.id.memberDetailFirstNameET, "Emmaline");
        View work = row(editor, R.id.rv_inputs_email, "Work");
        type(work, R.id.memberDetailEditContactET, "e.johnson.example.com");
        click(editor, R.id.view_action);
        assertTrue(visibleTexts(dialog()).contains("is not a valid email address."));
        click(dialog(), R.id.lib_alert_ok);
        // An address differing from another only in letter case is refused as a duplicate, so
        // addresses are compared regardless of case.
        type(work, R.id.memberDetailEditContactET, "EMMA.johnson@example.com");
        click(editor, R.id.view_action);
        assertTrue(visibleTexts(dialog()).contains("The same email address is entered more than once."));
        click(dialog(), R.id.lib_alert_ok);
        assertNotNull(child(EDITOR));
        // None of the refused saves reached the server, so the stored first name is unchanged.
        assertEquals("Emma", stored().get("FirstName").getAsString());
    }

    @Test
    public void backAsksToSaveOnlyWithChanges() {
        View editor = openEditor();
        // With nothing changed, back returns to the details without asking.
        click(editor, R.id.view_back);
        waitUntil("the details, without asking", () -> child(DETAILS) != null);
        editor = edit();
        type(editor, R.id.memberDetailEditNotesET, "Call on Monday");
        click(editor, R.id.view_back);
        // After a change, back asks to save; OK saves and then returns to the details with the new
        // notes.
        assertTrue(visibleTexts(dialog()).contains("Save your changes?"));
        click(dialog(), R.id.lib_alert_ok);
        waitUntil("the saved notes", () -> stored().get("Notes").getAsString().equals("Call on Monday"));
        waitUntil("the details", () -> child(DETAILS) != null);
        assertTrue(visibleTexts(child(DETAILS)).contains("Call on Monday"));
    }
}

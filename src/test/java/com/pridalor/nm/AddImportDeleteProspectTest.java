/*
 * Drives the prospects screen under Robolectric through four flows: adding a prospect by form,
 * refused form input, importing ticked device contacts, and deleting by long press or from the
 * editor. Each test acts through views and dialogs and runs the main looper with idle or
 * waitUntil. It then checks both the list on screen and the server's record, read back with a Type
 * 9 list request that carries a search text. Device contacts come from an in-memory
 * ContentProvider registered for the contacts authority. Dexter's permission request is answered
 * through Dexter's own activity.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddImportDeleteProspectTest extends AppTestBase {

    /**
     * The prospects list from openList, set by the tests that check rows after the action.
     */
    private RecyclerView list;
    /**
     * Set by openContactsSheet. The import test reads the cursors this provider handed out.
     */
    private DeviceContacts device;

    /** Dexter keeps its request in a static; one left open by an earlier test would block ours. */
    @Before
    @After
    public void forgetDexterRequests() throws Exception {
        // The field is not public, so it is found and opened by reflection. The null target works
        // because the field is static.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void chooseAddOption(int buttonId) {
        activity.findViewById(R.id.btn_contacts_prospects).performClick();
        // Idled so that the option dialog exists before latestDialog looks it up.
        idle();
        latestDialog().findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void addManuallySendsTheProspectAndTheListShowsIt() {
        list = openList();
        chooseAddOption(R.id.lib_add_prospect_new);
        type(R.id.et_first_name_member_add, "Aaron");
        type(R.id.et_last_name_member_add, "Abbott");
        type(R.id.et_phone_member_add, "+1 555 0100");
        type(R.id.et_email_member_add, "aaron@example.com");
        activity.findViewById(R.id.btn_save_member_add).performClick();

        // Waits on the list instead of asserting at once, because the add goes through the server
        // before the list reloads.
        waitUntil("the new prospect in the list", () -> visibleTexts(list).contains("Aaron Abbott"));
        // A back stack of 0 shows that the form removed itself after the reply.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        JsonObject added = serverMembers("Abbott").get(0).getAsJsonObject();
        // The server stores the text exactly as typed and trimmed.
        assertEquals("+1 555 0100", added.get("Telephone").getAsString());
        assertEquals("aaron@example.com", added.get("Email").getAsString());
    }

    @Test
    public void formRefusesMissingOrTooLongNamesAndABadEmail() {
        openList();
        // Read first, so the end of the test can show that no refused save reached the server.
        int total = serverList("").get("TotalMembers").getAsInt();
        chooseAddOption(R.id.lib_add_prospect_new);
        activity.findViewById(R.id.btn_save_member_add).performClick();
        idle();
        assertTrue(dialogShows("First or last name is required. "));

        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The name has 17 characters counting the hyphen, one over the 16 allowed. "bart@" has no
        // domain. Both faults come in one message, and each sentence ends with ". ".
        type(R.id.et_first_name_member_add, "Bartholomew-James");
        type(R.id.et_email_member_add, "bart@");
        activity.findViewById(R.id.btn_save_member_add).performClick();
        idle();
        assertTrue(dialogShows("First name is too long (16 characters at most). bart@ is not a valid email address. "));
        // Still shown, so the form stayed open after the refusal.
        assertTrue(activity.findViewById(R.id.btn_save_member_add).isShown());
        assertEquals(total, serverList("").get("TotalMembers").getAsInt());
    }

    @Test
    public void importAsksForContactsAndAddsTheTickedOnes() {
        list = openList();
        // Having browsed the whole list first, so the import has to reload it from its first page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() > 20);
        Dialog sheet = openContactsSheet();
        RecyclerView contacts = sheet.findViewById(R.id.rv_contacts);
        // Contacts are grouped under their first letter and ordered by name, so Ben Cole comes
        // before Bob Baker even though Bob has id 1.
        assertEquals(List.of("A", "Anna Adams", "B", "Ben Cole", "Bob Baker"), visibleTexts(contacts));

        ((EditText) sheet.findViewById(R.id.tv_search)).setText("bo");
        idle();
        assertEquals(List.of("B", "Bob Baker"), visibleTexts(contacts));
        // Bob is ticked while the filter is on. The later question counting 2 shows that his tick
        // survived clearing the search and that the picker keeps several ticks.
        rowWith(contacts, "Bob Baker").performClick();
        ((EditText) sheet.findViewById(R.id.tv_search)).setText("");
        idle();
        rowWith(contacts, "Anna Adams").performClick();
        sheet.findViewById(R.id.tv_next).performClick();
        idle();
        assertTrue(dialogShows("Add the 2 selected contacts as prospects?"));
        latestDialog().findViewById(R.id.lib_alert_ok).performClick();

        // Scrolls to the top on each try, because the list was scrolled to its end before the
        // import.
        waitUntil("the imported prospects at the top", () -> {
            list.scrollToPosition(0);
            return visibleTexts(list).containsAll(List.of("Anna Adams", "Bob Baker"));
        });
        // Ben Cole was never ticked, so he must not be imported.
        assertFalse(visibleTexts(list).contains("Ben Cole"));
        JsonObject bob = serverMembers("Baker").get(0).getAsJsonObject();
        // The id of device contact 1 is stored with the prospect.
        assertEquals("1", bob.get("AddressBookIdAndroid").getAsString());
        assertEquals("+1 555 0101", bob.get("Telephone").getAsString());
        assertEquals("bob@example.com", bob.get("Email").getAsString());
        // Every cursor the provider returned must have been closed by the import.
        assertTrue("every contacts cursor closed", device.handedOut.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void leavingTheListBeforeTheImportIsAnsweredKeepsTheImport() {
        openList();
        Dialog sheet = openContactsSheet();
        rowWith(sheet.findViewById(R.id.rv_contacts), "Bob Baker").performClick();
        sheet.findViewById(R.id.tv_next).performClick();
        idle();
        // The block ends only after the tab switch has been idled, so the list is already gone
        // when any reply can be made.
        synchronized (server) { // the stand-in answers only once the list has gone
            latestDialog().findViewById(R.id.lib_alert_ok).performClick();
            activity.findViewById(R.id.tv_tab_profile).performClick();
            idle();
        }
        // The import still reaches the server, and going back to the tab shows it after a fresh
        // load.
        waitUntil("the import on the server", () -> serverMembers("Baker").size() == 1);
        activity.findViewById(R.id.tv_tab_prospects).performClick();
        waitUntil("Bob Baker in the list", () -> activity.findViewById(R.id.rv_prospects) != null
                && visibleTexts(activity.findViewById(R.id.rv_prospects)).contains("Bob Baker"));
    }

    @Test
    public void longPressAsksThenDeletesTheProspect() {
        list = openList();
        // A real touch sequence, so the press goes through the row's own gesture handling.
        longPress(rowWith(list, "Olivia Brown"));
        assertTrue(dialogShows("Delete Olivia Brown?"));
        // Lifting the finger ends the long press: no detail screen opens under the question.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        latestDialog().findViewById(R.id.lib_alert_ok).performClick();
        waitUntil("the row to go", () -> !visibleTexts(list).contains("Olivia Brown"));
        // Searching by first name finds no record left.
        assertEquals(0, serverMembers("Olivia").size());
    }

    @Test
    public void editorDeleteRemovesTheProspectAndReturnsToTheList() {
        list = openList();
        rowWith(list, "Daniel Clark").performClick();
        waitUntil("the details", () -> isShown(R.id.view_action));
        // view_action on the details screen opens the editor, which holds the delete button.
        activity.findViewById(R.id.view_action).performClick();
        waitUntil("the editor", () -> isShown(R.id.memberDetailEditDeleteBtn));
        activity.findViewById(R.id.memberDetailEditDeleteBtn).performClick();
        idle();
        assertTrue(dialogShows("Delete Daniel Clark?"));
        latestDialog().findViewById(R.id.lib_alert_ok).performClick();

        // A back stack of 0 shows that both the editor and the details screen were removed after
        // the delete.
        waitUntil("the list again", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(visibleTexts(list).contains("Daniel Clark"));
        assertEquals(0, serverMembers("Daniel").size());
    }

    /** The device holds three contacts; Dexter's request is answered as the system would: allowed. */
    private Dialog openContactsSheet() {
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach this
        // provider. A new one is made for each sheet.
        device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Bob has both a phone and an email, Anna only a phone, and Ben only an email.
        device.add(1, "Bob", "Baker", "+1 555 0101", "bob@example.com");
        device.add(2, "Anna", "Adams", "+1 555 0102", null);
        device.add(3, "Ben", "Cole", null, "ben@example.com");
        chooseAddOption(R.id.lib_add_prospect_import);

        // Dexter asks through its own activity, so that activity is built from the next started
        // intent and set up to make the request.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 is PackageManager.PERMISSION_GRANTED. The permission is granted on the shadow
        // application first, so later permission checks agree with this result.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});

        // Waits for rows and not only for the sheet, because rows may appear later than the sheet
        // itself.
        waitUntil("the contacts sheet", () -> latestDialog().findViewById(R.id.rv_contacts) != null
                && ((RecyclerView) latestDialog().findViewById(R.id.rv_contacts)).getChildCount() > 0);
        return latestDialog();
    }

    private void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, which is what the activity's touch
        // dispatch expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the looper 100 ms past the system long-press timeout lets the pending long-press
        // callback run while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Its down time matches the first event's, so both events belong to one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private boolean isShown(int id) {
        // A null result means the screen holding the view is not in the hierarchy yet.
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        return visibleTexts(latestDialog()).contains(text);
    }

    private JsonObject serverList(String search) {
        // The reply carries TotalMembers and a Members array, which serverMembers reads.
        return askServer("\"Type\":9,\"Search\":\"" + search + "\"");
    }

    private JsonArray serverMembers(String search) {
        return serverList(search).getAsJsonArray("Members");
    }

    /** The device's contacts, laid out as ContactsContract's contacts and data tables. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * In memory, since SQLiteDatabase.create(null) keeps nothing on disk.
         */
        private SQLiteDatabase db;
        /**
         * Records every cursor returned. The list allows adds from another thread while the test
         * reads it.
         */
        final List<Cursor> handedOut = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT)");
            // Column names follow ContactsContract's data table, where the meaning of data1 to
            // data3 depends on mimetype.
            db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        void add(long id, String given, String family, String mobile, String homeEmail) {
            String row = "INSERT INTO data VALUES (?, ?, ?, ?, ?)";
            db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[]{id, given + " " + family});
            // In a name row, data1 is the display name, data2 the given name and data3 the family
            // name. In phone and email rows, data1 is the number or address and data2 its type.
            db.execSQL(row, new Object[]{id, StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family});
            if (mobile != null) {
                db.execSQL(row, new Object[]{id, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE, null});
            }
            if (homeEmail != null) {
                db.execSQL(row, new Object[]{id, Email.CONTENT_ITEM_TYPE, homeEmail, Email.TYPE_HOME, null});
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // The phones and emails URIs end in these paths and stand for data rows of one
            // mimetype, so that condition is added here.
            String kind = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE
                    : path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE : null;
            if (kind != null) {
                // The caller's selection is wrapped in parentheses, so an OR inside it cannot
                // escape the mimetype condition.
                selection = "mimetype = '" + kind + "' AND (" + selection + ")";
            }
            // "/contacts" reads the contacts table. Every other path, including phones and emails,
            // reads data.
            Cursor cursor = db.query(path.equals("/contacts") ? "contacts" : "data", projection, selection, args, null, null, sort);
            handedOut.add(cursor);
            return cursor;
        }

        /**
         * The other operations do nothing, because the flows here only read contacts.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

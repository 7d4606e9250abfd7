package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalor.nm.view.prospects.MemberDetailsFragment;
import com.pridalor.nm.view.prospects.MemberEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The prospect editor (issue 7): opened with Edit on the details of Emma Johnson (1001). */
@RunWith(RobolectricTestRunner.class)
public class MemberEditTest extends AppTestBase {

    /** The device's address book: Zoe Young (id 7) has a photo. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean data = uri.getPath().startsWith("/data");
            MatrixCursor c = new MatrixCursor(data ? new String[] {"data2", "data3"}
                    : new String[] {"_id", "display_name", "photo_uri"});
            String only = args == null ? null : args[args.length - 1];
            if (only == null || only.equals("7")) {
                c.addRow(data ? new Object[] {"Zoe", "Young"} : new Object[] {"7", "Zoe Young", "content://com.android.contacts/contacts/7/photo"});
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("photo", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                    photo.eraseColor(0xFFC0504D);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void holdContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    /** The list row showing name, scrolled into view; null when no row shows it. */
    private View listRow(String name) {
        RecyclerView list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && visibleTexts(row.itemView).contains(name)) {
                return row.itemView;
            }
        }
        return null;
    }

    View openEditorForScratch() {
        return openEditor();
    }

    private View openEditor() {
        startApp();
        listRow("Emma Johnson").performClick();
        waitUntil("the details", () -> child(MemberDetailsFragment.class) != null);
        child(MemberDetailsFragment.class).getView().findViewById(R.id.view_action).performClick();
        waitUntil("the editor", () -> child(MemberEditFragment.class) != null);
        return child(MemberEditFragment.class).getView();
    }

    /** Runs what is posted and one layout pass. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private Fragment child(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c) && c.getView() != null) {
                    return c;
                }
            }
        }
        return null;
    }

    private JsonObject stored() {
        JsonObject req = JsonParser.parseString("{\"pridaLorApi\":{\"Message\":{\"Type\":9,\"Search\":\"1001\"}}}").getAsJsonObject();
        return server.handle(req).getAsJsonObject("pridaLorApi").getAsJsonObject("Response")
                .getAsJsonArray("Members").get(0).getAsJsonObject();
    }

    private static View dialogView() {
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", d != null && d.isShowing());
        return d.getWindow().getDecorView();
    }

    /** Taps the view under root whose text is exactly text. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertTrue(text + " in " + visibleTexts(root), v != null);
        v.performClick();
        settle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.isClickable() || !(v.getParent() instanceof View) ? v : clickable(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void save(View editor) {
        editor.findViewById(R.id.view_action).performClick();
        settle();
    }

    @Test
    public void editAndSave() {
        View editor = openEditor();
        List<String> texts = visibleTexts(editor);
        assertTrue(texts.toString(), texts.containsAll(List.of("Emma", "Johnson", "+1 555 0101", "+1 555 0199",
                "emma.johnson@example.com", "United States", "English", "Prefers calls after 6 pm.")));
        ((EditText) editor.findViewById(R.id.memberDetailFirstNameET)).setText("Emily");
        ((EditText) editor.findViewById(R.id.memberDetailEditNotesET)).setText("Call on Monday");
        save(editor);
        waitUntil("the details again", () -> child(MemberDetailsFragment.class) != null);
        assertTrue(visibleTexts(child(MemberDetailsFragment.class).getView()).contains("Emily Johnson"));
        child(MemberDetailsFragment.class).getView().findViewById(R.id.view_back).performClick();
        settle();
        assertTrue("the list shows the saved name", listRow("Emily Johnson") != null);
        JsonObject m = stored();
        assertEquals("Emily", m.get("FirstName").getAsString());
        assertEquals("Call on Monday", m.get("Notes").getAsString());
        assertEquals("+1 555 0101", m.get("Telephone").getAsString());
        assertEquals("emma.johnson@example.com", m.get("Email").getAsString());
    }

    /** The row of list rv whose texts include text. */
    private static View row(View editor, int rv, String text) {
        RecyclerView list = editor.findViewById(rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + visibleTexts(list));
    }

    private static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.memberDetailEditContactET)).setText(text);
    }

    private static void answer(int button) {
        dialogView().findViewById(button).performClick();
        settle();
    }

    @Test
    public void addAndDeletePhoneOrEmail() {
        View editor = openEditor();
        tap(row(editor, R.id.rv_inputs_phone, "Work"), "Add phone");
        View dialog = dialogView();
        EditText name = dialog.findViewById(R.id.et_name), number = dialog.findViewById(R.id.et_data);
        name.setText("Home");
        number.setText("12");
        assertFalse(dialog.findViewById(R.id.btn_add).isEnabled());
        number.setText("+1 555 0101");
        dialog.findViewById(R.id.btn_add).performClick();
        assertTrue(visibleTexts(dialog).contains("This phone number has already been added."));
        number.setText("+1 555 0177");
        dialog.findViewById(R.id.btn_add).performClick();
        settle();
        assertTrue(visibleTexts(row(editor, R.id.rv_inputs_phone, "Home")).contains("+1 555 0177"));

        tap(row(editor, R.id.rv_inputs_phone, "Work"), "Delete phone");
        assertTrue(visibleTexts(dialogView()).contains("Delete Work?"));
        answer(R.id.lib_alert_ok);
        tap(row(editor, R.id.rv_inputs_email, "Home"), "Delete email");
        answer(R.id.lib_alert_ok);
        View lastEmail = row(editor, R.id.rv_inputs_email, "Work");
        assertNull("the last row has no Delete", find(lastEmail, "Delete email"));
        assertEquals(List.of("+1 555 0101", "+1 555 0177"), values(editor, R.id.rv_inputs_phone));

        JsonElement mobileId = stored().getAsJsonArray("Telephones").get(0).getAsJsonObject().get("Id");
        save(editor);
        waitUntil("the saved prospect", () -> stored().get("Telephones").getAsJsonArray().size() == 2);
        JsonObject m = stored();
        JsonObject mobile = m.getAsJsonArray("Telephones").get(0).getAsJsonObject();
        JsonObject home = m.getAsJsonArray("Telephones").get(1).getAsJsonObject();
        assertEquals(List.of(mobileId, "Mobile", 1), List.of(mobile.get("Id"), mobile.get("Name").getAsString(), mobile.get("Sequence").getAsInt()));
        assertEquals(List.of("Home", "+1 555 0177", 2), List.of(home.get("Name").getAsString(), home.get("Value").getAsString(), home.get("Sequence").getAsInt()));
        assertFalse(home.get("Id").isJsonNull() || home.get("Id").equals(mobileId));
        assertEquals("+1 555 0101", m.get("Telephone").getAsString());
        assertEquals("e.johnson@work.example.com", m.get("Email").getAsString());
    }

    private static List<String> values(View editor, int rv) {
        RecyclerView list = editor.findViewById(rv);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((EditText) list.getChildAt(i).findViewById(R.id.memberDetailEditContactET)).getText().toString());
        }
        return out;
    }

    @Test
    public void chooseCountryAndLanguage() {
        View editor = openEditor();
        editor.findViewById(R.id.memberDetailEditLocationCountryET).performClick();
        tap(dialogView(), "Germany");
        editor.findViewById(R.id.memberDetailEditLocationLanguageET).performClick();
        tap(dialogView(), "Deutsch");
        assertTrue(visibleTexts(editor).containsAll(List.of("Germany", "Deutsch")));
        save(editor);
        waitUntil("the saved prospect", () -> stored().get("Country").getAsString().equals("DE"));
        assertEquals("de", stored().get("Language").getAsString());
    }

    @Test
    public void linkDeviceContactShowsItsPhoto() {
        View editor = openEditor();
        View badge = editor.findViewById(R.id.background_prospect_state_min);
        waitUntil("the state circle", () -> editor.findViewById(R.id.progress_container).getVisibility() == View.GONE
                && badge.getVisibility() == View.VISIBLE);
        badge.performClick();
        tap(dialogView(), "Select contact");
        waitUntil("the device contacts", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zoe Young") != null);
        View sheet = dialogView();
        tap(sheet, "Zoe Young");
        sheet.findViewById(R.id.tv_next).performClick();
        ImageView state = editor.findViewById(R.id.icon_prospect_state);
        waitUntil("the contact's photo", () -> state.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.background_prospect_edit).getVisibility());
        save(editor);
        waitUntil("the saved link", () -> stored().get("AddressBookIdAndroid").getAsString().equals("7"));
    }

    @Test
    public void saveRefusesLongNamesInvalidEmailsAndDuplicates() {
        View editor = openEditor();
        EditText first = editor.findViewById(R.id.memberDetailFirstNameET);
        first.setText("Emmaline-Victoria");
        save(editor);
        assertTrue(visibleTexts(dialogView()).toString().contains("First name is too long"));
        answer(R.id.lib_alert_ok);
        first.setText("Emmaline");
        type(row(editor, R.id.rv_inputs_email, "Work"), "e.johnson.example.com");
        save(editor);
        assertTrue(visibleTexts(dialogView()).contains("is not a valid email address."));
        answer(R.id.lib_alert_ok);
        type(row(editor, R.id.rv_inputs_email, "Work"), "EMMA.johnson@example.com");
        save(editor);
        assertTrue(visibleTexts(dialogView()).contains("The same email address is entered more than once."));
        answer(R.id.lib_alert_ok);
        assertTrue(child(MemberEditFragment.class) != null);
        assertEquals("Emma", stored().get("FirstName").getAsString());
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() {
        View editor = openEditor();
        editor.findViewById(R.id.view_back).performClick();
        waitUntil("the details without asking", () -> child(MemberDetailsFragment.class) != null);

        child(MemberDetailsFragment.class).getView().findViewById(R.id.view_action).performClick();
        waitUntil("the editor", () -> child(MemberEditFragment.class) != null);
        View again = child(MemberEditFragment.class).getView();
        ((EditText) again.findViewById(R.id.memberDetailEditNotesET)).setText("Call on Monday");
        again.findViewById(R.id.view_back).performClick();
        assertTrue(visibleTexts(dialogView()).contains("Save your changes?"));
        answer(R.id.lib_alert_ok);
        waitUntil("the saved notes", () -> stored().get("Notes").getAsString().equals("Call on Monday"));
        waitUntil("the details", () -> child(MemberDetailsFragment.class) != null);
        assertTrue(visibleTexts(child(MemberDetailsFragment.class).getView()).contains("Call on Monday"));
    }
}

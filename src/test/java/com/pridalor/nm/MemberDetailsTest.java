package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.view.prospects.CongratulationsAddHistoryFragment;
import com.pridalor.nm.view.prospects.HandlerDetailEditMemberFragment;
import com.pridalor.nm.view.prospects.MemberDetailsFragment;
import com.pridalor.nm.view.prospects.MemberEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The prospect details screen, opened from the list as a user would (Emma Johnson is 1001). */
@RunWith(RobolectricTestRunner.class)
public class MemberDetailsTest extends AppTestBase {

    /**
     * Root view of the MemberDetailsFragment opened last; after controller.recreate it still
     * points at the destroyed fragment's view until it is reassigned.
     */
    private View details;

    @Test
    public void headerShowsTheProspect() {
        // This prospect has both a phone and an email, so both header labels are expected in the
        // common black, unlike the grey call label of a prospect without a phone.
        open("Emma Johnson");
        List<String> texts = visibleTexts(details);
        for (String s : new String[] {"Emma Johnson", "United States", "English", "Family", "Follow up soon", "Prefers calls after 6 pm."}) {
            assertTrue(s + " in " + texts, texts.contains(s));
        }
        int black = ContextCompat.getColor(activity, R.color.black_common);
        assertEquals(black, this.<TextView>view(R.id.memberDetailHeaderCallTV).getCurrentTextColor());
        assertEquals(black, this.<TextView>view(R.id.memberDetailHeaderEmailTV).getCurrentTextColor());
    }

    @Test
    public void historyShowsTheServerEntriesWithDeleteOnEditableOnes() {
        open("Emma Johnson");
        // Entries are listed newest first and separated by blank lines, and only editable ones end
        // with Delete; the three entries carry two Delete links because the oldest, Added entry
        // has none.
        assertEquals("Mar 10, 2024 12:15 UTC - Note: Interested in the product overview Delete\n\n"
                + "Mar 4, 2024 18:30 UTC - Called Delete\n\n"
                + "Mar 1, 2024 09:00 UTC - Added: Created in the app", historyText());
        assertEquals(2, deleteLinks().length);
    }

    @Test
    public void presetIsAddedWithTheChosenPastDate() {
        // The add-history sheet first gets a past date and time, then a preset row is tapped,
        // which adds the entry at once with no separate save.
        open("Emma Johnson");
        Dialog sheet = openAddHistory();
        pickDateAndTime(sheet, 2024, Calendar.MAY, 20, 9, 45);
        // The header shows the picked moment in the sheet's short month/day and 12-hour form.
        assertEquals("05/20 9:45 am", ((TextView) sheet.findViewById(R.id.memberAddHistoryHeaderDateTimeTV)).getText().toString());

        RecyclerView presets = sheet.findViewById(R.id.commons_list_items);
        assertEquals(5, presets.getAdapter().getItemCount());
        // Second of the five preset rows, whose text appears in the entry built below.
        presets.getChildAt(1).findViewById(R.id.commons_row_content).performClick();
        // The expected entry formats the picked local time in UTC, as the history shows it; set
        // leaves seconds and milliseconds from now, but the pattern stops at minutes.
        Calendar picked = Calendar.getInstance();
        picked.set(2024, Calendar.MAY, 20, 9, 45);
        SimpleDateFormat utc = new SimpleDateFormat("MMM d, yyyy HH:mm 'UTC'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String entry = utc.format(picked.getTime()) + " - Sent a message";
        // Matching the start of the history text with a trailing Delete proves the new entry is
        // listed first and is editable.
        waitUntil("the new entry", () -> historyText().startsWith(entry + " Delete\n\n"));
        assertTrue(history().contains(entry));

        // The first entry ever added is congratulated; closed, the list row shows the new last history.
        assertEquals(Arrays.asList("Sent a message", "May 20, 2024"), listRowAfterCongratulationAndBack("Emma Johnson"));
    }

    @Test
    public void customTextIsAddedAndAnEmptyOneSendsNothing() {
        open("Emma Johnson");
        Dialog sheet = openAddHistory();
        // Saving with no preset and no custom text closes the sheet without sending anything.
        sheet.findViewById(R.id.commons_list_save).performClick();
        idle();
        assertFalse(sheet.isShowing());
        // Had a request been sent, a progress dialog would have become the latest dialog instead
        // of the sheet.
        assertSame("no request, no progress", sheet, ShadowDialog.getLatestDialog());

        sheet = openAddHistory();
        ((EditText) sheet.findViewById(R.id.tv_custom_history)).setText("Lunch on Friday");
        sheet.findViewById(R.id.commons_list_save).performClick();
        waitUntil("the note", () -> historyText().contains("Note: Lunch on Friday Delete"));
        // Counts the entries the server holds by counting the key: split yields one more piece
        // than there are occurrences, so 3 earlier entries plus the note give 5 pieces and a count
        // of 4.
        assertEquals(4, history().split("MemberHistoryId").length - 1);
    }

    @Test
    public void backDatedNoteShowsItsOwnStatusAndDateOnTheListRow() {
        // This prospect's newest entry is dated later than the note added below, yet the list row
        // is expected to show the note's status and its own date.
        open("Liam Smith"); // newest entry: Met in person, Feb 20, 2024
        Dialog sheet = openAddHistory();
        pickDateAndTime(sheet, 2023, Calendar.JANUARY, 5, 10, 0);
        ((EditText) sheet.findViewById(R.id.tv_custom_history)).setText("Met at the fair");
        sheet.findViewById(R.id.commons_list_save).performClick();
        waitUntil("the note", () -> historyText().contains("Note: Met at the fair Delete"));
        assertEquals(Arrays.asList("Note", "Jan 5, 2023"), listRowAfterCongratulationAndBack("Liam Smith"));
    }

    @Test
    public void deleteAsksThenDeletesTheTappedEntry() {
        open("Emma Johnson");
        // deleteLinks is sorted by position, so index 1 is the second editable entry, the 18:30
        // call; onClick needs a widget and gets the history text view.
        deleteLinks()[1].onClick(view(R.id.memberDetailHistoryTV));
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask).contains("Delete this history entry?"));
        // Answering no only closes the question; the same link is tapped again below and
        // confirmed.
        ask.findViewById(R.id.lib_alert_no).performClick();
        idle();
        assertFalse(ask.isShowing());

        deleteLinks()[1].onClick(view(R.id.memberDetailHistoryTV));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lib_alert_ok).performClick();
        // The history reloads from the server after the delete, so the test waits until the
        // removed time is gone, then checks that the server dropped only that entry.
        waitUntil("the reload", () -> !historyText().contains("18:30"));
        assertFalse(history().contains("18:30"));
        assertTrue(history().contains("product overview"));
    }

    @Test
    public void notesAreSavedWhenLeavingAndBackShowsTheList() {
        open("Emma Johnson");
        // Notes are not saved by a button: leaving the screen with back sends them, and the server
        // is polled because the save runs on a background thread.
        this.<EditText>view(R.id.memberDetailNotesTV).setText("Call on Mondays");
        view(R.id.view_back).performClick();
        waitUntil("the saved notes", () -> askServer("\"Type\":9,\"Search\":\"1001\"").toString().contains("\"Notes\":\"Call on Mondays\""));
        assertTrue(activity.findViewById(R.id.rv_prospects).isShown());
    }

    @Test
    public void callTextAndEmailStartTheAppsWithTheOnlyNumberAndAddress() {
        open("Liam Smith");
        // With one number and one address each button starts its app directly; started returns the
        // intent's action, a space, then scheme and scheme-specific part.
        assertEquals(Intent.ACTION_DIAL + " tel:+1 555 0102", started(R.id.memberDetailHeaderCallB, false));
        assertEquals(Intent.ACTION_SENDTO + " smsto:+1 555 0102", started(R.id.memberDetailHeaderTextB, false));
        assertEquals(Intent.ACTION_SENDTO + " mailto:liam.smith@example.com", started(R.id.memberDetailHeaderEmailB, false));
    }

    @Test
    public void severalNumbersOrAddressesAskWhichOne() {
        open("Emma Johnson");
        // With two numbers or addresses a chooser dialog appears first, and started picks its
        // second row.
        assertEquals(Intent.ACTION_DIAL + " tel:+1 555 0199", started(R.id.memberDetailHeaderCallB, true));
        assertEquals(Intent.ACTION_SENDTO + " mailto:e.johnson@work.example.com", started(R.id.memberDetailHeaderEmailB, true));
    }

    @Test
    public void withoutAPhoneCallIsGreyAndStartsNothing() {
        open("Isabella Davis");
        // Without a phone the call label is grey and tapping the button starts no activity, so no
        // intent is queued.
        int grey = ContextCompat.getColor(activity, R.color.ltGray12);
        assertEquals(grey, this.<TextView>view(R.id.memberDetailHeaderCallTV).getCurrentTextColor());
        view(R.id.memberDetailHeaderCallB).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void askForInfoShowsTheServerText() {
        open("Emma Johnson");
        view(R.id.btn_view_details).performClick();
        waitUntil("the answer", () -> visibleTexts(ShadowDialog.getLatestDialog()).contains(
                "A request to complete their details was sent to Emma Johnson (emma.johnson@example.com)."));
        assertEquals(1001, server.getInfoRequests().get(0).get("MemberId").getAsInt());
    }

    @Test
    public void editOpensTheEditor() {
        open("Emma Johnson");
        editOpensTheEditorFromTheDetailsShown();
    }

    /**
     * Shared with the recreation test, so it reads the current details field rather than opening a
     * prospect.
     */
    private void editOpensTheEditorFromTheDetailsShown() {
        view(R.id.view_action).performClick();
        idle();
        Fragment editor = findFragment(MemberEditFragment.class);
        assertTrue(editor != null && editor.getView() != null && editor.getView().isShown());
    }

    /** The phone's address book, with no photos; its answers to the photo loader wait for the test. */
    public static class SlowContacts extends ContentProvider {
        /**
         * Released once by the test; queries from background threads block on it for up to 15
         * seconds, while main-thread queries answer at once so the looper never hangs.
         */
        final CountDownLatch answer = new CountDownLatch(1);
        /**
         * Threads that blocked in query, so the test can wait for all of them to end; a
         * copy-on-write list because loader threads add while the test thread reads.
         */
        final List<Thread> loaders = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only off the main thread is a query counted as a photo load and held back.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                loaders.add(Thread.currentThread());
                try {
                    answer.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // An empty cursor with only the photo_uri column means the prospect has no photo.
            return new MatrixCursor(new String[] {"photo_uri"});
        }

        // The rest of a provider, unused.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photoLoadedAfterLeavingIsDroppedOnceAnotherProspectIsOpen() {
        // Registered under the contacts authority so the app's photo lookups reach this provider;
        // the first prospect's load stays blocked while the test leaves and opens another
        // prospect.
        SlowContacts contacts = Robolectric.setupContentProvider(SlowContacts.class, "com.android.contacts");
        open("Emma Johnson");
        view(R.id.view_back).performClick();
        idle();
        open("Liam Smith");
        // Releases the held loads only once the second prospect is open, so a result for the first
        // one arrives late.
        contacts.answer.countDown();
        // Waits for the progress indicator to hide and every blocked loader to finish, then
        // expects the second prospect still shown.
        waitUntil("the photo loaders to end", () -> view(R.id.progress_container).getVisibility() == View.GONE
                && contacts.loaders.stream().noneMatch(Thread::isAlive));
        assertTrue(visibleTexts(details).contains("Liam Smith"));
    }

    @Test
    public void turningThePhoneKeepsOneDetailsScreenThatStillWorks() {
        open("Emma Johnson");
        // recreate replaces the activity as a rotation would, so activity must be read again from
        // the controller.
        controller.recreate();
        activity = controller.get();
        idle();
        // The holder fragment's child manager must hold exactly one fragment, so no second details
        // screen was stacked on restore.
        assertEquals(1, findFragment(HandlerDetailEditMemberFragment.class).getChildFragmentManager().getFragments().size());
        details = findFragment(MemberDetailsFragment.class).getView();
        editOpensTheEditorFromTheDetailsShown();
    }

    // ---- helpers

    private void open(String name) {
        // Only the first call starts the app; later calls, after going back, reuse the running
        // activity.
        if (activity == null) {
            startApp();
        }
        RecyclerView list = loadedList();
        // A tall layout binds every loaded row, so rowWith can find the prospect among the list's
        // children.
        layOut(8000);
        rowWith(list, name).performClick();
        // Both checks are needed because the fragment can be found before its view is created.
        waitUntil("the details", () -> findFragment(MemberDetailsFragment.class) != null
                && findFragment(MemberDetailsFragment.class).getView() != null);
        details = findFragment(MemberDetailsFragment.class).getView();
        // History arrives in a later server answer, so the screen is ready only once its text is
        // non-empty.
        waitUntil("the history", () -> historyText().length() > 0);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        return (V) details.findViewById(id);
    }

    private String historyText() {
        return this.<TextView>view(R.id.memberDetailHistoryTV).getText().toString();
    }

    private ClickableSpan[] deleteLinks() {
        Spanned text = (Spanned) this.<TextView>view(R.id.memberDetailHistoryTV).getText();
        // getSpans does not promise text order, so the links are sorted by start offset and index
        // 0 is the topmost editable entry's Delete.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return spans;
    }

    private Dialog openAddHistory() {
        // The add button shows the sheet as the latest dialog, which is returned after the looper
        // runs.
        view(R.id.memberDetailAddHistoryButton).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the sheet's date and time with the Date and Time pickers. */
    private static void pickDateAndTime(Dialog sheet, int year, int month, int day, int hour, int minute) {
        // The edit button opens the date picker; pickDate confirms it and returns the time picker
        // that follows.
        sheet.findViewById(R.id.memberAddHistoryHeaderEditDateTimeB).performClick();
        pickTime(pickDate(year, month, day), hour, minute);
    }

    /** Closes the first-history congratulation, goes back, and returns the row's history status and date. */
    private List<String> listRowAfterCongratulationAndBack(String name) {
        // The congratulation must appear, since it is shown for the first history entry ever
        // added, and must be closed before back works.
        Fragment congrats = findFragment(CongratulationsAddHistoryFragment.class);
        assertNotNull(congrats);
        congrats.getView().findViewById(R.id.btn_congratulation_close).performClick();
        idle();
        view(R.id.view_back).performClick();
        idle();
        // After going back the list is laid out again so its rows are bound and their texts
        // visible.
        layOut(8000);
        List<String> list = visibleTexts(activity.findViewById(R.id.rv_prospects));
        int row = list.indexOf(name);
        // Takes the two texts right after the name, the row's history status and date; for texts
        // name, Note, a date, the result is Note and that date.
        return list.subList(row + 1, row + 3);
    }

    /** Taps the button (and, with a picker, its second row); returns the started action and address. */
    private String started(int button, boolean picker) {
        view(button).performClick();
        idle();
        if (picker) {
            // The chooser must list exactly two rows; the second row's button is tapped.
            RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rel_email_phone);
            assertEquals(2, rows.getAdapter().getItemCount());
            rows.getChildAt(1).findViewById(R.id.btn_phone_email).performClick();
            idle();
        }
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started after the previous call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    /** Emma's history as the server keeps it. */
    private String history() {
        // The server's history for member 1001 as JSON text, searched by the tests with contains
        // and by counting keys.
        return askServer("\"Type\":57,\"MemberId\":1001").toString();
    }
}

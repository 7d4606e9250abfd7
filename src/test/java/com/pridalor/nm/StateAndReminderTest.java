/*
 * Drives the app under Robolectric to check prospect states, follow-up reminders and the
 * first-time congratulation screens, and reads the results back through the inherited stored and
 * askServer helpers. Each test first opens the list, and the overridden openList stores the
 * window's decor view in root, which most lookups below search. Clicks that start asynchronous
 * work are followed by waitUntil with a condition, while tap clicks and then runs pending work
 * with idle. The ids passed to stored pair with the names the tests tap, e.g. 1011 with Mia
 * Anderson, 1003 with Olivia Brown and 1018 with Daniel Clark.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Prospect states, follow-up reminders (the bell) and the first-time congratulation screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StateAndReminderTest extends AppTestBase {

    /**
     * Decor view of the activity's window, set each time openList runs; it is null before that, so
     * every helper that searches it needs openList or openDetails to have run first.
     */
    private View root;

    /**
     * Mia starts with the check on Hot; parking her is the first state change in the test and
     * shows the congratulation, while the later change for Olivia must not show one.
     */
    @Test
    public void stateFromTheListIsSavedAndTheFirstChangeIsCongratulatedOnce() {
        openList();
        tap(row("Mia Anderson").findViewById(R.id.memberListPhotoIV));
        assertEquals(List.of("Change status", "Warm", "Hot", "Parked", "Cancel"), dialogTexts());
        RecyclerView states = ShadowDialog.getLatestDialog().findViewById(R.id.rv_states);
        // Only row 1, Hot, is asserted to carry the check mark.
        assertEquals(View.VISIBLE, states.getChildAt(1).findViewById(R.id.commons_row_check).getVisibility());
        List<Integer> icons = List.of(R.drawable.ic_state_warm, R.drawable.ic_state_hot, R.drawable.ic_state_parked);
        for (int i = 0; i < 3; i++) {
            // icon() gives the resource each state icon was made from, so the rows must show warm,
            // hot and parked in that order.
            assertEquals(icons.get(i), (Integer) icon(states.getChildAt(i).findViewById(R.id.commons_row_icon)));
        }
        pickState(2);
        // Dialog index 2 arrives as ProspectState 2, index 0 as 0 below and index 1 as 1 in the
        // next test, so the dialog order follows the stored values.
        waitUntil("Mia parked on the server", () -> stored(1011).get("ProspectState").getAsInt() == 2);
        waitUntil("the congratulation", () -> root.findViewById(R.id.btn_congratulation_close) != null);
        assertTrue(visibleTexts(root).contains(
                "You changed the status of Mia Anderson for the first time. Keep your prospects moving!"));
        closeCongratulation();
        // The wait allows for the list row to refresh after the save; it only starts once the
        // congratulation is closed.
        waitUntil("the parked icon", () -> icon(row("Mia Anderson").findViewById(R.id.memberListPhotoIV)) == R.drawable.ic_state_parked);

        tap(row("Olivia Brown").findViewById(R.id.memberListPhotoIV));
        pickState(0);
        waitUntil("Olivia warm on the server", () -> stored(1003).get("ProspectState").getAsInt() == 0);
        // Checked right after Olivia's save is seen, with no wait: no second congratulation may be
        // on screen at that point.
        assertNull(root.findViewById(R.id.btn_congratulation_close));
    }

    /**
     * From the details screen a state is saved at once and a Saved message follows; in the editor
     * the pick is held until view_action (Save) is clicked, and the list row shows it after going
     * back.
     */
    @Test
    public void stateFromTheDetailsAndTheEditorIsSaved() {
        openDetails("Daniel Clark");
        tap(root.findViewById(R.id.parent_prospect_state));
        pickState(1);
        waitUntil("Daniel hot on the server", () -> stored(1018).get("ProspectState").getAsInt() == 1);
        waitUntil("the saved message", () -> dialogTexts().contains("Saved Daniel Clark."));

        openEditor();
        tap(root.findViewById(R.id.parent_prospect_state));
        pickState(2);
        // The editor's pick has not reached the server yet: it still holds 1, Hot, from the
        // details step.
        assertEquals(1, stored(1018).get("ProspectState").getAsInt());
        root.findViewById(R.id.view_action).performClick();
        waitUntil("Daniel parked on the server", () -> stored(1018).get("ProspectState").getAsInt() == 2);
        // Seeing Edit again means the editor has closed back to the details screen.
        waitUntil("back on the details", () -> visibleTexts(root).contains("Edit"));
        root.findViewById(R.id.view_back).performClick();
        waitUntil("the list row parked", () -> icon(row("Daniel Clark").findViewById(R.id.memberListPhotoIV)) == R.drawable.ic_state_parked);
    }

    @Test
    public void bellOnARowSavesAFutureReminder() {
        openList();
        ImageView bell = row("Olivia Brown").findViewById(R.id.memberListMoreIV);
        // A row without a reminder shows the plain bell.
        assertEquals(R.drawable.ic_bell, icon(bell));
        tap(bell);
        // No reminder yet: the picker starts at the next full hour.
        TimePickerDialog time = pickDate(2099, 5, 15);
        // pickDate takes a zero-based month, so 5 is June, as the editor test's Jun 15 text also
        // shows.
        assertEquals(0, ((ShadowTimePickerDialog) shadowOf(time)).getMinute());
        pickTime(time, 10, 30);
        waitUntil("the reminder on the server", () -> stored(1003).has("ReminderScheduleDateTime"));
        // The reminder is kept as a UTC string, so the expected value goes through utc(); e.g.
        // with a default zone two hours ahead of UTC, 10:30 local is stored as 2099-06-15 08:30.
        assertEquals(utc(2099, 5, 15, 10, 30), stored(1003).get("ReminderScheduleDateTime").getAsString());
        // Once a reminder is stored, the row's bell switches to the active icon.
        waitUntil("the active bell", () -> icon(row("Olivia Brown").findViewById(R.id.memberListMoreIV)) == R.drawable.ic_bell_active);
    }

    /**
     * Isabella already has a reminder; choosing a past date and time brings up an alert and leaves
     * her stored reminder as it was.
     */
    @Test
    public void aPastReminderIsRefusedAndNothingIsSaved() {
        openDetails("Isabella Davis");
        tap(root.findViewById(R.id.memberDetailFollowUpRemindIV));
        // The picker starts at the reminder she has (2030-02-01 09:30 UTC).
        Calendar reminder = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, so 1 here is February.
        reminder.set(2030, 1, 1, 9, 30);
        reminder.setTimeZone(TimeZone.getDefault());
        ShadowDatePickerDialog date = (ShadowDatePickerDialog) shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog());
        // The date picker must open on the reminder's date, compared as year, zero-based month and
        // day.
        assertEquals(List.of(reminder.get(Calendar.YEAR), reminder.get(Calendar.MONTH), reminder.get(Calendar.DAY_OF_MONTH)),
                List.of(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()));
        // A past date, 3 February 2001, is accepted by the date step; the time picker still opens
        // at the reminder's hour and minute.
        TimePickerDialog time = pickDate(2001, 1, 3);
        ShadowTimePickerDialog shadowTime = (ShadowTimePickerDialog) shadowOf(time);
        assertEquals(List.of(reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE)),
                List.of(shadowTime.getHourOfDay(), shadowTime.getMinute()));
        pickTime(time, 10, 0);
        // The refusal is an alert holding only its message and OK.
        assertEquals(List.of("Please choose a date and time in the future.", "OK"), dialogTexts());
        // The server still has the seeded reminder in its yyyy-MM-dd HH:mm form.
        assertEquals("2030-02-01 09:30", stored(1009).get("ReminderScheduleDateTime").getAsString());
    }

    /**
     * In the editor a picked reminder shows at once in the date text and as the active bell;
     * answering No to the save question drops it both on the server and in the editor when it is
     * opened again.
     */
    @Test
    public void editorReminderShowsAtOnceAndIsDroppedWhenTheEditIsNotSaved() {
        openDetails("Olivia Brown");
        openEditor();
        root.findViewById(R.id.memberDetailEditContactFollowUpB).performClick();
        pickTime(pickDate(2099, 5, 15), 10, 30);
        // The shown text starts with a space and uses a 12-hour clock with AM/PM.
        assertEquals(" Jun 15, 2099 10:30 AM", ((TextView) root.findViewById(R.id.memberDetailEditContactFollowUpTVDate)).getText().toString());
        assertEquals(R.drawable.ic_bell_active, icon(root.findViewById(R.id.memberDetailEditFollowUpRemindIV)));
        tap(root.findViewById(R.id.view_back));
        assertEquals(List.of("Save your changes?", "No", "Yes"), dialogTexts());
        // lib_alert_no is the No answer, which leaves the editor without saving.
        ShadowDialog.getLatestDialog().findViewById(R.id.lib_alert_no).performClick();
        waitUntil("back on the details", () -> visibleTexts(root).contains("Edit"));
        assertEquals(R.drawable.ic_bell, icon(root.findViewById(R.id.memberDetailFollowUpRemindIV)));
        assertFalse(stored(1003).has("ReminderScheduleDateTime"));

        openEditor();
        // Reopening the editor shows None, so the dropped reminder was not kept on screen either.
        assertEquals(" None", ((TextView) root.findViewById(R.id.memberDetailEditContactFollowUpTVDate)).getText().toString());
    }

    /**
     * Adds the same preset twice for Daniel; only the first addition may show the congratulation.
     */
    @Test
    public void theFirstAddedHistoryIsCongratulatedOnce() {
        openDetails("Daniel Clark");
        for (int i = 0; i < 2; i++) {
            // Recomputed each round from the server's current count, so the entries Daniel already
            // has don't matter.
            int expected = histories(1018) + 1;
            tap(root.findViewById(R.id.memberDetailAddHistoryButton));
            RecyclerView presets = ShadowDialog.getLatestDialog().findViewById(R.id.commons_list_items);
            // Preset row 2 is the one whose entries read Met in person, which the wait below
            // counts.
            presets.getChildAt(2).findViewById(R.id.commons_row_content).performClick();
            waitUntil("the history on the server", () -> histories(1018) == expected);
            int shown = i + 2;
            // Splitting on the preset text gives one more part than it has occurrences, as long as
            // the text does not end with it: after round 0 one entry gives 2 parts, after round 1
            // two entries give 3.
            waitUntil("the history shown", () -> ((TextView) root.findViewById(R.id.memberDetailHistoryTV)).getText().toString()
                    .split("Met in person").length == shown);
            // Read right after the history shows; in round 1 it must already be null, with no
            // extra wait.
            View close = root.findViewById(R.id.btn_congratulation_close);
            if (i == 0) {
                assertTrue(visibleTexts(root).contains("You added the first history entry for Daniel Clark. Every contact counts!"));
                closeCongratulation();
            } else {
                assertNull(close);
            }
        }
    }

    /**
     * Keeps the base class's list and also records the decor view in root for the other helpers.
     */
    @Override
    protected RecyclerView openList() {
        RecyclerView list = super.openList();
        root = activity.getWindow().getDecorView();
        return list;
    }

    /**
     * A visible Edit is how these tests recognise the details screen.
     */
    private void openDetails(String name) {
        openList();
        row(name).performClick();
        waitUntil("the details", () -> visibleTexts(root).contains("Edit"));
    }

    /**
     * view_action is Edit on the details screen and Save in the editor; the editor is recognised
     * by a visible Save.
     */
    private void openEditor() {
        root.findViewById(R.id.view_action).performClick();
        waitUntil("the editor", () -> visibleTexts(root).contains("Save"));
    }

    /**
     * Waits until the list shows a row with the name; the one-element array carries the found view
     * out of the lambda, which can't assign a local variable.
     */
    private View row(String name) {
        View[] found = new View[1];
        waitUntil("the row of " + name, () -> {
            found[0] = rowShowing(activity.findViewById(R.id.rv_prospects), name);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Clicks and then runs pending work with idle, so a dialog opened by the click exists when
     * this returns.
     */
    private static void tap(View view) {
        view.performClick();
        idle();
    }

    /**
     * Waits until the close button is gone from root, so later null checks on it start from a
     * closed screen.
     */
    private void closeCongratulation() {
        root.findViewById(R.id.btn_congratulation_close).performClick();
        waitUntil("the congratulation closed", () -> root.findViewById(R.id.btn_congratulation_close) == null);
    }

    /**
     * index counts the child views of the dialog's list, which follow the state order while that
     * list is not scrolled.
     */
    private static void pickState(int index) {
        RecyclerView states = ShadowDialog.getLatestDialog().findViewById(R.id.rv_states);
        tap(states.getChildAt(index).findViewById(R.id.commons_row_content));
    }

    /** The resource an image view shows (bells by ContextCompat, state icons by Picasso). */
    private static int icon(ImageView view) {
        // A drawable that is not a BitmapDrawable, null included, gives 0, which no resource id
        // equals.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        // Robolectric's bitmap shadow records the resource a bitmap was created from; that id is
        // returned.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /**
     * Asks for Type 57 for the member and counts the MemberHistories array of the answer.
     */
    private int histories(int memberId) {
        return askServer("\"Type\":57,\"MemberId\":" + memberId).getAsJsonArray("MemberHistories").size();
    }

    /** A local date and time as the server keeps it. */
    private static String utc(int year, int month, int day, int hour, int minute) {
        // Sets the fields in the default zone and formats that instant in UTC; the milliseconds
        // kept from now are dropped by the minute-precision format.
        Calendar local = Calendar.getInstance();
        local.set(year, month, day, hour, minute, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(local.getTime());
    }
}

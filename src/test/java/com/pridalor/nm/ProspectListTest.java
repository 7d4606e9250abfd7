/*
 * Robolectric tests for the Prospects list in StartupActivity. From the counts they check, the
 * fake server holds 25 prospects and the list loads 20 per page. start() waits for the first page,
 * and settle() advances the paused main looper so clicks and short animations finish. Reads go
 * only through the rows RecyclerView has attached, so the tests scroll before looking for a name.
 * The menu helpers open a section of the right-side menu, tap one of its rows, or read which row
 * is checked. pullToRefresh replays a real drag gesture.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.commons.custom.CustomEditText;
import com.pridalor.nm.view.prospects.ChipCustom;
import com.pridalor.nm.view.prospects.HandlerDetailEditMemberFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Prospects list: pages, refresh, search, the filter/sort/tag menu and opening a prospect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // 8 rows on screen
public class ProspectListTest extends AppTestBase {

    /**
     * These are the eight names expected after the Hot filter and the First name sort, in
     * first-name order.
     */
    private static final String[] HOT_BY_FIRST_NAME = {"Ava Jones", "Grace Hall", "Harper Harris", "Henry Moore",
            "Liam Smith", "Mia Anderson", "Sophie Martin", "Zoe Scott"};

    /**
     * Tests that leave and re-enter the tab, or rebuild the activity, assign this field again.
     */
    private RecyclerView list;

    private void start() {
        startApp();
        list = activity.findViewById(R.id.rv_prospects);
        waitForCount(20);
    }

    /**
     * Advances the main looper's clock by 300 ms so posted callbacks and short animations run
     * before the next check.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private int count() {
        // With no adapter the count is 0, so waitForCount(0) also holds before the adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void waitForCount(int n) {
        waitUntil(n + " rows", () -> count() == n);
    }

    /** The text of the TextView id in each row on screen, top first. */
    private static List<String> texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        // Only the rows currently attached are read. Rows scrolled off screen are recycled and do
        // not appear here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View child(ViewGroup rows, int id, String text) {
        List<String> texts = texts(rows, id);
        // The index is valid for getChildAt because texts walks the children in the same order. If
        // the text is missing, the test fails and the message lists what was on screen.
        int i = texts.indexOf(text);
        if (i < 0) {
            fail(text + " not in " + texts);
        }
        return rows.getChildAt(i);
    }

    private List<String> names() {
        return texts(list, R.id.memberListNameTV);
    }

    private void waitForNames(String... expected) {
        waitUntil(Arrays.toString(expected), () -> names().equals(Arrays.asList(expected)));
    }

    private void scrollToEnd() {
        // Scrolls to the last loaded row and lets 2 s of clock run. The tests expect this to
        // request the next page, for example from 20 to 25 rows.
        list.smoothScrollToPosition(count() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drags the list down from its top and lets go. */
    private void pullToRefresh() throws Exception {
        // The list must be at its top first; a SwipeRefreshLayout only takes over a downward drag
        // when its child cannot scroll further up.
        list.scrollToPosition(0);
        settle();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time t. The finger moves from y 20 to 1200 in 40 px steps,
        // with event times spaced the same way, then lifts at t + 1300.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 1200; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The spinner's view animation ends with this call, which Robolectric does not make.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
        settle();
    }

    // ---- the right-side menu

    private ViewGroup menu() {
        return activity.findViewById(R.id.fl_right_menu_content);
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }

    /** Opens the filter (header ll_filter, list rv_filter) or sort (ll_sort, rv_sort) section. */
    private RecyclerView section(int header, int rv) {
        // The header is tapped only when the section's list is hidden, so calling this again does
        // not tap the header a second time.
        if (menu().findViewById(rv).getVisibility() != View.VISIBLE) {
            tap(menu().findViewById(header));
        }
        return menu().findViewById(rv);
    }

    private void pick(int header, int rv, String label) {
        // The tap goes to the row's content view, found through the row whose label matches.
        tap(child(section(header, rv), R.id.commons_row_label, label).findViewById(R.id.commons_row_content));
    }

    private void applyHotByFirstName() {
        pick(R.id.ll_filter, R.id.rv_filter, "Hot");
        pick(R.id.ll_sort, R.id.rv_sort, "First name");
        // Choices made in the menu take effect only when this action button is tapped.
        tap(activity.findViewById(R.id.btn_right_menu_action));
    }

    /** The label of the row that shows the check mark. */
    private String checked(int header, int rv) {
        RecyclerView options = section(header, rv);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i).findViewById(R.id.commons_row_check).getVisibility() == View.VISIBLE) {
                return texts(options, R.id.commons_row_label).get(i);
            }
        }
        return null;
    }

    private int bell(View row) {
        // The shadow records the resource a drawable was created from, so the row's icon can be
        // compared with R.drawable.ic_bell or ic_bell_active.
        return shadowOf(((ImageView) row.findViewById(R.id.memberListMoreIV)).getDrawable()).getCreatedFromResId();
    }

    // ---- jobs

    @Test
    public void listsProspectsPageByPageAndOpensOne() {
        start();
        // Last name order. Isabella has a reminder, Grace a tag, Mia neither but a history.
        View mia = list.getChildAt(0);
        assertEquals("Mia Anderson", names().get(0));
        assertEquals("Sent a presentation", ((TextView) mia.findViewById(R.id.memberListHistoryStatusTV)).getText().toString());
        assertTrue(((TextView) mia.findViewById(R.id.memberListHistoryStatusDateTV)).getText().length() > 0);
        assertEquals(R.drawable.ic_bell, bell(mia));
        assertEquals(View.INVISIBLE, mia.findViewById(R.id.tag).getVisibility());
        assertEquals(R.drawable.ic_bell_active, bell(child(list, R.id.memberListNameTV, "Isabella Davis")));
        assertEquals(View.VISIBLE, child(list, R.id.memberListNameTV, "Grace Hall").findViewById(R.id.tag).getVisibility());
        // The state icon is set after the row text, so the test polls for it.
        waitUntil("the state icon", () -> ((ImageView) mia.findViewById(R.id.memberListPhotoIV)).getDrawable() != null);

        scrollToEnd();
        // The second page adds 5 rows, making 25. Oscar Young is row 24, so the list scrolls there
        // to attach his row before checking.
        waitForCount(25);
        list.scrollToPosition(24);
        settle();
        assertTrue(names().toString(), names().contains("Oscar Young"));

        // The list scrolls back to the top so Olivia Brown's row is attached and child() can find
        // it.
        list.scrollToPosition(0);
        settle();
        tap(child(list, R.id.memberListNameTV, "Olivia Brown"));
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(top), top instanceof HandlerDetailEditMemberFragment);
        waitUntil("the details", () -> visibleTexts(top.getView()).contains("Olivia Brown"));
    }

    @Test
    public void searchesByNameAndShowsTheEmptyCard() {
        start();
        tap(activity.findViewById(R.id.img_icon_search));
        CustomEditText box = activity.findViewById(R.id.et_search_list);
        assertEquals(View.VISIBLE, box.getVisibility());

        box.setText("wil");
        // Calls the editor action as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForNames("Noah Williams", "James Wilson");

        box.setText("nobody");
        activity.findViewById(R.id.btn_right).performClick(); // the keyboard toolbar's Search
        waitForCount(0);
        View card = activity.findViewById(R.id.rl_card_empty);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(visibleTexts(card).contains("No prospects to display."));

        // The check icon closes the search: the box is hidden, the empty card goes away and the
        // full first page of 20 returns.
        activity.findViewById(R.id.img_icon_search_check).performClick();
        waitForCount(20);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void filtersSortsAndFiltersByTag() {
        start();
        // Looked up from the activity, this ll_filter opens the right-side menu. section() looks
        // the same id up inside the menu to find the filter header.
        tap(activity.findViewById(R.id.ll_filter));
        assertEquals(Arrays.asList("Last name", "First name", "Newest", "Recent history"),
                texts(section(R.id.ll_sort, R.id.rv_sort), R.id.commons_row_label));
        applyHotByFirstName();
        waitForNames(HOT_BY_FIRST_NAME);

        tap(activity.findViewById(R.id.ll_filter));
        tap(menu().findViewById(R.id.ll_tags));
        // Chips count the loaded prospects having the tag: 3 of the 8 hot ones are colleagues.
        ViewGroup chips = menu().findViewById(R.id.flexbox);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            labels.add(((ChipCustom) chips.getChildAt(i)).getText());
        }
        assertTrue(labels.toString(), labels.contains("Colleague (3)"));
        // The chip is tapped by its index in labels, which was built in child order. Hot together
        // with Colleague leaves the three names below.
        tap(chips.getChildAt(labels.indexOf("Colleague (3)")));
        tap(activity.findViewById(R.id.btn_right_menu_action));
        waitForNames("Liam Smith", "Sophie Martin", "Zoe Scott");
    }

    // ---- rules

    @Test
    public void reopenedMenuShowsWhatIsAppliedAfterACancel() {
        start();
        tap(activity.findViewById(R.id.ll_filter));
        applyHotByFirstName();
        waitForCount(8);

        // Other choices, then Cancel: nothing is applied and the menu shows Hot and first name again.
        tap(activity.findViewById(R.id.ll_filter));
        pick(R.id.ll_filter, R.id.rv_filter, "Parked");
        pick(R.id.ll_sort, R.id.rv_sort, "Newest");
        // Per the comment above, this button acts as Cancel.
        tap(activity.findViewById(R.id.tv_right_menu_clear));
        tap(activity.findViewById(R.id.ll_filter));
        assertEquals("Hot", checked(R.id.ll_filter, R.id.rv_filter));
        assertEquals("First name", checked(R.id.ll_sort, R.id.rv_sort));

        // The action button now applies what the menu shows, not the cancelled choice.
        tap(activity.findViewById(R.id.btn_right_menu_action));
        waitForNames(HOT_BY_FIRST_NAME);
    }

    @Test
    public void openedOnOneProspectThenBackAndPagingDoesNotReopenIt() {
        // Starting with MEMBER_ID 1001 opens that prospect's details over the list, which shows as
        // one back stack entry.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra("MEMBER_ID", 1001);
        controller = Robolectric.buildActivity(StartupActivity.class, open).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rv_prospects);
        waitUntil("Emma's details", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        activity.onBackPressed();
        settle();
        scrollToEnd();
        waitForCount(25);
        // After going back and loading the second page, the back stack is still empty, so loading
        // a page did not open the prospect again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void brandingUpdateReloadsTheFirstPageOnly() {
        start();
        scrollToEnd();
        waitForCount(25);
        ((ExtFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container)).updateBranding();
        waitForCount(20);
        list.scrollToPosition(0);
        settle();
        // The reloaded first page starts with Mia Anderson again, in last-name order.
        assertEquals("Mia Anderson", names().get(0));
    }

    @Test
    public void pagingStopsAtTheTotalUntilARefresh() throws Exception {
        start();
        scrollToEnd();
        waitForCount(25);
        // The server now holds 45, but the list knows of 25 and asks for no third page.
        for (int i = 0; i < 20; i++) {
            // Each request adds one member with the last name "Zz" plus a letter, running from Zza
            // to Zzt, so 20 are added and the server holds 45.
            askServer("\"Type\":42,\"Member\":{\"MemberId\":0,\"FirstName\":\"Zed\",\"LastName\":\"Zz" + (char) ('a' + i) + "\"}");
        }
        scrollToEnd();
        waitUntil("idle", () -> true);
        // Even after another scroll to the end, the count stays at the 25 the list was told about.
        assertEquals(25, count());

        pullToRefresh();
        // After the refresh the list knows the new total. Paging then goes 20, 40, 45.
        waitUntil("the first page again", () -> count() == 20 && names().contains("Mia Anderson"));
        scrollToEnd();
        waitForCount(40);
        scrollToEnd();
        waitForCount(45);
    }

    @Test
    public void failedLoadShowsTheErrorAndARefreshRetries() throws Exception {
        // The port is bound and released when the block ends, so nothing listens on it and every
        // load from that URL fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            Globals.serverUrl = "http://localhost:" + closed.getLocalPort();
        }
        startApp();
        list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog()).contains("Something went wrong. Please try again."));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(0, count());

        // The good URL is restored before the dialog is dismissed and the list is pulled, so the
        // retry reaches the server.
        Globals.serverUrl = server.getUrl();
        error.dismiss();
        pullToRefresh();
        waitForCount(20);
    }

    @Test
    public void leavingTheListMidFlingOpensProfileAndComesBack() {
        start();
        list.fling(0, 8000);
        // The SETTLING state shows the list is still moving when the tab is switched.
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
        activity.findViewById(R.id.tv_tab_profile).performClick();
        settle();
        waitUntil("the profile", () -> activity.findViewById(R.id.rv_data_profile) != null);
        activity.findViewById(R.id.tv_tab_prospects).performClick();
        settle();
        // The list is looked up again because returning to the tab may give a new RecyclerView.
        list = activity.findViewById(R.id.rv_prospects);
        waitForCount(20);
    }
}

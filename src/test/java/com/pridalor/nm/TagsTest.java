/*
 * Checks tag editing from the details screen: tagging a prospect, the rule for enabling the update
 * button, creating a tag and deleting one by long press. Each test starts with openDetails, which
 * sets list and detailsTags for row and openTagDialog. The tag dialog is found through the
 * fragment manager under the tag EditProspectTTagFragmentDialog, and results are checked both on
 * screen and through stored and askServer. Tag ids are compared as JSON text such as [1,5].
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pridalor.nm.view.prospects.ChipCustom;
import com.pridalor.nm.view.prospects.MemberDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Tags: tag a prospect, create a tag, delete a tag. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest extends AppTestBase {

    /**
     * Prospect list returned by openList; row searches it.
     */
    private RecyclerView list;
    /**
     * The details screen's flexbox of tag chips; clicking it opens the tag dialog, and its visible
     * texts are the prospect's tag titles, or Add tags when there are none.
     */
    private ViewGroup detailsTags;

    /**
     * Mia has no tags; picking Family and pressing Update stores tag 1 for her, shows one chip on
     * the details and, back on the list, her row's tag mark.
     */
    @Test
    public void tagAProspectSavesItAndTheListRowShowsTheMark() {
        openDetails("Mia Anderson");
        assertEquals(List.of("Add tags"), visibleTexts(detailsTags));
        Dialog d = openTagDialog();
        // Each chip reads title and prospect count, e.g. Family (3); chip() finds a chip by that
        // title prefix.
        assertEquals(List.of("Family (3)", "Colleague (3)", "Neighbour (3)", "Sports club (3)", "Follow up soon (4)"),
                visibleTexts(d.findViewById(R.id.flexbox)));
        chip(d, "Family").performClick();
        d.findViewById(R.id.btn_add_tag).performClick();
        // CustomTags is compared as compact JSON, so [1] means Family, tag 1, is her only tag.
        waitUntil("the tag saved", () -> memberTags(1011).equals("[1]"));
        waitUntil("the details chip", () -> visibleTexts(detailsTags).equals(List.of("Family")));
        activity.onBackPressed();
        waitUntil("the list row's tag mark", () -> row("Mia Anderson").findViewById(R.id.tag).getVisibility() == View.VISIBLE);
    }

    /**
     * Update is enabled only while the toggled selection differs from Emma's saved tags, Family
     * and Follow up soon; toggles dropped by Close or Back reach neither the next dialog nor the
     * saved tags.
     */
    @Test
    public void updateStaysDisabledUntilTheSelectionDiffersAndCloseOrBackDiscardTheToggles() {
        openDetails("Emma Johnson");
        Dialog d = openTagDialog();
        View update = d.findViewById(R.id.btn_add_tag);
        assertFalse(update.isEnabled());
        ChipCustom colleague = chip(d, "Colleague");
        colleague.performClick();
        // Toggling Colleague on and off again brings the selection back to the saved one, which
        // disables Update.
        assertTrue(update.isEnabled());
        colleague.performClick();
        assertFalse(update.isEnabled());
        // Each toggle re-measures the chip; its layout stays a single copy.
        assertEquals(1, colleague.getChildCount());

        chip(d, "Family").performClick();
        // Closed with Family toggled off; the reopened dialog again has Update disabled, so the
        // toggle was dropped.
        d.findViewById(R.id.tv_close).performClick();
        idle();
        d = openTagDialog();
        assertFalse(d.findViewById(R.id.btn_add_tag).isEnabled());
        chip(d, "Family").performClick();
        // Back on the dialog drops the toggle in the same way.
        d.onBackPressed();
        idle();
        assertEquals(List.of("Family", "Follow up soon"), visibleTexts(detailsTags));

        // Neither discarded toggle reaches the saved tags: the next update keeps Family.
        d = openTagDialog();
        chip(d, "Colleague").performClick();
        d.findViewById(R.id.btn_add_tag).performClick();
        // Emma starts with [1,5]; the wait ends on any change, and the result must be [1,5,2]:
        // Colleague, tag 2, appended after her kept tags.
        waitUntil("the tags saved", () -> !memberTags(1001).equals("[1,5]"));
        assertEquals("[1,5,2]", memberTags(1001));
    }

    @Test
    public void createTagAddsItAndReopensTheDialogWithItSelected() {
        openDetails("Mia Anderson");
        openTagDialog().findViewById(R.id.tv_createTag_layout).performClick();
        idle();
        // The create screen is a fragment under the tag AddTagFragment, opened from the tag
        // dialog's create row.
        View add = activity.getSupportFragmentManager().findFragmentByTag("AddTagFragment").getView();
        View button = add.findViewById(R.id.btn_add_tag);
        TextView name = add.findViewById(R.id.et_tag_name);
        RecyclerView colours = add.findViewById(R.id.rv_colors_tag);
        layOut(6000);
        // Eight colours are offered; children are counted after layOut because a RecyclerView only
        // has views for rows it has laid out.
        assertEquals(8, colours.getChildCount());
        name.setText("Family");
        // A name alone is not enough: the button stays disabled until a colour is picked.
        assertFalse(button.isEnabled());
        // The third colour, child 2, is the one later stored as ColorId 3.
        colours.getChildAt(2).performClick();
        assertTrue(button.isEnabled());

        // A name already taken is refused by the server: an error shows and no tag is added.
        button.performClick();
        waitUntil("the error", () -> dialogTexts().contains(activity.getString(R.string.lib_error_msg)));
        ShadowDialog.getLatestDialog().dismiss();
        // Still the five seeded tags after the refusal.
        assertEquals(5, tags().size());

        name.setText("Gym");
        button.performClick();
        // Success removes the create fragment and shows the tag dialog again.
        waitUntil("the tag dialog again", () -> activity.getSupportFragmentManager().findFragmentByTag("AddTagFragment") == null
                && tagDialog() != null && tagDialog().isShowing());
        Dialog d = tagDialog();
        // The new tag shows with a count of 0 and is already selected, so Update is enabled
        // without any toggle.
        assertTrue(visibleTexts(d.findViewById(R.id.flexbox)).contains("Gym (0)"));
        assertTrue(d.findViewById(R.id.btn_add_tag).isEnabled());
        d.findViewById(R.id.btn_add_tag).performClick();
        // Gym gets tag 6, the next after the five seeded ones, and becomes Mia's only tag.
        waitUntil("the new tag saved", () -> memberTags(1011).equals("[6]"));
        // Index 5 is the sixth, newest tag; its count is 1 after Mia's update.
        JsonObject gym = tags().get(5).getAsJsonObject();
        assertEquals("Gym", gym.get("Title").getAsString());
        assertEquals(3, gym.get("ColorId").getAsInt());
        assertEquals(1, gym.get("ProspectCount").getAsInt());
        waitUntil("the details chip", () -> visibleTexts(detailsTags).equals(List.of("Gym")));
    }

    /**
     * A long press on a chip asks to delete the tag; confirming removes it from every prospect,
     * from Emma's chips, from list rows and from the filter menu, and closes the tag dialog.
     */
    @Test
    public void deleteTagByLongPressRemovesItEverywhere() {
        openDetails("Emma Johnson");
        chip(openTagDialog(), "Family").performLongClick();
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(alert).contains("Delete Family?"));
        alert.findViewById(R.id.lib_alert_ok).performClick();
        waitUntil("the tag deleted", () -> !tags().toString().contains("Family"));
        // Prospects 1005 and 1017 also had Family: 1005 keeps only tag 4 and 1017 has none left.
        assertEquals("[4]", memberTags(1005));
        assertEquals("[]", memberTags(1017));
        waitUntil("the details chips", () -> visibleTexts(detailsTags).equals(List.of("Follow up soon")));
        assertNull(tagDialog());

        activity.onBackPressed();
        idle();
        // Harper Harris's row loses its tag mark, which is then INVISIBLE.
        waitUntil("the list row's tag mark", () -> row("Harper Harris").findViewById(R.id.tag).getVisibility() == View.INVISIBLE);
        // The filter menu's tag section lists the remaining tags with their counts, without
        // Family.
        activity.findViewById(R.id.ll_filter).performClick();
        idle();
        View menu = activity.findViewById(R.id.fl_right_menu_content);
        menu.findViewById(R.id.ll_tags).performClick();
        idle();
        List<String> filterTags = visibleTexts(menu.findViewById(R.id.flexbox));
        assertFalse(filterTags.toString(), filterTags.toString().contains("Family"));
        assertTrue(filterTags.toString(), filterTags.contains("Follow up soon (4)"));
    }

    // ------------------------------------------------------------------ helpers

    private void openDetails(String name) {
        // Sets list and detailsTags, which row and openTagDialog need; the details fragment counts
        // as open once its view exists.
        list = openList();
        row(name).performClick();
        waitUntil("the details", () -> details() != null && details().getView() != null);
        detailsTags = details().getView().findViewById(R.id.flexbox);
    }

    private View row(String name) {
        // Lays the list out first so rowWith can find the row among its child views.
        layOut(6000);
        return rowWith(list, name);
    }

    private Fragment details() {
        return findFragment(MemberDetailsFragment.class);
    }

    private Dialog openTagDialog() {
        // Clicking the details' chip area opens the tag dialog; idle lets it show before the
        // lookup, and null comes back if it did not open.
        detailsTags.performClick();
        idle();
        return tagDialog();
    }

    private Dialog tagDialog() {
        // The dialog belongs to a DialogFragment under this tag; when that fragment is absent the
        // result is null.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditProspectTTagFragmentDialog");
        return f == null ? null : f.getDialog();
    }

    /**
     * Every child of the flexbox is cast to ChipCustom; a match needs the text to start with the
     * title followed by " (", so a title that is only the start of another one is not taken, and
     * no match fails the test.
     */
    private static ChipCustom chip(Dialog d, String title) {
        ViewGroup chips = d.findViewById(R.id.flexbox);
        for (int i = 0; i < chips.getChildCount(); i++) {
            ChipCustom c = (ChipCustom) chips.getChildAt(i);
            if (c.getText().startsWith(title + " (")) {
                return c;
            }
        }
        throw new AssertionError("no chip " + title);
    }

    private String memberTags(int memberId) {
        // toString of the JSON array, e.g. [1,5], so ids and their order are compared as text.
        return stored(memberId).get("CustomTags").toString();
    }

    private com.google.gson.JsonArray tags() {
        // Type 9 with an empty search answers with CustomTags, whose Tags array is read here as
        // the tag list.
        return askServer("\"Type\":9,\"Search\":\"\"").getAsJsonObject("CustomTags").getAsJsonArray("Tags");
    }
}

/*
 * Robolectric tests that drive the Profile tab of the running app as a user would. openProfile
 * starts the app, opens the tab, waits for the profile rows and then counts every
 * "MSG_PROFILE_CHANGED" local broadcast into profileBroadcasts. The tests check the row order, the
 * GDPR link, the option buttons and the picture picker. pickPicture answers the picker with a
 * temporary PNG made by pngFile. The success test follows the picture through the server, Globals
 * and the SendBird user. The failure test points the upload at an address that answers 404 and
 * checks that nothing changed.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.prospects.MemberListFragment;
import com.sendbird.uikit.SendBirdUIKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    /**
     * JUnit 4 builds a new test instance for each test, so this count starts at 0 in every test
     * and only counts broadcasts received after openProfile registers its receiver.
     */
    private int profileBroadcasts;

    /** Starts the app and opens the Profile tab from the bottom bar, as a user would. */
    private View openProfile() {
        startApp();
        activity.findViewById(R.id.tv_tab_profile).performClick();
        // An adapter alone is not enough here; the rows must be laid out as children before
        // visibleTexts or viewWithText can find their text.
        waitUntil("the profile rows", () -> {
            RecyclerView rows = activity.findViewById(R.id.rv_data_profile);
            return rows != null && rows.getAdapter() != null && rows.getChildCount() > 0;
        });
        // The receiver is registered only after the rows are shown, so a broadcast sent while the
        // tab opens is not counted. The upload tests rely on this when they expect exactly 1
        // broadcast after a good pick and 0 after a failed one.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                profileBroadcasts++;
            }
        }, new IntentFilter("MSG_PROFILE_CHANGED"));
        // The tests search for text from this container, so the tab bar and other parts of the
        // window are not searched.
        return activity.findViewById(R.id.main_container);
    }

    @Test
    public void profileShowsNameRowsBySequenceGdprLinksAndOptions() {
        View screen = openProfile();
        List<String> texts = visibleTexts(screen);
        // The server sends the rows and GDPR links out of order; the screen sorts them by Sequence
        // (numerically, so 10 comes last).
        assertEquals(Arrays.asList("Edit", "Alex Morgan",
                "Name", "Alex Morgan", "Email", "alex.morgan@example.com", "Member since", "2021-03-15",
                "Team", "North", "Rank", "Silver",
                "Download my data", "Delete my account",
                "My prospects", "My profile", "Help"), texts);
    }

    @Test
    public void gdprLinkAnnouncesTheAlertAndSendsItsAction() {
        View screen = openProfile();
        viewWithText(screen, "Delete my account", false).performClick();
        // The dialog texts are passed as the assertion message, so a failure shows what the dialog
        // actually said.
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(activity.getString(R.string.YOU_WILL_RECEIVE_ALERT_TAG)));
        // The request is sent asynchronously after the alert. The test waits for exactly one
        // request and then expects its "Action" to be 2.
        waitUntil("the GDPR request", () -> server.getGdprRequests().size() == 1);
        assertEquals(2, server.getGdprRequests().get(0).get("Action").getAsInt());
    }

    @Test
    public void optionButtonsOpenTheWebAddressOrTheNamedTab() {
        View screen = openProfile();
        viewWithText(screen, "Help", false).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next activity started by a click.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/help"), browser.getData());

        viewWithText(screen, "My prospects", false).performClick();
        // The fragment swap completes later, so the test polls the container until
        // MemberListFragment is in it.
        waitUntil("the prospects list", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container) instanceof MemberListFragment);
        loadedList();
    }

    /** Taps the picture and hands back what the system picker would: the picked image's Uri. */
    private void pickPicture(File picked) {
        activity.findViewById(R.id.parent_photo).performClick();
        // Robolectric records the picker launch without showing any picker. The recorded request
        // intent is passed back to receiveResult so the result reaches the code that asked for it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
    }

    /**
     * TYPE_INT_RGB pixels start at zero, so the file is a plain black image of the given size.
     * ImageIO works here because Robolectric runs on a desktop JVM.
     */
    private static File pngFile(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void pickedPictureIsUploadedSavedSentToChatAndShown() throws Exception {
        openProfile();
        ImageView picture = activity.findViewById(R.id.iv_member_profile);
        // The picture starts empty, so a drawable that appears later can only come from the pick.
        assertNull(picture.getDrawable());
        File picked = pngFile(7, 5);

        pickPicture(picked);
        // All three conditions must hold together: the server stored a URL, Globals holds that
        // same URL, and the view shows a drawable.
        waitUntil("the new picture", () -> !server.getProfilePicture().isEmpty()
                && server.getProfilePicture().equals(Globals.userProfilePicture) && picture.getDrawable() != null);

        String url = server.getProfilePicture();
        assertTrue(url, url.startsWith(server.getUrl() + "/files/"));
        // The bytes served at the stored URL must match the picked file byte for byte, which shows
        // the upload sent the file unchanged.
        try (InputStream served = new URL(url).openStream()) {
            assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(picked.toPath()), served.readAllBytes()));
        }
        assertEquals(url, SendBirdUIKit.getUser().getProfileUrl());
        assertEquals(Globals.userName, SendBirdUIKit.getUser().getNickname());
        // The chat user's profile URL and nickname are updated, but the test expects the chat to
        // remain disconnected.
        assertFalse(SendBirdUIKit.isConnected());
        assertEquals(1, profileBroadcasts);
        // A width of 7 matches pngFile(7, 5), so the drawable is decoded from the picked file and
        // is not a placeholder.
        assertEquals(7, picture.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void failedUploadShowsTheErrorAndChangesNothing() throws Exception {
        openProfile();
        String before = Globals.userProfilePicture;
        Object chatUser = SendBirdUIKit.getUser();
        // The upload address answers 404.
        Globals.serverUrl = server.getUrl() + "/gone";

        pickPicture(pngFile(4, 4));
        waitUntil("the error", () -> dialogTexts().toString().contains(activity.getString(R.string.lib_error_msg)));

        assertEquals("", server.getProfilePicture());
        assertEquals(before, Globals.userProfilePicture);
        assertEquals(0, profileBroadcasts);
        // The same object reference is required, so the chat user was not replaced.
        assertTrue(chatUser == SendBirdUIKit.getUser());
        assertNull(((ImageView) activity.findViewById(R.id.iv_member_profile)).getDrawable());
    }
}

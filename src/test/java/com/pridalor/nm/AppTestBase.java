package com.pridalor.nm;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in on a free port, points the app at it, and starts StartupActivity. */
public abstract class AppTestBase {

    protected StubServer server;
    protected ActivityController<StartupActivity> controller;
    protected StartupActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        Globals.serverUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected StartupActivity startApp() {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and waits for the prospects list to have rows. */
    protected RecyclerView openList() {
        startApp();
        return loadedList();
    }

    /** The prospects list, once its adapter has rows. */
    protected RecyclerView loadedList() {
        RecyclerView list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the prospects list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Lays the screen out 1080 wide and height high (tall enough, every loaded row is bound). */
    protected View layOut(int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
        return root;
    }

    /** The first fragment of type, looked for through the nested fragment managers. */
    protected Fragment findFragment(Class<?> type) {
        return findFragment(activity.getSupportFragmentManager(), type);
    }

    private static Fragment findFragment(FragmentManager manager, Class<?> type) {
        for (Fragment f : manager.getFragments()) {
            Fragment found = type.isInstance(f) ? f : f.isAdded() ? findFragment(f.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server stand-in's Response to a Message holding these fields. */
    protected JsonObject askServer(String message) {
        JsonObject request = JsonParser.parseString("{\"pridaLorApi\":{\"Message\":{" + message + "}}}").getAsJsonObject();
        return server.handle(request).getAsJsonObject("pridaLorApi").getAsJsonObject("Response");
    }

    /** The member as the server stand-in holds it. */
    protected JsonObject stored(int memberId) {
        return askServer("\"Type\":9,\"Search\":\"" + memberId + "\"").getAsJsonArray("Members").get(0).getAsJsonObject();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on a background thread). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    /** Sets the date on the date picker that shows, confirms it, and returns the time picker that follows. */
    protected static TimePickerDialog pickDate(int year, int month, int day) {
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    protected static void pickTime(TimePickerDialog time, int hour, int minute) {
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of the latest dialog while it shows, else none. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? visibleTexts(dialog) : List.of();
    }

    /** The first row under rows that shows text, or null. */
    protected static View rowShowing(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (visibleTexts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The first row under rows that shows text; fails when there is none. */
    protected static View rowWith(ViewGroup rows, String text) {
        View row = rowShowing(rows, text);
        if (row == null) {
            throw new AssertionError("no row " + text + " in " + visibleTexts(rows));
        }
        return row;
    }

    /** The first TextView under root showing exactly text (when visibleOnly, one that is itself visible), or null. */
    protected static View viewWithText(View root, String text, boolean visibleOnly) {
        if ((!visibleOnly || root.getVisibility() == View.VISIBLE) && root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text, visibleOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> visibleTexts(Dialog dialog) {
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The texts of every visible TextView under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

/*
 * Static helpers for the screens: dp to pixel conversion and layout tweaks, API date parsing and
 * local formatting, image loading through Picasso, alert and progress dialogs, intents, and
 * date-time pickers. API date strings are parsed as UTC by ApiStringToDate, and the printable
 * helpers then format them in the device's default zone and locale through localDate and
 * localTime. The public alert overloads all end in one private builder, which wires each button
 * through setUpButton and shows the dialog only while its activity is not finishing. The one piece
 * of shared state is progressDialog, which ShowProgress and RemoveProgress read and write only
 * inside runnables posted to the main looper. The date-time picker chains a date dialog into a
 * time dialog that share one cancel listener.
 */
package com.pridalor.nm.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.pridalor.nm.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: units, dates, images, dialogs, pickers, intents.
 */
public final class Lib {

    /** Date-time format of the API, always in UTC. */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /** The one progress indicator of the app; only touched on the main thread. */
    private static Dialog progressDialog;

    private Lib() {
    }

    /**
     * Callback of the date-time pickers. onSelectedDate gets the chosen moment with seconds and
     * milliseconds set to zero. onNothingSelected runs when either the date dialog or the time
     * dialog is cancelled.
     */
    public interface SelectedDateListener {
        void onSelectedDate(Calendar date);

        void onNothingSelected();
    }

    // ---------------------------------------------------------------- units and layout

    public static int convertDpToPixel(Context context, int dp) {
        // applyDimension multiplies dp by the display density, and Math.round rounds to the
        // nearest pixel; e.g. 10 dp at density 2.75 gives 27.5, which becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void setLayoutWidth(View view, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent can have no params; it then gets new ones with a
        // wrap-content height. Existing params keep their height and any subclass fields, and only
        // the width changes.
        if (params == null) {
            params = new ViewGroup.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = px;
        }
        // Setting the params again makes the view request a new layout; changing the width field
        // alone would not.
        view.setLayoutParams(params);
    }

    /**
     * Makes content (when not null) the only child of frame, at full width and the given height. A
     * content view shown before is first taken out of its previous parent.
     */
    public static void setFrameContent(FrameLayout frame, View content, int height) {
        frame.removeAllViews();
        if (content != null) {
            // A view can have only one parent, and addView throws IllegalStateException while
            // content still has one, so it is detached first. If frame was the parent,
            // removeAllViews has already done this.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // height goes straight into the layout params, so it is in pixels or a constant such
            // as WRAP_CONTENT.
            frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    // ---------------------------------------------------------------- dates

    /** Parses an API date ("yyyy-MM-dd HH:mm", UTC); null when it is not one. */
    public static Date ApiStringToDate(String apiDate) {
        if (apiDate == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so a new one is made for each call; Locale.US keeps
        // the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
        // Without the UTC zone, the text would be read in the device's zone and every date would
        // shift by the local offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as "2024-13-40" instead of rolling
        // them into another date. parse reads from the start and ignores trailing text, so
        // "2024-03-05 15:05:30" still parses, as 15:05.
        format.setLenient(false);
        try {
            return format.parse(apiDate.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Local date text of an API date, e.g. "Mar 5, 2024"; "" when it cannot be read. */
    public static String DateTimeStringToLocalPrintable3(String apiDate) {
        Date date = ApiStringToDate(apiDate);
        // The instant is formatted in the device's default zone, so "2024-03-05 23:30" (UTC) shows
        // as Mar 6, 2024 on a device at UTC+2.
        return date == null ? "" : localDate(date);
    }

    /** Local time text of an API date, e.g. "3:05 PM"; "" when it cannot be read. */
    public static String DateTimeStringToLocalTime(String apiDate) {
        Date date = ApiStringToDate(apiDate);
        return date == null ? "" : localTime(date);
    }

    /**
     * calendar.getTime() keeps only the instant, so the text uses the default time zone, not the
     * calendar's own zone.
     */
    public static String DateTimeCalendarToLocalPrintable3(Calendar calendar) {
        return calendar == null ? "" : localDate(calendar.getTime());
    }

    public static String DateTimeCalendarToLocalTime2(Calendar calendar) {
        return calendar == null ? "" : localTime(calendar.getTime());
    }

    /** Relative text such as "3 days ago" or "in 2 hours"; "" for no date. */
    public static String dateToPrettyTime(Context context, Date date) {
        if (date == null) {
            return "";
        }
        // With MINUTE_IN_MILLIS as the smallest unit, spans under a minute show as 0 minutes
        // rather than seconds. The text follows the default locale.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static String localDate(Date date) {
        // English puts the month first; any other language puts the day first, with the month name
        // in that language.
        String pattern = isLanguageEN() ? "MMM d, yyyy" : "d MMM yyyy";
        return new SimpleDateFormat(pattern, getLocale()).format(date);
    }

    private static String localTime(Date date) {
        // English gets a 12-hour clock with an AM/PM marker, e.g. 3:05 PM; any other language gets
        // 24 hours, e.g. 15:05.
        String pattern = isLanguageEN() ? "h:mm a" : "HH:mm";
        return new SimpleDateFormat(pattern, getLocale()).format(date);
    }

    // ---------------------------------------------------------------- locale

    public static Locale getLocale() {
        // Every locale-dependent helper goes through here, so the output follows the default
        // locale at the moment of the call.
        return Locale.getDefault();
    }

    public static boolean isLanguageEN() {
        // Only the language code is compared, so en_US and en_GB both count as English.
        return "en".equals(getLocale().getLanguage());
    }

    public static String getLanguage() {
        return getLocale().getLanguage();
    }

    public static String getCountry() {
        return getLocale().getCountry();
    }

    /** Returns the string unchanged. */
    public static String getString(String value) {
        return value;
    }

    // ---------------------------------------------------------------- data

    /** The JSON objects of the array, in order; other elements are skipped. */
    public static ArrayList<JSONObject> copyToJsonArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for elements that are not objects (numbers, strings,
            // nested arrays, JSON null), and these are dropped; e.g. [{"a":1}, 5, {"b":2}] yields
            // two objects.
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }

    public static boolean IsEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // ---------------------------------------------------------------- images

    public static void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, false);
    }

    /** Loads the picture at url into the view; skipCache fetches it again instead of using the caches. */
    public static void loadImage(ImageView imageView, String url, boolean skipCache) {
        if (imageView == null) {
            return;
        }
        // Cancelling matters for recycled views: a pending load of an earlier url could otherwise
        // finish later and put a stale picture into the view.
        if (url == null || url.trim().isEmpty()) {
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        if (skipCache) {
            // The memory policies skip the memory-cache lookup and keep the result out of it, and
            // the network policy bypasses the HTTP disk cache. A picture replaced on the server
            // under the same url is therefore fetched fresh.
            Picasso.get().load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(imageView);
        } else {
            Picasso.get().load(url).into(imageView);
        }
    }

    /** A round copy of the bitmap, cut from its centre. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output is a square with the shorter side; e.g. a 300x200 bitmap gives 200x200 and is
        // drawn at x = (200-300)/2 = -50, so the two centres line up.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first. SRC_IN then keeps the bitmap's pixels only where the
        // circle is, so the ARGB_8888 corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    // ---------------------------------------------------------------- keyboard and colours

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        // The given view's token is tried first; a detached view has none, so the activity
        // window's decor view is used instead.
        IBinder token = view != null ? view.getWindowToken() : null;
        if (token == null && activity.getWindow() != null) {
            token = activity.getWindow().getDecorView().getWindowToken();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a window token there is no window to hide the keyboard from, so nothing is done.
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void setDarkModeBackgroundColor(Context context, View view) {
        // Only night mode changes the view; otherwise it keeps whatever colour it had.
        if (isNightMode(context)) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.lib_dark_background));
        }
    }

    public static void setDarkModeTextColor(Context context, TextView textView) {
        if (isNightMode(context)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.lib_dark_text));
        }
    }

    private static boolean isNightMode(Context context) {
        // uiMode packs several flags. The mask keeps only the night bits, which can also be
        // UNDEFINED, and that counts as not night here.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---------------------------------------------------------------- intents

    public static void callPhoneIntent(Activity activity, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; fromParts encodes the number.
        startIntent(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.trim(), null)));
    }

    public static void sendTextIntent(Activity activity, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return;
        }
        // smsto opens a messaging app addressed to the number; nothing is sent by itself.
        startIntent(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone.trim(), null)));
    }

    public static void sendEmailIntent(Activity activity, String email) {
        if (email == null || email.trim().isEmpty()) {
            return;
        }
        // SENDTO with a mailto URI narrows the choice to apps that handle mail.
        startIntent(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.trim())));
    }

    private static void startIntent(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        // When no app handles the intent, startActivity throws ActivityNotFoundException; it is
        // logged and the tap has no effect.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- progress

    /** Shows the progress indicator over the activity; runs on the main thread. */
    public static void ShowProgress(final Activity activity) {
        // Posting lets this be called from any thread. Posts to the main looper run in order, so a
        // RemoveProgress called later on the same thread runs after this.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The activity may finish between the post and the run, and a dialog cannot be shown
            // for it then.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (progressDialog != null) {
                // If the indicator is already showing for this activity, nothing is done, so
                // repeated calls keep one dialog. A dialog of another activity, or one already
                // closed, is dismissed and replaced.
                if (progressDialog.getOwnerActivity() == activity && progressDialog.isShowing()) {
                    return;
                }
                dismissQuietly(progressDialog);
            }
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.lib_progress);
            // Not cancellable, so the back key does not close it; only RemoveProgress does.
            dialog.setCancelable(false);
            dialog.setOwnerActivity(activity);
            if (dialog.getWindow() != null) {
                // The transparent window background removes the default dialog frame, so only the
                // layout's own drawing shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The field is set before show so that the catch can clear it again.
            progressDialog = dialog;
            try {
                dialog.show();
            } catch (RuntimeException e) {
                // The activity's window is gone.
                progressDialog = null;
            }
        });
    }

    /** Removes the progress indicator, if any; runs on the main thread. */
    public static void RemoveProgress() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressDialog != null) {
                dismissQuietly(progressDialog);
                // Cleared so that the next ShowProgress builds a new dialog.
                progressDialog = null;
            }
        });
    }

    private static void dismissQuietly(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (RuntimeException e) {
            // The window was already removed with its activity.
        }
    }

    // ---------------------------------------------------------------- alert dialogs

    /** Shows the generic error; with finishActivity the activity is closed with the dialog. */
    public static void ShowErrorAlertDialog(final Activity activity, String message, final boolean finishActivity) {
        if (activity == null) {
            return;
        }
        // Only a null message falls back to the generic text; an empty message hides the message
        // line.
        String text = message != null ? message : activity.getString(R.string.lib_error_msg);
        Dialog dialog = ShowAlertDialog(activity, activity.getString(R.string.lib_error_title), text,
                activity.getString(R.string.lib_ok), null);
        if (finishActivity) {
            // Any dismissal, through the button or by cancelling with the back key, then finishes
            // the activity.
            dialog.setOnDismissListener(d -> activity.finish());
        }
    }

    public static void ShowSimpleAlertDialog(Activity activity, String message) {
        if (activity == null) {
            return;
        }
        // With a null title, the title line is hidden.
        ShowAlertDialog(activity, null, message, activity.getString(R.string.lib_ok), null);
    }

    public static void ShowSimpleAlertDialog(Activity activity, String title, String message, String okLabel) {
        if (activity == null) {
            return;
        }
        ShowAlertDialog(activity, title, message, okLabel, null);
    }

    public static Dialog ShowAlertDialog(Activity activity, String title, String message, String okLabel,
                                         View.OnClickListener okListener) {
        return ShowAlertDialog(activity, title, message, okLabel, null, okListener, null, null);
    }

    /**
     * onCancel runs when the dialog is cancelled without its button (back key, touch outside);
     * the button's own listener handles the button.
     */
    public static Dialog ShowAlertDialog(Activity activity, String title, String message, String okLabel,
                                         View.OnClickListener okListener,
                                         DialogInterface.OnCancelListener onCancel) {
        return ShowAlertDialog(activity, title, message, okLabel, null, okListener, null, onCancel);
    }

    public static Dialog ShowAlertDialog(Activity activity, String title, String message, String yesLabel,
                                         String noLabel, View.OnClickListener yesListener,
                                         View.OnClickListener noListener) {
        // Both buttons are shown, and no cancel callback is set.
        return ShowAlertDialog(activity, title, message, yesLabel, noLabel, yesListener, noListener, null);
    }

    /**
     * Builds and shows the alert. Each button carries the dialog in its tag; a button without a
     * listener just closes the dialog. The "no" button is hidden when noLabel is null.
     */
    private static Dialog ShowAlertDialog(Activity activity, String title, String message, String okLabel,
                                          String noLabel, View.OnClickListener okListener,
                                          View.OnClickListener noListener,
                                          DialogInterface.OnCancelListener onCancel) {
        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view is inflated with a null root, so the layout params of the layout's root are
        // dropped, and the dialog window sizes it.
        View view = LayoutInflater.from(activity).inflate(R.layout.lib_dialog_alert, null);
        dialog.setContentView(view);

        TextView tvTitle = view.findViewById(R.id.lib_alert_title);
        TextView tvMessage = view.findViewById(R.id.lib_alert_message);
        Button btnOk = view.findViewById(R.id.lib_alert_ok);
        Button btnNo = view.findViewById(R.id.lib_alert_no);

        setTextOrHide(tvTitle, title);
        setTextOrHide(tvMessage, message);

        // A one-element array, because lambdas capture only effectively final locals, and the
        // button handlers write this flag while the cancel listener reads it. Once a button has
        // been pressed, a later cancel, e.g. the back key while a listener keeps the dialog open,
        // does not also run onCancel.
        final boolean[] buttonUsed = {false};
        setUpButton(btnOk, dialog, okLabel, okListener, buttonUsed);
        if (noLabel != null) {
            setUpButton(btnNo, dialog, noLabel, noListener, buttonUsed);
        } else {
            btnNo.setVisibility(View.GONE);
        }
        if (onCancel != null) {
            dialog.setOnCancelListener(d -> {
                if (!buttonUsed[0]) {
                    onCancel.onCancel(d);
                }
            });
        }
        // While the activity is finishing the dialog is not shown, but it is still returned, so
        // callers can attach listeners.
        show(activity, dialog);
        return dialog;
    }

    /**
     * The add-prospect chooser: one button for a new prospect, one to import contacts. Both
     * buttons carry the dialog in their tag.
     */
    public static AppCompatDialog ShowAlertAddProspect(Object unused, Activity activity,
                                                       View.OnClickListener addListener,
                                                       View.OnClickListener importListener) {
        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.lib_dialog_add_prospect, null);
        dialog.setContentView(view);

        boolean[] buttonUsed = {false};
        setUpButton(view.findViewById(R.id.lib_add_prospect_new), dialog,
                activity.getString(R.string.lib_add_prospect_new), addListener, buttonUsed);
        setUpButton(view.findViewById(R.id.lib_add_prospect_import), dialog,
                activity.getString(R.string.lib_add_prospect_import), importListener, buttonUsed);
        show(activity, dialog);
        return dialog;
    }

    private static void setUpButton(Button button, final Dialog dialog, String label,
                                    final View.OnClickListener listener, final boolean[] buttonUsed) {
        button.setText(label);
        // The tag lets a listener shared between dialogs reach its dialog through v.getTag() and
        // dismiss it.
        button.setTag(dialog);
        // 0 is the int default, an unset colour, and in that case the layout's own text colour
        // stays.
        if (Branding.clientColor != 0) {
            button.setTextColor(Branding.clientColor);
        }
        // A given listener replaces the default dismiss, so it must close the dialog itself when
        // the dialog should go away.
        button.setOnClickListener(v -> {
            buttonUsed[0] = true;
            if (listener != null) {
                listener.onClick(v);
            } else {
                dialog.dismiss();
            }
        });
    }

    private static void setTextOrHide(TextView textView, String text) {
        // GONE views take no space, so a missing title lets the message move up. Each dialog is
        // newly inflated, so nothing needs to be made visible again.
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private static void show(Activity activity, Dialog dialog) {
        // Showing a dialog for a finishing activity can throw once its window is gone.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    // ---------------------------------------------------------------- date and time pickers

    /** Asks for a date, then a time, starting at initial (now when null). */
    public static void showDateTimePicker(Activity activity, Calendar initial, SelectedDateListener listener) {
        pickDateTime(activity, initial, false, listener);
    }

    /** Like showDateTimePicker, but a moment after now cannot be picked. */
    public static void showDateTimePickerPastAndPresent(Activity activity, Calendar initial,
                                                        SelectedDateListener listener) {
        pickDateTime(activity, initial, true, listener);
    }

    private static void pickDateTime(final Activity activity, Calendar initial, final boolean notAfterNow,
                                     final SelectedDateListener listener) {
        // start only copies initial's time, so the caller's calendar is never changed, and start
        // stays in the default time zone.
        final Calendar start = Calendar.getInstance();
        if (initial != null) {
            start.setTimeInMillis(initial.getTimeInMillis());
        }
        // For the past-only picker, an initial moment in the future is moved back to now.
        if (notAfterNow && start.after(Calendar.getInstance())) {
            start.setTimeInMillis(System.currentTimeMillis());
        }
        final DialogInterface.OnCancelListener cancelled = d -> {
            if (listener != null) {
                listener.onNothingSelected();
            }
        };

        DatePickerDialog dateDialog = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
            TimePickerDialog timeDialog = new TimePickerDialog(activity, (timePicker, hour, minute) -> {
                // The clone keeps start's time zone. The picker's month is 0-based, as Calendar
                // expects.
                Calendar picked = (Calendar) start.clone();
                picked.set(year, month, day, hour, minute, 0);
                picked.set(Calendar.MILLISECOND, 0);
                // The date picker's maximum only blocks later days, so a time later today is
                // caught here and replaced by now, with seconds cleared; e.g. at 14:20, picking
                // today at 16:00 yields today at 14:20.
                if (notAfterNow && picked.after(Calendar.getInstance())) {
                    picked = Calendar.getInstance();
                    picked.set(Calendar.SECOND, 0);
                    picked.set(Calendar.MILLISECOND, 0);
                }
                if (listener != null) {
                    listener.onSelectedDate(picked);
                }
            }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                    android.text.format.DateFormat.is24HourFormat(activity));
            timeDialog.setOnCancelListener(cancelled);
            timeDialog.show();
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        if (notAfterNow) {
            // setMaxDate takes milliseconds, and the days after today become unselectable.
            dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dateDialog.setOnCancelListener(cancelled);
        dateDialog.show();
    }
}

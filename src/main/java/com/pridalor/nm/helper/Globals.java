package com.pridalor.nm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pridalor.nm.R;

import java.util.UUID;

/**
 * Session and app state that every request and screen reads. The signed-in user comes from the
 * settings resource (res/values/settings.xml); what the app saves itself lives in preferences.
 */
public final class Globals {

    private static final String PREFS = "nm_globals";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FIRST_ADD_HISTORY = "first_add_history_prospect";
    private static final String KEY_FIRST_CHANGE_STATE = "first_change_state_prospect";

    public static String serverUrl;
    public static String appVersion;
    // Extra app header field (key, value); never set, so the header leaves it out.
    public static String extraAppKey;
    public static String extraAppValue;
    public static int userId;
    public static String userName;
    public static String userSignature;
    public static String sessionId;
    public static String userProfilePicture;
    public static String deviceId;
    public static int bannerId;
    public static int brandingId;
    public static boolean displayShareInMembers;

    private Globals() {
    }

    public static void init(Context context) {
        Resources res = context.getResources();
        SharedPreferences prefs = prefs(context);

        serverUrl = res.getString(R.string.server_url);
        appVersion = res.getString(R.string.setting_app_version);
        userId = res.getInteger(R.integer.setting_user_id);
        userName = res.getString(R.string.setting_user_name);
        userSignature = res.getString(R.string.setting_user_signature);
        sessionId = res.getString(R.string.setting_session_id);
        bannerId = res.getInteger(R.integer.setting_banner_revision);
        brandingId = res.getInteger(R.integer.setting_branding_revision);
        displayShareInMembers = res.getBoolean(R.bool.setting_display_share_in_members);
        userProfilePicture = prefs.getString(KEY_PROFILE_PICTURE,
                res.getString(R.string.setting_user_profile_picture));

        // One id per installation, made on the first start.
        deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
    }

    public static void saveProfilePicture(Context context, String url) {
        userProfilePicture = url;
        prefs(context).edit().putString(KEY_PROFILE_PICTURE, url).apply();
    }

    /** True once the congratulation for the first added history has been shown. */
    public static boolean getFirstAddHistoryProspect(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_ADD_HISTORY, false);
    }

    public static void setFirstAddHistoryProspect(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_FIRST_ADD_HISTORY, value).apply();
    }

    /** True once the congratulation for the first prospect state change has been shown. */
    public static boolean getFirstChangeStateProspect(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_CHANGE_STATE, false);
    }

    public static void setFirstChangeStateProspect(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_FIRST_CHANGE_STATE, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

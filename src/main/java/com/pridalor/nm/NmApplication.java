package com.pridalor.nm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.squareup.picasso.Picasso;

/**
 * Loads the settings and branding at start and tracks whether one of the app's activities is in
 * the foreground.
 */
public class NmApplication extends Application {

    private static int resumedActivities;

    public static boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resumedActivities = 0;
        Globals.init(this);
        Branding.init(this);

        // Picasso normally gets its context from its content provider, which not every runtime
        // starts (Robolectric does not), so the app sets the instance itself.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // An instance is already set.
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivities > 0) {
                    resumedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}

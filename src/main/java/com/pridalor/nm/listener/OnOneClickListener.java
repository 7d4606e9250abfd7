package com.pridalor.nm.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than 500 ms after the last accepted one, so a
 * double tap runs the action only once.
 */
public abstract class OnOneClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_MS = 500;

    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    public abstract void onOneClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onOneClick(v);
    }
}

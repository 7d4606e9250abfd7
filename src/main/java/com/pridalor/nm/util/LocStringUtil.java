package com.pridalor.nm.util;

import android.content.Context;

/**
 * Localised string lookup: the resource system picks the text for the current locale.
 */
public final class LocStringUtil {

    private LocStringUtil() {
    }

    public static String getString(Context context, int stringResId) {
        return context.getString(stringResId);
    }
}

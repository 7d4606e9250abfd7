package com.pridalor.nm.helper;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pridalor.nm.R;

/**
 * The client's brand: accent colour, toolbar colour and base font size, read from resources.
 */
public final class Branding {

    public static int clientColor;
    public static int appTopToolbarColor;
    public static ClientFont clientFont = new ClientFont();

    private Branding() {
    }

    public static class ClientFont {
        /** Base text size in dip. */
        public float baseFontSize;
    }

    public static void init(Context context) {
        clientColor = ContextCompat.getColor(context, R.color.branding_client_color);
        appTopToolbarColor = ContextCompat.getColor(context, R.color.branding_app_top_toolbar_color);
        ClientFont font = new ClientFont();
        font.baseFontSize = context.getResources().getInteger(R.integer.branding_base_font_size);
        clientFont = font;
    }
}

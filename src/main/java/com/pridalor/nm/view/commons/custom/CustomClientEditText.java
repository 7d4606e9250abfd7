/*
 * Edit field that tints its background, and so its underline, with the client colour as it is
 * built.
 */
package com.pridalor.nm.view.commons.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import com.pridalor.nm.helper.Branding;

/**
 * An edit field whose underline is drawn in the client colour.
 */
public class CustomClientEditText extends AppCompatEditText {

    public CustomClientEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once here, so a later change to Branding.clientColor does not reach fields already
        // built.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Branding.clientColor));
    }
}

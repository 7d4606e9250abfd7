package com.pridalor.nm.view.commons.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.pridalor.nm.helper.Branding;

/**
 * An image view that can draw its image in the client colour.
 */
public class CustomClientImageView extends AppCompatImageView {

    public CustomClientImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true tints the image (also later images) with Branding.clientColor; false removes the tint so
     * the image shows its own colours.
     */
    public void setUseClientColor(boolean useClientColor) {
        if (useClientColor) {
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(Branding.clientColor));
        } else {
            ImageViewCompat.setImageTintList(this, null);
        }
    }
}

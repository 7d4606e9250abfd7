package com.pridalor.nm.view.commons.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pridalor.nm.helper.Branding;

/**
 * A text view drawn in the client colour. setTextColor still overrides it.
 */
public class CustomClientTextView extends AppCompatTextView {

    public CustomClientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Branding.clientColor);
    }
}

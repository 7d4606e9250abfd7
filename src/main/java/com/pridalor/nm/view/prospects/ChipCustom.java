/*
 * Draws a rounded pill that shows a text on a background filled with a given color string.
 * setTextAndColor stores both values and requests a layout, and onMeasure applies them through
 * style just before each measure.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Lib;

public class ChipCustom extends RelativeLayout {

    public ChipCustom(Context context) {
        super(context);
        // The chip layout is inflated once, here; onMeasure only restyles it.
        inflate(context, R.layout.view_chip, this);
    }

    private String text = "";
    private String color;

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
     * exception surfaces during measuring rather than here.
     */
    public void setTextAndColor(String color, String text) {
        this.text = text;
        this.color = color;
        requestLayout();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Styling runs before super on every measure pass, so the pass measures the current text.
        style(getContext(), null);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void style(final Context context, final AttributeSet attrs) {
        final TextView txt = findViewById(R.id.txt);
        // A null text leaves whatever text is already shown.
        if (text != null) {
            txt.setText(text);
        }
        final View v = findViewById(R.id.container);
        // A null color leaves the current background, and a new GradientDrawable is built on every
        // measure: a 1dp border and fill in the same color, with 20dp corners.
        if (color != null) {
            final GradientDrawable g = new GradientDrawable();
            g.setColor(Color.parseColor(color));
            g.setShape(GradientDrawable.RECTANGLE);
            g.setStroke(Lib.convertDpToPixel(context, 1), Color.parseColor(color));
            g.setCornerRadius(Lib.convertDpToPixel(context, 20));
            v.setBackground(g);
        }
    }
}

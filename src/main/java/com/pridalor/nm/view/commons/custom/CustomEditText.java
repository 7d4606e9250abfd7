package com.pridalor.nm.view.commons.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that reports the Back key while it has focus, before the keyboard handles it
 * (the same press still closes the keyboard).
 */
public class CustomEditText extends AppCompatEditText {

    public interface BackKeyI {
        void onBackKey();
    }

    private BackKeyI backKeyI;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackKeyI(BackKeyI backKeyI) {
        this.backKeyI = backKeyI;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyI != null) {
            backKeyI.onBackKey();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}

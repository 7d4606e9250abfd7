package com.pridalor.nm.view.commons.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Lib;

/**
 * A bottom sheet with an optional title bar (title text and close button) above any content view.
 */
public class CustomBottomSheetGenericView extends BottomSheetDialog {
    private final TextView tvTitle;
    private final View titleBar;
    private final View closeButton;
    private final FrameLayout contentFrame;

    public CustomBottomSheetGenericView(FragmentActivity activity, String title, View content) {
        this(activity, title, false, false, content);
    }

    /**
     * @param title           shown above the content; null or empty hides it
     * @param showCloseButton shows a close button at the top right
     * @param expanded        opens the sheet fully expanded instead of at its peek height
     * @param content         the view shown in the sheet
     */
    public CustomBottomSheetGenericView(FragmentActivity activity, String title, boolean showCloseButton,
                                        boolean expanded, View content) {
        super(activity);

        View root = LayoutInflater.from(activity).inflate(R.layout.commons_bottom_sheet, null);
        tvTitle = root.findViewById(R.id.commons_sheet_title);
        titleBar = root.findViewById(R.id.commons_sheet_title_bar);
        closeButton = root.findViewById(R.id.commons_sheet_close);
        contentFrame = root.findViewById(R.id.commons_sheet_content);
        closeButton.setOnClickListener(v -> dismiss());
        setContentView(root);

        updateView(title, showCloseButton, expanded, content);
    }

    /**
     * Replaces the title, options and content; works while the sheet is showing.
     */
    public void updateView(String title, boolean showCloseButton, boolean expanded, View content) {
        boolean hasTitle = title != null && !title.isEmpty();
        tvTitle.setText(hasTitle ? title : "");
        tvTitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        titleBar.setVisibility(hasTitle || showCloseButton ? View.VISIBLE : View.GONE);

        Lib.setFrameContent(contentFrame, content, ViewGroup.LayoutParams.WRAP_CONTENT);

        BottomSheetBehavior<FrameLayout> behavior = getBehavior();
        behavior.setSkipCollapsed(expanded);
        behavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Also closes the keyboard that an edit field inside the sheet may have opened.
     */
    @Override
    public void dismiss() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }
}

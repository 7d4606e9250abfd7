package com.pridalor.nm.view;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.util.FragmentUtil;

/**
 * Base of the app's screens. Screens are stacked with FragmentUtil.add inside StartupActivity's
 * container, and Back reaches the top one through onBackPressed.
 * Fragment's own onCreateView returns null, so subclasses may call super.onCreateView first.
 */
public class ExtFragment extends Fragment {

    /**
     * The root of the screen's layout, set by the subclass in onCreateView.
     */
    protected View parentView;

    /**
     * Set when a request failed while the app was not visible. The screen is then left on the
     * next onResume instead of showing an error.
     */
    protected boolean pendingPop;

    /**
     * Screens are added on top of each other, so a root without a background would show the screen
     * below, and touches would fall through to it. Such a root gets the theme's background and
     * takes the touches that its children leave.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view.getBackground() == null) {
            TypedValue value = new TypedValue();
            if (view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                view.setBackgroundColor(value.data);
            }
        }
        view.setClickable(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingPop) {
            pendingPop = false;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentUtil.remove(activity);
            }
        }
    }

    /**
     * Back on this screen. By default the top screen is popped.
     */
    public void onBackPressed() {
        FragmentUtil.remove(requireActivity());
    }

    /**
     * Brings the host's toolbar and tabs in line with the current Branding colours. Subclasses
     * call this first and then recolour their own views.
     */
    public void updateBranding() {
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).applyBranding();
        }
    }

    /**
     * Shows the app's single progress indicator.
     */
    protected void onProgress() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Lib.ShowProgress(activity);
        }
    }

    /**
     * Removes the progress indicator; harmless when none is shown.
     */
    protected void onReady() {
        Lib.RemoveProgress();
    }

    /**
     * Goes back as the Back key would. Skipped once the screen has left its activity, as happens
     * when an error dialog is closed after the screen was popped.
     */
    protected void backBtnCB() {
        if (isAdded()) {
            onBackPressed();
        }
    }

    protected void changeTitleToolbar(String title) {
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).changeTitleToolbar(title);
        }
    }

    protected void shouldHideBottomToolbar(boolean hide) {
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).shouldHideBottomToolbar(hide);
        }
    }
}

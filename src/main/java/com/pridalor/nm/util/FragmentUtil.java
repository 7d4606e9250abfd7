package com.pridalor.nm.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.R;

/**
 * Screen stack of the activity's content container (R.id.main_container). Each screen is added
 * on top of the one below, which keeps its view, and is known by its class simple name, used as
 * both its tag and its back stack name.
 */
public final class FragmentUtil {

    private FragmentUtil() {
    }

    /**
     * Puts the fragment on top of the container. Committed even after the state was saved, so a
     * screen opened from a late server answer is not lost by an exception.
     */
    public static void add(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        if (activity == null || fragment == null) {
            return;
        }
        String name = fragment.getClass().getSimpleName();

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_container, fragment, name);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (addToBackStack) {
            ft.addToBackStack(name);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Pops the top screen. Nothing happens when the back stack is empty, or after the state was
     * saved (a pop cannot be committed then).
     */
    public static void remove(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved() || manager.getBackStackEntryCount() == 0) {
            return;
        }
        manager.popBackStack();
    }

    /**
     * Pops every screen above the one named simpleClassName, which stays. A screen that was added
     * without a back stack entry (a tab's first screen) lies below the whole back stack, so then
     * the whole back stack is popped.
     */
    public static void removeUntilClassName(FragmentActivity activity, String simpleClassName) {
        if (activity == null || simpleClassName == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }

        for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (simpleClassName.equals(manager.getBackStackEntryAt(i).getName())) {
                manager.popBackStack(simpleClassName, 0);
                return;
            }
        }

        if (manager.findFragmentByTag(simpleClassName) != null) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}

package com.pridalor.nm.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.profile.ProfileFragment;
import com.pridalor.nm.view.prospects.MemberListFragment;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's shell: a title bar, the screen container (R.id.main_container), two tabs (Prospects
 * and Profile) and a right-side menu that a screen can fill. Each tab starts with its first screen,
 * added without a back stack entry; FragmentUtil stacks the next screens on top of it.
 */
public class StartupActivity extends AppCompatActivity {

    private static final String TAG = "StartupActivity";
    private static final String TAB_PROSPECTS = "Prospects";
    private static final String TAB_PROFILE = "Profile";
    private static final String STATE_TAB = "currentTab";

    private DrawerLayout drawerLayout;
    private View rightMenu;
    private View rightMenuButtons;
    private FrameLayout rightMenuContent;
    private Button btnRightMenuAction;
    private TextView btnRightMenuClear;
    private View toolbar;
    private TextView tvTitle;
    private View bottomBar;
    private TextView tabProspects, tabProfile;
    private String currentTab = TAB_PROSPECTS;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        drawerLayout = findViewById(R.id.drawer_layout_startup);
        rightMenu = findViewById(R.id.ll_right_menu);
        rightMenuButtons = findViewById(R.id.ll_right_menu_buttons);
        rightMenuContent = findViewById(R.id.fl_right_menu_content);
        btnRightMenuAction = findViewById(R.id.btn_right_menu_action);
        btnRightMenuClear = findViewById(R.id.tv_right_menu_clear);
        toolbar = findViewById(R.id.fl_startup_toolbar);
        tvTitle = findViewById(R.id.tv_startup_title);
        bottomBar = findViewById(R.id.ll_startup_bottom_bar);
        tabProspects = findViewById(R.id.tv_tab_prospects);
        tabProfile = findViewById(R.id.tv_tab_profile);

        // The menu opens only when a screen asks for it (openRightMenu), not by a swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightMenu);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightMenu);
            }
        });

        tabProspects.setOnClickListener(v -> showTab(TAB_PROSPECTS));
        tabProfile.setOnClickListener(v -> showTab(TAB_PROFILE));

        if (savedInstanceState == null) {
            // A notification or link may ask for one prospect to be opened over the list.
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("MEMBER_ID")) {
                showRoot(MemberListFragment.newInstance(intent.getIntExtra("MEMBER_ID", -1)));
            } else {
                showRoot(MemberListFragment.newInstance());
            }
        } else {
            // The fragment manager restores the screens; only the selected tab is ours to keep.
            currentTab = savedInstanceState.getString(STATE_TAB, TAB_PROSPECTS);
        }

        applyBranding();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB, currentTab);
    }

    /**
     * Back closes the right menu when it is open. Otherwise the top screen handles it, and with
     * only a tab's first screen left the app is closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(rightMenu)) {
            closeRightMenu();
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            finish();
            return;
        }

        Fragment top = manager.findFragmentById(R.id.main_container);
        if (top instanceof ExtFragment) {
            ((ExtFragment) top).onBackPressed();
        } else {
            FragmentUtil.remove(this);
        }
    }

    /**
     * Opens a tab with its first screen, dropping the screens stacked in the other tab. Choosing
     * the tab already shown goes back to its first screen.
     */
    private void showTab(String tab) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        closeRightMenu();

        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (tab.equals(currentTab) && manager.findFragmentById(R.id.main_container) != null) {
            return;
        }

        currentTab = tab;
        if (TAB_PROFILE.equals(tab)) {
            showRoot(ProfileFragment.newInstance());
        } else {
            showRoot(MemberListFragment.newInstance());
        }
        applyBranding();
    }

    /**
     * Replaces the container's content with a tab's first screen. No back stack entry is made, so
     * Back on it closes the app; its class simple name is its tag, which
     * FragmentUtil.removeUntilClassName looks for.
     */
    private void showRoot(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    public void changeTitleToolbar(String title) {
        tvTitle.setText(title);
    }

    public void shouldHideBottomToolbar(boolean hide) {
        bottomBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Colours the title bar, the selected tab and the right menu's buttons with the current
     * Branding. A fully transparent toolbar colour leaves the layout's own background.
     */
    public void applyBranding() {
        int toolbarColor = Branding.appTopToolbarColor;
        if (Color.alpha(toolbarColor) != 0) {
            toolbar.setBackgroundColor(toolbarColor);
            // Dark text on a light bar, light text on a dark one.
            boolean lightBar = ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(toolbarColor, 255)) > 0.5;
            tvTitle.setTextColor(ContextCompat.getColor(this,
                    lightBar ? R.color.shell_title_text : R.color.shell_title_text_light));
        }

        int inactive = ContextCompat.getColor(this, R.color.shell_tab_inactive);
        boolean profileSelected = TAB_PROFILE.equals(currentTab);
        tabProspects.setTextColor(profileSelected ? inactive : Branding.clientColor);
        tabProfile.setTextColor(profileSelected ? Branding.clientColor : inactive);

        ViewCompat.setBackgroundTintList(btnRightMenuAction, ColorStateList.valueOf(Branding.clientColor));
        btnRightMenuClear.setTextColor(Branding.clientColor);
    }

    public static void setColorToImage(ImageView imageView) {
        if (imageView != null) {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Branding.clientColor));
        }
    }

    /**
     * Tints every ImageView inside the group, at any depth.
     */
    public static void setColorToImages(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageView) {
                setColorToImage((ImageView) child);
            } else if (child instanceof ViewGroup) {
                setColorToImages((ViewGroup) child);
            }
        }
    }

    // ---- right menu ----

    /**
     * The clear/cancel button's text, from a string resource.
     */
    public void setTextBtnClear(int stringResId) {
        btnRightMenuClear.setText(LocStringUtil.getString(this, stringResId));
    }

    /**
     * Shows content in the right menu. The action and clear buttons call the given listeners;
     * showButtons false hides both buttons. The same content view may be given again on every
     * opening: it is taken out of its previous parent first.
     */
    public void setViewInRightMenu(View content, View.OnClickListener action, View.OnClickListener cancel, boolean showButtons) {
        Lib.setFrameContent(rightMenuContent, content, ViewGroup.LayoutParams.MATCH_PARENT);
        btnRightMenuAction.setOnClickListener(action);
        btnRightMenuClear.setOnClickListener(cancel);
        rightMenuButtons.setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }

    public void openRightMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightMenu);
        drawerLayout.openDrawer(rightMenu);
    }

    public void closeRightMenu() {
        drawerLayout.closeDrawer(rightMenu);
    }

    /**
     * Empties the right menu at once and drops the screen's listeners and button text, for when
     * the screen that filled it goes away.
     */
    public void clearViewInRightMenu() {
        drawerLayout.closeDrawer(rightMenu, false);
        rightMenuContent.removeAllViews();
        btnRightMenuAction.setOnClickListener(null);
        btnRightMenuClear.setOnClickListener(null);
        btnRightMenuClear.setText(R.string.shell_right_menu_clear);
        rightMenuButtons.setVisibility(View.VISIBLE);
    }

    // ---- calls from screens ----

    /**
     * Told by HandlerDetailEditMemberFragment.remove after it popped its child. That fragment keeps
     * at most one child on its stack, so it is now empty and is popped as well.
     */
    public void onViewRemoved() {
        FragmentUtil.remove(this);
    }

    /**
     * Saves a member changed on a screen that is going away (the notes of the details screen), so
     * no screen waits for the answer. On success the other screens are told the content changed;
     * on failure the error is shown while the app is visible.
     */
    public void modifyMember(MemberItem member) {
        RequestObject requestObject = new RequestObject(MemberModifyMessage.create(member), 42);
        ServiceApiHelper.getInstance(this).enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("MSG_CONTENT_CHANGED"));
            }

            @Override
            public void onMsgFailure(String msg) {
                onModifyMemberFailure();
            }

            @Override
            public void onHttpFailure() {
                onModifyMemberFailure();
            }
        });
    }

    private void onModifyMemberFailure() {
        if (!isFinishing() && !isDestroyed() && NmApplication.isActivityVisible()) {
            Lib.ShowErrorAlertDialog(this, null, false);
        }
    }

    /**
     * Runs an action named by the server (the profile's option buttons): "Prospects" or "Profile"
     * opens that tab, an http(s) address opens in the browser. The label names the link when no
     * app can open it. The three unnamed parameters are not used by any action.
     */
    public void goToAction(String action, Object param1, Object param2, String label, Object param3) {
        if (action == null) {
            return;
        }
        String target = action.trim();
        String lower = target.toLowerCase(Locale.US);

        if (TAB_PROSPECTS.equalsIgnoreCase(target)) {
            showTab(TAB_PROSPECTS);
        } else if (TAB_PROFILE.equalsIgnoreCase(target)) {
            showTab(TAB_PROFILE);
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } catch (ActivityNotFoundException e) {
                String name = label != null && !label.isEmpty() ? label : target;
                Lib.ShowSimpleAlertDialog(this, getString(R.string.shell_no_app_for_link, name));
            }
        } else {
            Log.w(TAG, "Unknown action: " + target);
        }
    }
}

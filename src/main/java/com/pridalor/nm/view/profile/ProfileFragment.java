/*
 * Shows the signed-in member's profile screen and lets the member replace the profile picture. The
 * header comes from cached Globals values, and a profile request fills three server-driven
 * sections: a list of profile fields sorted by Sequence, GDPR text links sorted by Sequence, and
 * option buttons kept in server order. Tapping the photo runs the upload helper, sends the
 * resulting URL to the server, saves it, pushes it to the chat profile and broadcasts
 * MSG_PROFILE_CHANGED. The activity captured in onAttach is used by every step, and onDestroy
 * stops both request helpers before clearing it.
 */
package com.pridalor.nm.view.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.message.GDPRActionMessage;
import com.pridalor.nm.model.message.ProfileMessage;
import com.pridalor.nm.model.message.UpdateMemberInfoMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.commons.custom.CustomClientTextView;
import com.pridalor.nm.view.commons.helper.UploadPictureHelper;
import com.pridalor.nm.view.commons.listener.OnPictureUploadedListener;
import com.pridalor.nm.view.profile.adapter.ProfileDateListAdapter;
import com.sendbird.android.SendBirdException;
import com.sendbird.uikit.SendBirdUIKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class  ProfileFragment extends ExtFragment {

    /**
     * Set in onAttach only when the context is a FragmentActivity, otherwise it stays null. It is
     * cleared in onDestroy, so any callback that runs after that sees null.
     */
    private FragmentActivity activity;
    /**
     * serviceApiHelper holds the helper from whichever of getProfileInfo or
     * sendImageToServerAndNotify ran last. The GDPR helper is kept in its own field so onDestroy
     * can stop both.
     */
    private ServiceApiHelper serviceApiHelper, serviceApiHelperGdprAction;
    private ImageView profileImage;

    /**
     * Toolbar title, set in onCreateView from a localized string and cleared in onDestroy. It is
     * public, so it can be read from outside the class.
     */
    public String titleStr;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // parentView is inherited and is also read by onResponseSetFields, so it must be assigned
        // before the profile request is enqueued below.
        parentView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Paired with the onReady call made in onResponseSetFields or onFailure once the profile
        // request finishes.
        onProgress();

        //toolbar components
        profileImage = parentView.findViewById(R.id.iv_member_profile);
        TextView tvName = parentView.findViewById(R.id.tv_name_profile);
        View viewBack = parentView.findViewById(R.id.view_back);
        TextView tvLabel = parentView.findViewById(R.id.tv_label);
        View viewAction = parentView.findViewById(R.id.view_action);

        View parentPhoto = parentView.findViewById(R.id.parent_photo);

        // Name and picture come from Globals rather than the profile response, so the header is
        // filled before the request returns.
        Lib.loadImage(profileImage, Globals.userProfilePicture);

        tvName.setText(Globals.userName);
        viewBack.setVisibility(View.GONE);

        viewAction.setVisibility(View.VISIBLE);
        tvLabel.setText(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG));

        titleStr = LocStringUtil.getString(activity, R.string.PROFILE2_TAG);
        changeTitleToolbar(titleStr);

        //get profile fields
        getProfileInfo();

        //listeners
        parentPhoto.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                changeProfile();
            }
        });

        return parentView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment lifecycle calls onAttach before onCreateView, so activity is already set
        // when onCreateView uses it for localized strings and requests.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        // In-flight calls on both helpers are stopped before the fields are nulled, and the
        // picture helper is stopped while activity is still set.
        if (serviceApiHelper != null)
            serviceApiHelper.stopCall();
        if (serviceApiHelperGdprAction != null)
            serviceApiHelperGdprAction.stopCall();
        UploadPictureHelper.getInstance(activity).onStop();
        serviceApiHelper = null;
        serviceApiHelperGdprAction = null;
        titleStr = null;
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation removes the fragment through FragmentUtil instead of deferring to the
        // default handling.
        FragmentUtil.remove(activity);
    }

    @Override
    public void updateBranding() {
        super.updateBranding();
        // Branding changes are handled by super.updateBranding first, then by initBranding.
        initBranding();
    }

    /**
     * Starts the picture flow. The upload helper reports progress, the uploaded URL or an error,
     * and only a successful URL continues to sendImageToServerAndNotify.
     */
    private void changeProfile() {
        try {
            UploadPictureHelper.getInstance(activity).uploadProfilePicture(new OnPictureUploadedListener() {
                @Override
                public void onProgress() {
                    // The progress shown here is removed either in onSuccessUpdateImage's chat
                    // callbacks or in onFailure.
                    Lib.ShowProgress(activity);
                }

                @Override
                public void onPictureUploaded(String imageUrl) {
                    sendImageToServerAndNotify(imageUrl);
                }

                @Override
                public void onError() {
                    onFailure();
                }
            });
        } catch (Exception e) {
            // A failure to start the upload is only logged, with no dialog shown to the user.
            e.printStackTrace();
        }
    }

    private void sendImageToServerAndNotify(String imageUrl) {
        RequestObject requestObject = new RequestObject(UpdateMemberInfoMessage.create(imageUrl), 120);
        serviceApiHelper = ServiceApiHelper.getInstance(activity);
        // Server success goes to onSuccessUpdateImage with the same URL. A message failure and an
        // HTTP failure both end in onFailure.
        serviceApiHelper.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onSuccessUpdateImage(imageUrl);
            }

            @Override
            public void onMsgFailure(String failureMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void getProfileInfo() {
        RequestObject requestObject = new RequestObject(ProfileMessage.create(), 24);
        serviceApiHelper = ServiceApiHelper.getInstance(activity);
        // A received response builds the screen sections, and either kind of failure shows the
        // error dialog.
        serviceApiHelper.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onResponseSetFields(response);
            }

            @Override
            public void onMsgFailure(String failureMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void onSuccessUpdateImage(String imageUrl) {
        // The URL is saved first because the chat update and the image reload below read
        // Globals.userProfilePicture, not imageUrl.
        Globals.saveProfilePicture(activity, imageUrl);

        // push the new picture to the chat profile, then disconnect again
        SendBirdUIKit.connect(((user, e) -> {
            if (e != null) {
                e.printStackTrace();
                Lib.RemoveProgress();
                return;
            }

            // An update error is only logged. Progress is removed and the chat disconnects in
            // either case.
            SendBirdUIKit.updateUserInfo(Globals.userName, Globals.userProfilePicture, (SendBirdException e1) -> {
                if(e1 != null) {
                    e1.printStackTrace();
                }
                Lib.RemoveProgress();
                SendBirdUIKit.disconnect(null);
            });
        }));

        // Runs right away without waiting for the chat callbacks.
        Lib.loadImage(profileImage, Globals.userProfilePicture, true);
        Intent intent = new Intent("MSG_PROFILE_CHANGED");

        // Sent through LocalBroadcastManager, so only receivers inside this app that are
        // registered for MSG_PROFILE_CHANGED get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Each of the keys Profile, GDPR and Options builds its section only when present, so a
     * missing key skips that section.
     */
    private void onResponseSetFields(JSONObject jsonObject) {
        try {

            if(jsonObject.has("Profile")) {
                JSONArray jsonArrayStack = jsonObject.getJSONArray("Profile");

                //set list
                RecyclerView listView = parentView.findViewById(R.id.rv_data_profile);
                ArrayList<JSONObject> listStack = Lib.copyToJsonArrayList(jsonArrayStack);
                // Orders entries by their Sequence string parsed as an int. For example, Sequence
                // "3" against "1" gives 3 - 1 = 2, so "1" sorts first.
                class SequenceComparator implements Comparator<JSONObject> {
                    private static final String KEY_NAME = "Sequence";

                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        int number1,  number2;

                        try {
                            String value1 = lhs.getString(KEY_NAME);
                            String value2 = rhs.getString(KEY_NAME);

                            number1 = Integer.parseInt(value1);
                            number2 = Integer.parseInt(value2);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A missing or non-numeric Sequence on either side makes the pair
                            // compare as equal.
                            return 0;
                        }

                        // Ascending order
                        return number1 - number2;
                    }
                }
                // Collections.sort is stable, so entries that compare equal keep the order the
                // server sent.
                Collections.sort(listStack, new SequenceComparator());
                ProfileDateListAdapter profileAdapter = new ProfileDateListAdapter(listStack);

                listView.setHasFixedSize(true);
                ViewCompat.setNestedScrollingEnabled(listView, false);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                listView.setLayoutManager(layoutManager);
                listView.setAdapter(profileAdapter);
            }

            if(jsonObject.has("GDPR")) {
                JSONArray jsonArrayStack = jsonObject.getJSONArray("GDPR");

                // add tv's
                LinearLayoutCompat listLayout = parentView.findViewById(R.id.ll_gdpr);
                ArrayList<JSONObject> gdprs = Lib.copyToJsonArrayList(jsonArrayStack);
                // Declares its own copy of the same Sequence comparator, with the same rule that a
                // missing or unparsable value compares as equal.
                class SequenceComparator implements Comparator<JSONObject> {
                    private static final String KEY_NAME = "Sequence";

                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        int number1,  number2;

                        try {
                            String value1 = lhs.getString(KEY_NAME);
                            String value2 = rhs.getString(KEY_NAME);

                            number1 = Integer.parseInt(value1);
                            number2 = Integer.parseInt(value2);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }

                        // Ascending order
                        return number1 - number2;
                    }
                }
                Collections.sort(gdprs, new SequenceComparator());
                // Each GDPR entry becomes a centered link-colored text view. A missing Name gives
                // empty text, and a missing Action sends 0.
                for (JSONObject option : gdprs) {
                    String name = "";
                    if (option.has("Name")) {
                        name = option.getString("Name");
                    }
                    int gdprAction = 0;
                    if (option.has("Action")) {
                        gdprAction = option.getInt("Action");
                    }

                    // Two larger than the branded base size, in dp. For example, a base of 14
                    // gives 16dp.
                    float fSize = Branding.clientFont.baseFontSize + 2;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, Lib.convertDpToPixel(activity, 10));

                    CustomClientTextView tvExtra = new CustomClientTextView(activity, null);
                    tvExtra.setPadding(0, Lib.convertDpToPixel(activity, 5), 0, Lib.convertDpToPixel(activity, 5));
                    tvExtra.setText(name);
                    tvExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fSize);
                    tvExtra.setGravity(Gravity.CENTER);
                    tvExtra.setTextColor(ContextCompat.getColor(activity, R.color.link_text_color));
                    // Copied into a final local so the click listener captures this entry's
                    // action.
                    final int finalAction = gdprAction;
                    tvExtra.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            gdprAction(finalAction);
                        }
                    });

                    listLayout.addView(tvExtra, params);
                }
                // Made visible even when the array was empty and no views were added.
                listLayout.setVisibility(View.VISIBLE);
            }

            if(jsonObject.has("Options")) {
                JSONArray jsonArrayStack = jsonObject.getJSONArray("Options");

                // add buttons
                LinearLayoutCompat listLayout = parentView.findViewById(R.id.ll_options);
                ArrayList<JSONObject> options = Lib.copyToJsonArrayList(jsonArrayStack);
                // Unlike the other two sections, options are not sorted and keep the server's
                // order.
                for (JSONObject option : options) {
                    String label = "";
                    if (option.has("Label")) {
                        label = option.getString("Label");
                    }
                    String action = "";
                    if (option.has("Action")) {
                        action = option.getString("Action");
                    }

                    // Inflated without a parent, so addView below gives it the container's default
                    // layout params.
                    View viewButton = activity.getLayoutInflater().inflate(R.layout.view_button, null);
                    Button btn = viewButton.findViewById(R.id.btn_item);
                    ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(Branding.clientColor));
                    btn.setText(label);

                    final String finalAction = action;
                    final String finalLabel = label;
                    // The cast requires the host activity to be a StartupActivity. The button
                    // passes its action string and label to goToAction.
                    btn.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            ((StartupActivity) activity).goToAction(finalAction, null, null, finalLabel, null);
                        }
                    });

                    listLayout.addView(viewButton);
                }
                listLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any JSON or view error stops building at that point, but sections already added stay
            // on screen, and the error dialog is shown.
            e.printStackTrace();
            onFailure();
        }

        // Runs on both paths, so after a failure onReady is called a second time, following the
        // call inside onFailure.
        onReady();
    }

    private void onFailure() {
        // Any exception thrown here, for example when activity has already been cleared, is
        // swallowed silently.
        try {
            onReady();
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, null, false);
        } catch (Exception e) {
        }
    }

    private void gdprAction(int gdprAction) {
        // The alert appears before the request is sent, and the null callback means the server's
        // reply is never handled here.
        Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.YOU_WILL_RECEIVE_ALERT_TAG));

        RequestObject requestObject = new RequestObject(GDPRActionMessage.create(gdprAction), 146);
        serviceApiHelperGdprAction = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGdprAction.enqueue(requestObject, true, null);
    }

    /**
     * Update method when branding is applied
     */
    private void initBranding() {

    }

}

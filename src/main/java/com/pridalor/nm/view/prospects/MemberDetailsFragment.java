/*
 * Shows one prospect's detail screen and lets the user change its state, tags, notes, follow-up
 * reminder and history. onCreateView reads the MemberItem and lookup lists that newInstance stored
 * in the arguments and parses the contact id. It then binds the views, builds the country and
 * language lookups, wires the listeners, draws the tag chips and requests the history. onStart
 * fills the views, and when a contact is linked and READ_CONTACTS is granted the state badge and
 * contact photo load on a worker thread. Server requests go through ServiceApiHelper callbacks,
 * which refresh detailMember and the history text and report changes to the
 * MemberDetailsFragmentListener given to setListener. onDestroyView stops the calls, saves edited
 * notes through StartupActivity and clears most references, so later callbacks must not assume the
 * views or detailMember exist.
 */
package com.pridalor.nm.view.prospects;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.ContactHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.HistoryItem;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.message.MemberAskForInfo;
import com.pridalor.nm.model.message.MemberHistoryAddMessage;
import com.pridalor.nm.model.message.MemberHistoryDeleteMessage;
import com.pridalor.nm.model.message.MemberHistoryMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.ColorTag;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.CustomTags;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MemberHistoriesResponse;
import com.pridalor.nm.model.rest.response.MemberHistory;
import com.pridalor.nm.model.rest.response.MemberUpdatedHistoriesResponse;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.model.rest.response.TagItem;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;
import com.pridalor.nm.view.commons.custom.CustomBottomSheetAddHistory;
import com.pridalor.nm.view.commons.custom.CustomClientEditText;
import com.pridalor.nm.view.commons.custom.CustomClientImageView;
import com.pridalor.nm.view.medias.MediaGridFragment;
import com.pridalor.nm.view.prospects.helper.ContacBulkDialog;
import com.pridalor.nm.view.prospects.helper.ProspectStateHelper;
import com.pridalor.nm.view.prospects.listener.MemberDetailsFragmentListener;
import com.squareup.picasso.Picasso;

import java.util.TimeZone;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag screens call back through the overridden listener methods openEditTag, addTagMember,
 * openAddTag, onTagAdded and onTagDeleted. These keep customTags and detailMember in step and pass
 * the changes on to the MemberDetailsFragmentListener.
 */
public class MemberDetailsFragment extends ExtFragment implements EditProspectTTagFragmentDialog.EditProspectTTagFragmentListener, AddTagFragment.AddTagFragmentListener {

    /**
     * Android contact id parsed from the member's address book id and read by the photo loader. It
     * is set to null in onDestroyView, so loadContactPhotoAsync must not run after that, because
     * unboxing it would throw.
     */
    private Integer idLocal = 0;
    public String titleStr;
    private FragmentActivity activity;
    /**
     * Predefined history entries offered by the add-history sheet. A tapped row's position indexes
     * this list directly, so the sheet's labels must be built in the same order.
     */
    private ArrayList<HistoryItemAdd> addHistories;
    /**
     * History list from the last server response. Each HistoryItem's stringIndex records where its
     * delete label starts in tvHistory's text, or -1 when it has none.
     */
    private ArrayList<HistoryItem> historyItems;
    /**
     * Date and time for the next history entry. It is reset to now each time the add-history sheet
     * opens and replaced by the header's picker.
     */
    private Calendar addHistoriesDate;
    private String flagBaseUrl;
    /**
     * Maps country abbreviation to name and is built once in initViews. It is null if building it
     * threw, and getCountryFromAbbr then returns the abbreviation unchanged.
     */
    private HashMap<StringSerializable, StringSerializable> countries;
    private ArrayList<Countries> countriesArray;
    /**
     * One map per language, each with the keys "name" and "abbr"; null if building the list threw.
     */
    private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
    private ArrayList<Language> languagesArray;
    /**
     * Header date format chosen per language in showAddHistoryDialog. The picker callback reuses
     * it to redraw the header.
     */
    private SimpleDateFormat memberHistoryAddHeaderDF;
    private MemberDetailsFragmentListener listener;
    private MemberItem detailMember;
    /**
     * Entry picked for deletion, held between the tap on its delete label and the answer in the
     * confirm dialog. Either button clears it.
     */
    private HistoryItem historyItemToDelete;
    private boolean showProspectTransparency;

    //memberDetailHeader
    private CustomClientImageView ivBell;
    private TextView tvAddHistory;
    private View btnShareContent;
    private ImageView ivShare;
    private ImageView ivState;
    private View backgroundState;
    private View parentState;
    private TextView tvProspectName;
    private TextView tvCallLabel;
    private ImageView ivCall;
    private TextView tvTextLabel;
    private ImageView ivText;
    private TextView tvEmailLabel;
    private RelativeLayout btnCall;
    private RelativeLayout btnText;
    private RelativeLayout btnEmail;
    private View backgroundStateMin;
    private ImageView ivAddPhotoState;
    //memberDetailLowerHalf
    private EditText etNotes;
    private TextView tvHistory;
    private ImageView ivSendEmail;
    private TextView btnAddHistory;
    private TextView tvEdit;
    private Button btnViewDetails;
    private ViewGroup tagContainer;
    /**
     * Tag and colour catalogue that chips are drawn from. modifyMember drops member tag ids it
     * does not hold. It is replaced by onTagAdded, onTagDeleted and onMemberUpdated.
     */
    private CustomTags customTags;

    /**
     * One helper per request type, so onDestroyView can stop each pending call through its own
     * field.
     */
    private ServiceApiHelper serviceApiHelperGetHistory;
    private ServiceApiHelper serviceApiHelperDeleteMemberHistory;
    private ServiceApiHelper serviceApiHelperAddMemberHistory;
    private ServiceApiHelper serviceApiHelperAddMemberNote;
    private ServiceApiHelper serviceApiHelperAskForUserDetails;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    private ServiceApiHelper serviceApiHelperGetMembersList;
    private ServiceApiHelper serviceApiHelperAddTag;
    /**
     * Cleared in onCreateView and set in onDestroyView. The photo callback posted to the main
     * thread checks it, so a result that arrives after the view is gone is dropped, even when
     * another details screen has opened since.
     */
    volatile boolean viewDestroyed = false;

    /**
     * Stores the member and its lookup lists under fixed keys, and onCreateView reads the same
     * keys back, so a renamed key must change in both places.
     */
    public static MemberDetailsFragment newInstance(MemberItem memberItem, ArrayList<HistoryItemAdd> addHistoryItems, ArrayList<Language> languageArrayList, ArrayList<Countries> countriesArrayList, String flagBaseUrl, boolean showProspectTransparency, CustomTags customTags) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("MemberItem", memberItem);
        arguments.putString("FlagBaseURL", flagBaseUrl);
        arguments.putParcelableArrayList("AddHistories", addHistoryItems);
        arguments.putBoolean("ShowProspectTransparency", showProspectTransparency);
        arguments.putParcelableArrayList("Languages", languageArrayList);
        arguments.putParcelableArrayList("Countries", countriesArrayList);
        arguments.putParcelable("CustomTags", customTags);
        MemberDetailsFragment fragment = new MemberDetailsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The arguments are read before initViews, because initViews builds the lookups from them and
     * starts the history request with detailMember's id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_member_details, container, false);
        viewDestroyed = false;

        Bundle bundle = getArguments();
        // Without arguments detailMember stays null and the id parse below throws.
        if (bundle != null) {
            detailMember = bundle.getParcelable("MemberItem");
            flagBaseUrl = bundle.getString("FlagBaseURL");
            addHistories = bundle.getParcelableArrayList("AddHistories");
            showProspectTransparency = bundle.getBoolean("ShowProspectTransparency");
            languagesArray = bundle.getParcelableArrayList("Languages");
            countriesArray = bundle.getParcelableArrayList("Countries");
            customTags = bundle.getParcelable("CustomTags");
        }

        // The address book id must be a numeric string; none linked reads as "0". Non-digit text
        // throws NumberFormatException here. The arguments bundle must also carry a MemberItem.
        idLocal = Integer.parseInt(detailMember.getAddressBookIdAndroid());

        initViews();

        return parentView;
    }

    /**
     * Fills the views on every start, so returning to this screen redraws them from the current
     * detailMember. For a linked contact this also starts the permission check and the photo load.
     */
    @Override
    public void onStart() {
        super.onStart();

        setDataToViews();
    }

    @Override
    public void onDestroyView() {
        // Set first, so a photo result already posted to the main thread returns before touching
        // views that are cleared below.
        viewDestroyed = true;

        if (serviceApiHelperGetHistory != null) {
            serviceApiHelperGetHistory.stopCall();
        }
        if (this.serviceApiHelperDeleteMemberHistory != null) {
            this.serviceApiHelperDeleteMemberHistory.stopCall();
        }
        if (this.serviceApiHelperAddMemberHistory != null) {
            this.serviceApiHelperAddMemberHistory.stopCall();
        }
        if (this.serviceApiHelperAddMemberNote != null) {
            this.serviceApiHelperAddMemberNote.stopCall();
        }
        if (this.serviceApiHelperAskForUserDetails != null) {
            this.serviceApiHelperAskForUserDetails.stopCall();
        }
        if (this.serviceApiHelperModifyMembers != null) {
            this.serviceApiHelperModifyMembers.stopCall();
        }
        if (this.serviceApiHelperGetMembersList != null) {
            this.serviceApiHelperGetMembersList.stopCall();
        }
        if (this.serviceApiHelperAddTag != null) {
            this.serviceApiHelperAddTag.stopCall();
        }
        // Compared before etNotes is cleared below. Edited notes are saved only here, through the
        // host activity, which the cast requires to be a StartupActivity.
        if (!detailMember.getNotes().equals(etNotes.getText().toString())) {
            detailMember.setNotes(etNotes.getText().toString());
            ((StartupActivity) activity).modifyMember(detailMember);
        }

        // From here on detailMember, listener and the view fields are null. Code that still runs
        // later must not assume they are set.
        this.addHistories = null;
        this.historyItems = null;
        this.flagBaseUrl = null;
        this.addHistoriesDate = null;
        this.detailMember = null;
        this.historyItemToDelete = null;
        this.activity = null;
        this.memberHistoryAddHeaderDF = null;
        this.listener = null;

        serviceApiHelperGetHistory = null;
        serviceApiHelperDeleteMemberHistory = null;
        serviceApiHelperAddMemberHistory = null;
        serviceApiHelperAddMemberNote = null;
        serviceApiHelperAskForUserDetails = null;
        serviceApiHelperModifyMembers = null;
        serviceApiHelperGetMembersList = null;
        serviceApiHelperAddTag = null;

        ivBell = null;
        tvAddHistory = null;
        ivShare = null;
        ivState = null;
        backgroundState = null;
        parentState = null;
        tvProspectName = null;
        tvCallLabel = null;
        ivCall = null;
        tvTextLabel = null;
        ivText = null;
        tvEmailLabel = null;
        btnCall = null;
        btnText = null;
        btnEmail = null;
        btnShareContent = null;
        btnAddHistory = null;
        btnViewDetails = null;
        etNotes = null;
        tvHistory = null;
        ivSendEmail = null;
        tvEdit = null;
        parentView = null;
        tagContainer = null;
        customTags = null;
        backgroundStateMin = null;
        ivAddPhotoState = null;
        idLocal = null;

        super.onDestroyView();
    }

    /**
     * Delegates to the listener, so setListener must have been called before the back button is
     * used.
     */
    @Override
    public void onBackPressed() {
        this.listener.onBack();
    }

    /**
     * activity is set only when the host is a FragmentActivity. The dialogs, requests and string
     * lookups in this class all go through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    /**
     * Repaints the bell and the state badge when the current night-mode bits read yes or no. An
     * undefined mode skips the repaint, and the check reads the fragment's resources rather than
     * newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        int nightModeFlags =
                this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the views, applies branding, builds the lookups and wires the listeners. It ends by
     * drawing the tag chips and requesting the history, both of which need detailMember and
     * customTags from the arguments.
     */
    private void initViews() {
        View backButton = this.parentView.findViewById(R.id.view_back);
        View actionButton = this.parentView.findViewById(R.id.view_action);
        View navigationBar = this.parentView.findViewById(R.id.fl_navigation_toolbar);

        tvEdit = this.parentView.findViewById(R.id.tv_label);
        ivBell = this.parentView.findViewById(R.id.memberDetailFollowUpRemindIV);
        tvAddHistory = this.parentView.findViewById(R.id.img_add_history);
        ivShare = this.parentView.findViewById(R.id.memberDetailHeaderShareIV);
        ivState = this.parentView.findViewById(R.id.icon_prospect_state);
        backgroundState = this.parentView.findViewById(R.id.background_prospect_state);
        parentState = this.parentView.findViewById(R.id.parent_prospect_state);
        tvProspectName = this.parentView.findViewById(R.id.memberDetailHeaderNameTV);
        tvCallLabel = this.parentView.findViewById(R.id.memberDetailHeaderCallTV);
        ivCall = this.parentView.findViewById(R.id.memberDetailHeaderCallIV);
        tvTextLabel = this.parentView.findViewById(R.id.memberDetailHeaderTextTV);
        ivText = this.parentView.findViewById(R.id.memberDetailHeaderTextIV);
        tvEmailLabel = this.parentView.findViewById(R.id.memberDetailHeaderEmailTV);
        ivSendEmail = this.parentView.findViewById(R.id.memberDetailHeaderEmailIV);
        btnCall = this.parentView.findViewById(R.id.memberDetailHeaderCallB);
        btnText = this.parentView.findViewById(R.id.memberDetailHeaderTextB);
        btnEmail = this.parentView.findViewById(R.id.memberDetailHeaderEmailB);
        btnShareContent = this.parentView.findViewById(R.id.memberDetailHeaderShareB);
        btnAddHistory = this.parentView.findViewById(R.id.memberDetailAddHistoryButton);
        etNotes = this.parentView.findViewById(R.id.memberDetailNotesTV);
        tvHistory = this.parentView.findViewById(R.id.memberDetailHistoryTV);
        btnViewDetails = this.parentView.findViewById(R.id.btn_view_details);
        tagContainer = this.parentView.findViewById(R.id.flexbox);
        backgroundStateMin = this.parentView.findViewById(R.id.background_prospect_state_min);
        ivAddPhotoState = this.parentView.findViewById(R.id.iv_add_photo_state);

        TextView tvTitleCountry = this.parentView.findViewById(R.id.tv_title_spinner_country);
        TextView tvTitleLanguage = this.parentView.findViewById(R.id.tv_title_spinner_language);

        tvTitleCountry.setText(LocStringUtil.getString(activity, R.string.COUNTRY_LBL_TAG));
        tvTitleLanguage.setText(LocStringUtil.getString(activity, R.string.LANGUAGE_LBL_TAG));
        btnViewDetails.setText(LocStringUtil.getString(activity, R.string.SEND_INFO_TO_PROSPECT_LBL));
        // The "send info" button is tinted in the brand colour; setDataToViews decides whether it
        // is visible.
        ViewCompat.setBackgroundTintList(btnViewDetails, ColorStateList.valueOf(Branding.clientColor));

        navigationBar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(ivShare, ColorStateList.valueOf(Branding.clientColor));
        // Draws the bell and the state badge. setStateButton also starts the photo load, so
        // idLocal must already be parsed, as onCreateView ensures.
        setDarkModeColors();

        backButton.setVisibility(View.VISIBLE);
        tvEdit.setText(LocStringUtil.getString(this.activity, R.string.EDIT_LBL_TAG));
        titleStr = LocStringUtil.getString(this.activity, R.string.PROSPECTS_TAG);

        // Any exception, such as a null countries list, leaves countries null instead of failing
        // the screen.
        try {
            countries = new HashMap<>();
            for (int c = 0; c < countriesArray.size(); c++) {
                countries.put(new StringSerializable(countriesArray.get(c).getAbbr()), new StringSerializable(countriesArray.get(c).getName()));
            }
        } catch (Exception e) {
            countries = null;
        }

        // Works the same way for languages. For example, a Language named "French" with the abbr
        // "fr" becomes a map of {"name": "French", "abbr": "fr"}.
        try {
            languages = new ArrayList<>();
            for (int l = 0; l < languagesArray.size(); l++) {
                HashMap<StringSerializable, StringSerializable> language = new HashMap<>();
                language.put(new StringSerializable("name"), new StringSerializable(languagesArray.get(l).getName()));
                language.put(new StringSerializable("abbr"), new StringSerializable(languagesArray.get(l).getAbbr()));
                languages.add(language);
            }
        } catch (Exception e) {
            languages = null;
        }

        backButton.setOnClickListener((view) -> onBackPressed());
        actionButton.setOnClickListener((view) -> editMember());
        // The lambda reads detailMember when tapped, so it sees a member replaced later by
        // onGetMembers or onMemberChanged.
        parentState.setOnClickListener(v -> {
            showChangeProspectStateDialog(detailMember);
        });
        btnCall.setOnClickListener(view -> showCallOrDialog());
        btnText.setOnClickListener(view -> showTxtOrDialog());
        btnEmail.setOnClickListener(view -> showEmailOrDialog());
        btnShareContent.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                viewMemberShare(detailMember);
            }
        });
        ivBell.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Without a saved reminder the picker starts at the next whole hour. If it is now
                // 14:37:12.250, adding one hour gives 15:37:12.250, and zeroing the minutes,
                // seconds and milliseconds gives 15:00:00.000.
                Calendar dateTime = Calendar.getInstance();
                if (detailMember.getReminderScheduleDateTime() != null) {
                    dateTime = detailMember.getReminderScheduleDateTime();
                } else {
                    dateTime.add(Calendar.HOUR, 1);
                    dateTime.set(Calendar.MINUTE, 0);
                    dateTime.set(Calendar.SECOND, 0);
                    dateTime.set(Calendar.MILLISECOND, 0);
                }
                showDateTimeSliderDialog(dateTime);
            }
        });

        btnAddHistory.setOnClickListener((view) -> {
            showAddHistoryDialog();
        });

        btnViewDetails.setOnClickListener(v -> {
            askForUserDetails(detailMember.getMemberId());
        });

        // Tags are drawn before the history request. When the history response arrives it calls
        // initBranding, which redraws the rest of the screen.
        inflateTags();

        getMemberHistory(this.detailMember.getMemberId(), true);

        // Tapping the chip area opens the tag editor with no tag preselected.
        tagContainer.setOnClickListener(v -> {
            openEditTag(null);
        });
    }

    /**
     * Reapplies the branding colours and refills the data views through initBranding.
     */
    @Override
    public void updateBranding() {
        super.updateBranding();

        initBranding();
    }

    /**
     * Populates the views from detailMember. It runs from onStart, initBranding and
     * onMemberChanged, so it must stay safe to repeat.
     */
    private void setDataToViews() {
        // The contact photo and state badge are loaded from here only for a linked contact; "0"
        // means none is linked.
        if (detailMember.getAddressBookIdAndroid() != null && !"0".equals(detailMember.getAddressBookIdAndroid())) {
            checkContactPermission();
        }

        ((CustomClientEditText) this.parentView.findViewById(R.id.sp_country)).setText(getCountryFromAbbr(detailMember.getCountry()));
        // setFollowUpInfo also calls the inherited onReady.
        setFollowUpInfo();
        tvProspectName.setText(MessageFormat.format("{0} {1}", detailMember.getFirstName(), detailMember.getLastName()));
        if (detailMember.getLanguage() != null) {
            ((CustomClientEditText) this.parentView.findViewById(R.id.sp_language)).setText(getLanguageFromAbbr(detailMember.getLanguage()));
        }
        if (detailMember.getNotes() != null) {
            etNotes.setText(detailMember.getNotes());
        }
        // The "send info" button is shown only when the arguments enabled prospect transparency.
        btnViewDetails.setVisibility(showProspectTransparency ? View.VISIBLE : View.GONE);

        tvCallLabel.setText(LocStringUtil.getString(activity, R.string.CALL_LBL));
        tvTextLabel.setText(LocStringUtil.getString(activity, R.string.TEXT_LBL2_TAG));
        tvEmailLabel.setText(LocStringUtil.getString(activity, R.string.EMAIL_LBL_TAG));

        btnAddHistory.setText(LocStringUtil.getString(activity, R.string.ADD_HISTORY_LBL));
        btnAddHistory.setTextColor(Branding.clientColor);
        tvAddHistory.setTextColor(Branding.clientColor);

        ((TextView) this.parentView.findViewById(R.id.memberDetailNotesLblTV)).setText(LocStringUtil.getString(this.activity, R.string.NOTES_LBL_TAG));
        ((TextView) this.parentView.findViewById(R.id.tv_history_label)).setText(LocStringUtil.getString(this.activity, R.string.HISTORY_LBL_TAG));
        int colorGrey = ContextCompat.getColor(activity, R.color.ltGray12);
        // Call and Text share one check: the single telephone is non-empty, or the telephones list
        // has an entry. Otherwise both are greyed with ltGray12, but their click listeners stay,
        // so taps still reach showCallOrDialog and showTxtOrDialog.
        if ((detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0) || (detailMember.getTelephones() != null && !detailMember.getTelephones().isEmpty())) {
            tvCallLabel.setTextColor(ContextCompat.getColor(activity, R.color.black_common));
            ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(Branding.clientColor));
            tvTextLabel.setTextColor(ContextCompat.getColor(activity, R.color.black_common));
            ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(Branding.clientColor));
        } else {
            tvCallLabel.setTextColor(colorGrey);
            ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(colorGrey));
            tvTextLabel.setTextColor(colorGrey);
            ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(colorGrey));
        }

        // The same check for e-mail, covering the single address and the emails list.
        if ((detailMember.getEmail() != null && detailMember.getEmail().length() > 0) || (detailMember.getEmails() != null && !detailMember.getEmails().isEmpty())) {
            tvEmailLabel.setTextColor(ContextCompat.getColor(activity, R.color.black_common));
            ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(Branding.clientColor));
        } else {
            tvEmailLabel.setTextColor(colorGrey);
            ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(colorGrey));
        }

        // Give the three action labels the smallest of their text sizes
        tvEmailLabel.post(() -> {
            // Posted so the sizes are read after the pending layout pass. Sorting ascending puts
            // the smallest at index 0, so 42, 36 and 39 px all become 36 px. getTextSize returns
            // pixels, which is why COMPLEX_UNIT_PX is used to set them back.
            ArrayList<Float> textSizes = new ArrayList<>();
            textSizes.add(tvEmailLabel.getTextSize());
            textSizes.add(tvTextLabel.getTextSize());
            textSizes.add(tvCallLabel.getTextSize());
            Collections.sort(textSizes, (o1, o2) -> Float.compare(o1, o2));

            tvEmailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.get(0));
            tvTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.get(0));
            tvCallLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.get(0));
        });
    }

    /**
     * Rebuilds the chips from detailMember's tag ids. Tag changes call it again, so it first
     * removes the old chips.
     */
    private void inflateTags() {
        tagContainer.removeAllViews();

        // A null tag list hides the area entirely, while an empty list shows only the "add tags"
        // chip.
        if (detailMember.getCustomTags() == null) {
            tagContainer.setVisibility(View.GONE);
        } else {
            if (detailMember.getCustomTags().isEmpty()) // ADD TAGS LBL
            {
                addEmptyChip();
            } else {
                tagContainer.setVisibility(View.VISIBLE);
                for (Integer tagId : detailMember.getCustomTags()) {
                    // Finds the catalogue entry for the member's tag id; ids that are not in
                    // customTags get no chip.
                    TagItem tagItem = this.customTags.getTags().stream().filter(tag -> tagId == tag.getTagId()).findAny().orElse(null);
                    if (tagItem != null) {
                        ChipCustom chipCustom = new ChipCustom(requireContext());

                        // Looks up the colour by the tag's colour id and falls back to "#dadada"
                        // when none matches.
                        ColorTag colorTag = this.customTags.getColors().stream().filter(color -> tagItem.getColorId() == color.getColorId()).findAny().orElse(null);
                        if (colorTag != null) {
                            chipCustom.setTextAndColor(colorTag.getColor(), tagItem.getTitle());
                        } else {
                            chipCustom.setTextAndColor("#dadada", tagItem.getTitle());
                        }
                        tagContainer.addView(chipCustom);

                        // Margins are set after addView because the container supplies the chip's
                        // layout params, and the cast expects them to be MarginLayoutParams. Chips
                        // get 5 dp on each side and 2 dp above and below.
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) chipCustom.getLayoutParams();
                        marginParams.rightMargin = Lib.convertDpToPixel(activity, 5);
                        marginParams.leftMargin = Lib.convertDpToPixel(activity, 5);
                        marginParams.topMargin = Lib.convertDpToPixel(activity, 2);
                        marginParams.bottomMargin = Lib.convertDpToPixel(activity, 2);
                    }
                }
            }
        }

        // If the member had tags but none matched customTags, no chip was added, so the "add tags"
        // chip is shown. After the empty-list branch the count is already 1, so this is skipped.
        if (detailMember.getCustomTags() != null && tagContainer.getChildCount() == 0) {
            addEmptyChip();
        }
    }

    /**
     * Shows the container and adds a grey placeholder chip with the localized "add tags" label and
     * the same margins as the tag chips.
     */
    private void addEmptyChip() {
        tagContainer.setVisibility(View.VISIBLE);
        // ADD TAGS LBL
        ChipCustom chipCustom = new ChipCustom(requireContext());
        chipCustom.setTextAndColor("#dadada", LocStringUtil.getString(requireContext(), R.string.ADD_TAGS_LBL));
        tagContainer.addView(chipCustom);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) chipCustom.getLayoutParams();
        marginParams.rightMargin = Lib.convertDpToPixel(activity, 5);
        marginParams.leftMargin = Lib.convertDpToPixel(activity, 5);
        marginParams.topMargin = Lib.convertDpToPixel(activity, 2);
        marginParams.bottomMargin = Lib.convertDpToPixel(activity, 2);
    }

    /**
     * Must be called before the fragment is used: onBackPressed, editMember and modifyMember call
     * the listener without a null check.
     */
    public void setListener(MemberDetailsFragmentListener listener) {
        this.listener = listener;
    }

    private void handleDarkMode() {
        setDarkModeColors();
    }

    /**
     * Any exception while redrawing the bell or the state badge is printed and swallowed, so a
     * failure here does not stop initViews or a configuration change.
     */
    private void setDarkModeColors() {
        try {
            setFollowUpInfo();
            setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the member to the listener for editing.
     */
    private void editMember() {
        this.listener.onMemberEdit(this.detailMember);
    }

    /**
     * Opens the media grid for sharing with this member. Its listener shows progress and reloads
     * the member list, and onGetMembers then picks this member out and refetches its history.
     */
    private void viewMemberShare(MemberItem memberItem) {
        MediaGridFragment mediaGridFragment = MediaGridFragment.newInstance("1", null, LocStringUtil.getString(this.activity, R.string.SHARE_LBL_TAG), LocStringUtil.getString(this.activity, R.string.NEW_MEMBER_LBL_TAG), memberItem, true);
        mediaGridFragment.setListener(() -> {
            Lib.ShowProgress(this.activity);
            getMembersMessage();
        });
        FragmentUtil.add(this.activity, mediaGridFragment, true);
    }

    /**
     * showProgress is passed to the helper; the refetches after an add, a delete or a member
     * reload pass false. A response goes to showMemberHistory and any failure to
     * onFailureResponse.
     */
    private void getMemberHistory(int memberId, boolean showProgress) {
        RequestObject requestObject = new RequestObject(MemberHistoryMessage.create(memberId), 57);
        serviceApiHelperGetHistory = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperGetHistory.enqueue(requestObject, showProgress, new ServiceApiHelper.CallBack<MemberHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberHistoriesResponse response) {
                showMemberHistory(response);
            }

            @Override
            public void onMsgFailure(String error) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * The server's reply is handled by showNewMemberHistory as a DELETE with no time.
     */
    private void deleteMemberHistory(int memberHistoryId, int memberId) {
        RequestObject requestObject = new RequestObject(MemberHistoryDeleteMessage.create(memberHistoryId, memberId), 88);
        serviceApiHelperDeleteMemberHistory = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperDeleteMemberHistory.enqueue(requestObject, true, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberUpdatedHistoriesResponse response) {
                showNewMemberHistory(response, null, ActionContratulation.DELETE);
            }

            @Override
            public void onMsgFailure(String error) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Progress is shown here, and the helper is told not to show its own. Either addHistoryItem or
     * customHistory is passed, with the other null. The progress is removed by showMemberHistory
     * after the refetch or by onFailureResponse.
     */
    private void addMemberHistory(HistoryItemAdd addHistoryItem, String customHistory, Calendar dateTime, int memberId) {
        Lib.ShowProgress(this.activity);

        RequestObject requestObject = new RequestObject(MemberHistoryAddMessage.create(addHistoryItem, customHistory, dateTime, memberId), 87);
        serviceApiHelperAddMemberHistory = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperAddMemberHistory.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberUpdatedHistoriesResponse response) {
                // The chosen time is passed on as "yyyy-MM-dd HH:mm" in UTC, and Locale.US keeps
                // the digits ASCII. For example, 14:05 in a UTC+2 zone becomes 12:05.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("time", new JsonPrimitive(dateFormat.format(dateTime.getTime())));
                showNewMemberHistory(response, jsonObject, ActionContratulation.ADD);
            }

            @Override
            public void onMsgFailure(String error) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Before saving, the member's tag list is filtered. For example, member tags [3, 7] with a
     * catalogue holding only 3 are saved as [3]. A null or empty list is left as it is, and the
     * break keeps a duplicate catalogue id from adding a tag twice.
     */
    private void modifyMember(MemberItem memberItem) {
        // Keep only the tags that still exist in the custom tag list
        if ( memberItem.getCustomTags() != null && !memberItem.getCustomTags().isEmpty()) {
            ArrayList<Integer> tagsToSave = new ArrayList<>();

            for(Integer itemTagId: memberItem.getCustomTags() ) {
                for(TagItem tagItem: customTags.getTags()) {
                    if (itemTagId.equals( tagItem.getTagId())) {
                        tagsToSave.add(itemTagId);
                        break;
                    }
                }
            }

            memberItem.setCustomTags(tagsToSave);
        }

        this.listener.onMemberUpdate(this.detailMember);
    }

    /**
     * tagItem is null when no tag is preselected, or it is the tag onTagAdded just created.
     */
    @Override
    public void openEditTag(TagItem tagItem) {
        EditProspectTTagFragmentDialog dialogEditTag = EditProspectTTagFragmentDialog.newInstance(this.detailMember, this.customTags, tagItem);
        dialogEditTag.setListener(this);
        dialogEditTag.show(this.activity.getSupportFragmentManager(), EditProspectTTagFragmentDialog.class.getSimpleName());
    }

    /**
     * Called by the tag editor with the member whose tags changed; the member goes through
     * modifyMember's filter.
     */
    @Override
    public void addTagMember(MemberItem memberItem) {
        this.modifyMember(memberItem);
    }

    /**
     * Opens the add-tag screen on top, with this fragment as its listener.
     */
    @Override
    public void openAddTag() {
        AddTagFragment addTag = AddTagFragment.newInstance(this.detailMember, this.customTags);
        addTag.setListener(this);
        FragmentUtil.add(this.activity, addTag, true);
    }

    /**
     * Takes the new catalogue and tells the listener. FragmentUtil.remove then runs, and the tag
     * editor reopens with the new tag preselected.
     */
    @Override
    public void onTagAdded(CustomTags _customTags, TagItem tagItem) {
        this.customTags = _customTags;
        this.listener.onCustomTagsUpdated(this.customTags);
        FragmentUtil.remove(this.activity);
        openEditTag(tagItem);
   }

    /**
     * Replaces both the catalogue and the member, redraws the chips and reports the member to the
     * listener.
     */
    @Override
    public void onTagDeleted( MemberItem _detailMember, CustomTags _customTags) {
        this.customTags = _customTags;
        this.listener.onCustomTagsUpdated(this.customTags);

        this.detailMember = _detailMember;

        inflateTags();
        this.onModifiedMember();
    }

    /**
     * A response with a "Text" field is shown in an OK dialog; one without it is ignored. Failures
     * show onError's dialog, which then goes back.
     */
    private void askForUserDetails(int memberId) {

        RequestObject requestObject = new RequestObject(MemberAskForInfo.create(memberId), 98);
        serviceApiHelperAskForUserDetails = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperAskForUserDetails.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                String responseText = null;

                try {
                    if (response.has("Text")) {
                        responseText = response.getString("Text");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (responseText != null) {
                    Lib.ShowAlertDialog(activity, null, responseText, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
                }
            }

            @Override
            public void onMsgFailure(String error) {
                onError();
            }

            @Override
            public void onHttpFailure() {
                onError();
            }
        });
    }

    /**
     * Both message arguments are null. onGetMembers keeps only the entry whose id equals this
     * member's.
     */
    private void getMembersMessage() {
        RequestObject requestObject = new RequestObject(MembersMessage.create(null, null), 9);
        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperGetMembersList.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MembersResponse>() {
            @Override
            public void onMsgReceive(MembersResponse response) {
                onGetMembers(response);
            }

            @Override
            public void onMsgFailure(String error) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Builds the header view with the date row and the custom text field, then a bottom sheet that
     * lists the texts of addHistories.
     */
    private void showAddHistoryDialog() {
        LinearLayout memberHistoryAddHeaderV = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.row_header_add_history, null);

        // Each opening starts from the current time, so a date picked during an earlier opening is
        // not kept.
        addHistoriesDate = Calendar.getInstance();
        // English shows the month first and other languages the day first. The formatted text is
        // lowercased, so the AM/PM marker reads in lower case.
        if (Lib.isLanguageEN()) {
            memberHistoryAddHeaderDF = new SimpleDateFormat("MM/dd h:mm a", Lib.getLocale());
        } else {
            memberHistoryAddHeaderDF = new SimpleDateFormat("dd/MM h:mm a", Lib.getLocale());
        }
        ((TextView) memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV)).setText(memberHistoryAddHeaderDF.format(addHistoriesDate.getTime()).toLowerCase());

        final EditText customHistory = memberHistoryAddHeaderV.findViewById(R.id.tv_custom_history);
        customHistory.setHint(LocStringUtil.getString(this.activity, R.string.CUSTOM_HISTORY_LBL));

        memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderEditDateTimeB).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                Lib.showDateTimePickerPastAndPresent(activity, addHistoriesDate, new Lib.SelectedDateListener() {
                    @Override
                    public void onSelectedDate(Calendar date) {
                        try {
                            addHistoriesDate = date;
                            ((TextView) memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV)).setText(memberHistoryAddHeaderDF.format(addHistoriesDate.getTime()).toLowerCase());
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError();
                        }
                    }

                    @Override
                    public void onNothingSelected() {
                    }
                });
            }
        });

        // The labels are built in addHistories order, so a clicked position maps back to the same
        // item.
        ArrayList<String> addHistoriesTrad = new ArrayList<>();
        for (HistoryItemAdd item : addHistories) {
            addHistoriesTrad.add(item.text);
        }
        CustomBottomSheetAddHistory customBottomSheetAddHistory = new CustomBottomSheetAddHistory(this.activity,
                memberHistoryAddHeaderV,
                LocStringUtil.getString(this.activity, R.string.ADD_HISTORY_LBL),
                addHistoriesTrad,
                null,
                null,
                false,
                true,
                false,
                -1,
                new CustomBottomSheetAddHistory.OnCustomBottomSheetListDialogFragmentListener() {
                    @Override
                    public void onItemClicked(int position) {
                        // Reads addHistoriesDate at tap time, so a date changed in the header
                        // beforehand is used.
                        addMemberHistory(addHistories.get(position), null, addHistoriesDate, detailMember.getMemberId());
                    }

                    @Override
                    public void onSaveClicked() {
                        // An empty custom text saves nothing.
                        if (!customHistory.getText().toString().isEmpty()) {
                            addMemberHistory(null, customHistory.getText().toString(), addHistoriesDate, detailMember.getMemberId());
                        }
                    }
                });
        customBottomSheetAddHistory.show();
    }

    /**
     * Joins the entries with a blank line between them, appends a clickable delete label to each
     * editable entry, then linkifies the result. initBranding runs first and redraws the whole
     * screen.
     */
    private void showMemberHistory(MemberHistoriesResponse response) {
        initBranding();
        try {
            boolean memberHistoryDynamic = false;
            StringBuilder historyString = new StringBuilder();

            // Replaces historyItems, which the delete spans search when tapped.
            historyItems = response.getMemberHistories();
            for (int i = 0; i < historyItems.size(); i++) {
                HistoryItem historyItem = historyItems.get(i);
                String tmpString = historyItem.getMessage();
                int tmpStringIndex = -1;

                // Editable entries get a clickable delete label; remember where it starts
                if (historyItem.getIsEditable() == 1) {
                    memberHistoryDynamic = true;
                    // This is the offset where the label will start: the current length, plus the
                    // message, plus the space. With a six-character label, a first editable
                    // message "Call" gives 0+4+1 = 5 and the text "Call Delete\n\n" of 13
                    // characters. A second editable message "Met" then gives 13+3+1 = 17.
                    tmpStringIndex = (historyString.length() + tmpString.length()) + 1;
                    tmpString = tmpString + " " + LocStringUtil.getString(this.activity, R.string.DELETE_LBL_TAG);
                }
                // No separator follows the last entry.
                if (i != historyItems.size() - 1) {
                    tmpString = tmpString + "\n\n";
                }
                historyString.append(tmpString);
                historyItem.stringIndex = tmpStringIndex;
            }
            // Spans are built only when some entry is editable. Otherwise plain text is set, and
            // no link movement method is set in that branch.
            if (memberHistoryDynamic) {
                Spannable spannableString = Spannable.Factory.getInstance().newSpannable(historyString.toString());
                for (final HistoryItem item : historyItems) {
                    if (item.stringIndex != -1) {
                        ClickableSpan spannableClickable = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                TextView tv = (TextView) view;
                                Spanned s = (Spanned) tv.getText();
                                // The span finds its entry by comparing its start offset with
                                // stringIndex, so the offsets set above must stay in step with the
                                // text.
                                int stringPos = s.getSpanStart(this);
                                for (HistoryItem item : historyItems) {
                                    if (item.stringIndex == stringPos) {
                                        historyItemToDelete = item;
                                        Lib.ShowAlertDialog(activity, null,
                                                LocStringUtil.getString(activity, R.string.MEMBER_HISTORY_DELETE_CONFIRM_LBL),
                                                LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                                                LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                                                new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // Deletes the entry picked by the tap. Each button's
                                                        // view carries the dialog as its tag, which is how
                                                        // both buttons cancel it.
                                                        deleteMemberHistory(historyItemToDelete.memberHistoryId, detailMember.getMemberId());
                                                        historyItemToDelete = null;
                                                        ((Dialog) view.getTag()).cancel();
                                                    }
                                                },
                                                new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        historyItemToDelete = null;
                                                        ((Dialog) view.getTag()).cancel();
                                                    }
                                                }
                                        );
                                        break;
                                    }
                                }
                            }
                        };
                        // The span covers exactly the label: it starts at stringIndex and runs for
                        // the label's length.
                        spannableString.setSpan(spannableClickable, item.stringIndex, item.stringIndex + LocStringUtil.getString(this.activity, R.string.DELETE_LBL_TAG).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                tvHistory.setText(spannableString);
                tvHistory.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                tvHistory.setText(historyString.toString());
            }
            // Linkify.ALL turns web addresses, e-mail addresses, phone numbers and map addresses
            // in the history into links.
            Linkify.addLinks(tvHistory, Linkify.ALL);
            // Removes the progress opened by Lib.ShowProgress in addMemberHistory or in the share
            // listener.
            Lib.RemoveProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The member's "last history" fields are updated only when the response is for this member and
     * carries a date, a status and a text. The history list is then refetched without a progress
     * dialog. time is read only for ADD; DELETE passes null.
     */
    private void showNewMemberHistory(MemberUpdatedHistoriesResponse response, JsonObject time, ActionContratulation currentActionContratulation) {

        // Any exception, for example from a response without a member history, is printed and
        // ignored.
        try {
            MemberHistory memberHistory = response.getMemberHistory();
            // Changes apply only when the id is non-zero and equals this member's, and the date,
            // status and text are all present. Otherwise neither the member's fields nor the
            // history list are refreshed.
            if (memberHistory.getMemberId() != 0 && this.detailMember.getMemberId() == memberHistory.getMemberId() && ((memberHistory.getMemberHistoryDate() != null && memberHistory.getMemberHistoryStatus() != null) && memberHistory.getMemberHistoryText() != null)) {
                String memberHistoryDateStr = memberHistory.getMemberHistoryDate();
                // The date "0000-00-00 00:00" is treated as no date: the date is cleared and its
                // text set to empty.
                if (!memberHistoryDateStr.equals("0000-00-00 00:00")) {
                    this.detailMember.setMemberHistoryDateTime(Lib.ApiStringToDate(memberHistoryDateStr));
                    this.detailMember.setMemberHistoryDateText(Lib.DateTimeStringToLocalPrintable3(memberHistoryDateStr) + " " + Lib.DateTimeStringToLocalTime(memberHistoryDateStr));
                } else {
                    this.detailMember.setMemberHistoryDateTime(null);
                    this.detailMember.setMemberHistoryDateText("");
                }

                this.detailMember.setMemberHistoryStatusText(memberHistory.getMemberHistoryStatus());
                this.detailMember.setMemberHistoryText(memberHistory.getMemberHistoryText());
                onModifiedMember();
                getMemberHistory(this.detailMember.getMemberId(), false);
            }

            // For ADD the date fields are overwritten with the time the user chose, in the UTC
            // string built in addMemberHistory's callback, and the congratulation check runs.
            // DELETE stops before this.
            if (currentActionContratulation == ActionContratulation.ADD) {

                String date = time.get("time").getAsString();

                this.detailMember.setMemberHistoryDateTime(Lib.ApiStringToDate(date));
                this.detailMember.setMemberHistoryDateText(Lib.DateTimeStringToLocalPrintable3(date) + " " + Lib.DateTimeStringToLocalTime(date));
                this.detailMember.setMemberHistoryText(response.getMemberHistory().getMemberHistoryText());

                showFirstAddHistoryCongratulations(this.detailMember);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the picked time only if it is not earlier than now. It is then stored on the member
     * with its printable text, saved through modifyMember, and the bell is redrawn.
     */
    private void showDateTimeSliderDialog(Calendar dateTime) {
        Lib.showDateTimePicker(this.activity, dateTime, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    // A time in the past shows an alert and changes nothing.
                    if (date.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        String dateStr = Lib.DateTimeCalendarToLocalPrintable3(date) + " " + Lib.DateTimeCalendarToLocalTime2(date);
                        // detailMember is null if the view was destroyed while the picker was
                        // open.
                        if (detailMember != null) {
                            detailMember.setReminderScheduleDateTime(date);
                            detailMember.setReminderScheduleDateTimeStr(dateStr);
                            modifyMember(detailMember);
                            setFollowUpInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    /**
     * Paints the large oval and the small bordered oval in the brand colour. The photo load then
     * decides which of them is shown and what icon they carry.
     */
    private void setStateButton(ProspectState prospectState) {
        try {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Branding.clientColor);
            drawable.setShape(GradientDrawable.OVAL);
            backgroundState.setBackground(drawable);

            drawable = new GradientDrawable();
            drawable.setColor(Branding.clientColor);
            drawable.setShape(GradientDrawable.OVAL);
            // The small oval gets a 1 dp white border.
            drawable.setStroke(Lib.convertDpToPixel(requireContext(), 1), Color.WHITE);
            backgroundStateMin.setBackground(drawable);

            // Stays hidden until the photo result makes it visible.
            backgroundStateMin.setVisibility(View.GONE);

            loadContactPhotoAsync(prospectState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides both state backgrounds and shows a spinner, then loads the contact photo on a new
     * thread. The Handler is created on the calling thread, which is the main thread in every
     * caller, so the view updates are posted back to it.
     */
    private void loadContactPhotoAsync(ProspectState prospectState) {

        Handler handler = new Handler();

        // The spinner shows, and both ovals are hidden, until the posted result restores them.
        View progressContainer = this.parentView.findViewById(R.id.progress_container);
        progressContainer.setVisibility(View.VISIBLE);

        backgroundState.setVisibility(View.GONE);
        backgroundStateMin.setVisibility(View.GONE);
        // Read here, on the main thread, so the worker needs neither the view nor the attached
        // fragment, which may both be gone by the time it runs.
        ProgressBar progressBar = parentView.findViewById(R.id.progressBar);
        // requireContext throws when the fragment is detached, so callers must run while it is
        // attached.
        Context context = requireContext();
        // Unboxed here on the main thread; it would throw once onDestroyView has set idLocal to
        // null.
        int contactId = idLocal;
        // Load the contact photo off the main thread, then update the views on it
        Thread photoThread = new Thread(() -> {
            int color = Branding.clientColor;
            // The spinner colour falls back to white when the brand colour equals ltGray6 or is
            // Color.TRANSPARENT.
            if (color == ContextCompat.getColor(context, R.color.ltGray6) || color == Color.TRANSPARENT)
                color = Color.WHITE;
            // The tint step is skipped if the layout has no progressBar.
            if (progressBar != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // A one-element array, so the posted lambda can replace the bitmap with its rounded
            // copy; captured locals must be effectively final.
            final Bitmap[] photo = new Bitmap[]{getContactPhoto(context, contactId)};
            handler.post(() -> {
                // Returns before any view is touched once the view has been destroyed.
                if (viewDestroyed) {
                    return;
                }

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Branding.clientColor);
                drawable.setShape(GradientDrawable.OVAL);
                // Reached only after the viewDestroyed check, so the fragment is still attached
                // for requireContext.
                drawable.setStroke(Lib.convertDpToPixel(requireContext(), 1), Color.WHITE);

                // With a photo, the rounded photo fills ivState untinted, and the small oval
                // appears holding the state icon tinted white. That icon loads from a URL through
                // Lib.loadImage or from a drawable through Picasso.
                if (photo[0] != null) {
                    photo[0] = Lib.getRoundedCornerBitmap(photo[0]);
                    ivState.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ivState.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ivState.setImageBitmap(photo[0]);
                    ImageViewCompat.setImageTintList(ivState, null);

                    backgroundStateMin.setVisibility(View.VISIBLE);

                    if (prospectState.getImage() != null && !prospectState.getImage().isEmpty()) {
                        Lib.loadImage(ivAddPhotoState, prospectState.getImage());
                        ImageViewCompat.setImageTintList(ivAddPhotoState, ColorStateList.valueOf(Color.WHITE));
                    } else {
                        Picasso.get().load(prospectState.getImageDrawable()).into(ivAddPhotoState);
                        ImageViewCompat.setImageTintList(ivAddPhotoState, ColorStateList.valueOf(Color.WHITE));
                    }
                } else {
                    // Without a photo, the state icon goes into ivState at 47 dp, tinted white,
                    // and the small oval's colour is set to ltGray13.
                    if (prospectState.getImage() != null && !prospectState.getImage().isEmpty()) {
                        ivState.getLayoutParams().width = Lib.convertDpToPixel(activity, 47);
                        ivState.getLayoutParams().height = Lib.convertDpToPixel(activity, 47);
                        ivState.setAdjustViewBounds(true);
                        Lib.loadImage(ivState, prospectState.getImage());
                        ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));

                        drawable.setColor(ContextCompat.getColor(requireContext(), R.color.ltGray13));
                        backgroundStateMin.setBackground(drawable);
                    } else if (prospectState.getImageDrawable() != -1) {
                        ivState.getLayoutParams().width = Lib.convertDpToPixel(activity, 47);
                        ivState.getLayoutParams().height = Lib.convertDpToPixel(activity, 47);
                        ivState.setAdjustViewBounds(true);
                        Picasso.get().load(prospectState.getImageDrawable()).into(ivState);
                        ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));

                        drawable.setColor(ContextCompat.getColor(requireContext(), R.color.ltGray13));
                        backgroundStateMin.setBackground(drawable);
                    }
                }
                // On both paths the spinner is hidden and the large oval shown again.
                progressContainer.setVisibility(View.GONE);
                backgroundState.setVisibility(View.VISIBLE);
            });
        });
        photoThread.start();
    }

    /**
     * Returns null when the contact has no photo URI or the bitmap cannot be read. It is called
     * from the background thread in loadContactPhotoAsync.
     */
    public Bitmap getContactPhoto(Context context, int contactId) {
        // An exception while reading the bitmap is printed and null returned, so the badge falls
        // back to the state icon.
        Uri photoUri = ContactHelper.getPhotoUri(context, contactId);
        if (photoUri != null) {
            try {
                return MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A non-empty reminder text gives the active bell in the brand colour; a null or empty text
     * gives the plain bell.
     */
    private void setFollowUpInfo() {
        if (detailMember.getReminderScheduleDateTimeStr() != null && !detailMember.getReminderScheduleDateTimeStr().equals("")) {
            ivBell.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_bell_active));
            ivBell.setUseClientColor(true);
        } else {
            ivBell.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bell));
            ivBell.setUseClientColor(false);
        }

        onReady();
    }

    /**
     * Uses only the first member with this id: it replaces detailMember, is reported to the
     * listener, and its history is refetched without progress. With no match nothing changes.
     */
    private void onGetMembers(MembersResponse response) {
        for (MemberItem memberItem : response.getMembers()) {
            if (memberItem.getMemberId() == this.detailMember.getMemberId()) {
                this.detailMember = memberItem;
                onModifiedMember();
                getMemberHistory(this.detailMember.getMemberId(), false);
                return;
            }
        }
    }

    /**
     * A reminder change for another member, or arriving while no member is held, is forwarded to
     * the listener. For this member it is stored, and the screen redraws through onMemberChanged.
     */
    public void onMemberChangedReminder(int memberId, Calendar reminderScheduleDateTime) {
        if (this.detailMember == null || this.detailMember.getMemberId() != memberId) {
            if (this.listener != null) {
                this.listener.onMemberUpdatedReminder(memberId, reminderScheduleDateTime);
            }
        } else {
            this.detailMember.setReminderScheduleDateTime(reminderScheduleDateTime);
            onMemberChanged(this.detailMember, null);
        }
    }

    /**
     * Replaces the member, reparses the contact id, redraws the views, shows a non-empty message,
     * and reports the member to the listener.
     */
    private void onMemberChanged(MemberItem memberItem, String message) {
        this.detailMember = memberItem;
        // Must come before setDataToViews, which may start a photo load that reads idLocal.
        idLocal = Integer.parseInt(this.detailMember.getAddressBookIdAndroid());

        setDataToViews();

        if (message != null && !message.isEmpty()) {
            Lib.ShowSimpleAlertDialog(this.activity, message);
        }

        onModifiedMember();
    }

    /**
     * Skips silently when no listener is set.
     */
    private void onModifiedMember() {

        if (this.listener != null) {
            this.listener.onMemberUpdate(this.detailMember);
        }
    }

    /**
     * Both the OK button and dismissing the dialog call backBtnCB, so any error here also leaves
     * the screen.
     */
    private void onError() {
        Lib.ShowAlertDialog(this.activity,
                null,
                LocStringUtil.getString(this.activity, R.string.ERROR_MSG),
                LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        ((Dialog) view.getTag()).cancel();
                        backBtnCB();
                    }
                },
                dialog -> backBtnCB());
    }

    /**
     * When the activity is visible, it calls onReady, removes the progress and shows the generic
     * error. Otherwise it sets the inherited pendingPop instead. Exceptions are printed.
     */
    private void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady();
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(this.activity, null, false);
            } else {
                this.pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear search that returns the name on a match and the abbreviation otherwise. If "FR"
     * maps to "France", "FR" becomes "France", and an unknown abbreviation comes back unchanged. A
     * null abbreviation throws inside the try and null is returned.
     */
    private String getCountryFromAbbr(String countryAbbr) {
        try {
            if (countries != null) {
                for (Map.Entry<StringSerializable, StringSerializable> entry : countries.entrySet()) {
                    StringSerializable key = entry.getKey();
                    StringSerializable value = entry.getValue();

                    if (countryAbbr.equals(key.toString())) {
                        countryAbbr = value.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryAbbr;
    }

    /**
     * Returns the name of the first language whose "abbr" equals languageAbbr, or languageAbbr
     * itself when none does or languages is null.
     */
    private String getLanguageFromAbbr(String languageAbbr) {
        String languageName = languageAbbr;

        try {
            if (this.languages == null) {
                return languageAbbr;
            }

            for (HashMap<StringSerializable, StringSerializable> language : languages) {

                final Set<StringSerializable> abbrIdentifiers = language.keySet();

                for (StringSerializable abbrIdentifier : abbrIdentifiers) {
                    // Keys are matched through their str field rather than by a map lookup.
                    if (abbrIdentifier.str.equals("abbr")) {
                        StringSerializable abbrValue = language.get(abbrIdentifier);
                        if (abbrValue != null && abbrValue.str.equals(languageAbbr)) {

                            final Set<StringSerializable> nameIdentifiers = language.keySet();
                            for (StringSerializable nameIdentifier : nameIdentifiers) {
                                if (nameIdentifier.str.equals("name")) {
                                    StringSerializable nameValue = language.get(nameIdentifier);
                                    if (nameValue != null) {
                                        languageName = nameValue.str;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Returns at the first map whose name differs from the abbreviation. For example,
                // "de" named "German" returns "German". A name equal to the abbreviation keeps the
                // scan going with the same result.
                if (!languageName.equals(languageAbbr)) {
                    return languageName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languageName;
    }

    /**
     * Builds labels and icons from the available states and preselects the member's current state,
     * or index 0 when none matches. On a selection it saves the member and redraws the badge only
     * when the state changed.
     */
    private void showChangeProspectStateDialog(MemberItem memberItem) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();
        List<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
        int position = 0;

        for (int i = 0; i < prospectStates.size(); i++) {
            ProspectState state = prospectStates.get(i);
            labels.add(state.getLabel());

            // A state with an image URL uses that URL. Otherwise it uses its drawable resource
            // unless that is -1, and a state with neither adds no icon.
            if (state.getImage() != null) {
                icons.add(new SelectableListAdapter.ListItemIcons(state.getImage()));
            } else if (state.getImageDrawable() != -1) {
                icons.add(new SelectableListAdapter.ListItemIcons(state.getImageDrawable(), false));
            }

            if (memberItem.getState() == state.getValue()) {
                position = i;
            }
        }

        ChangeStatusProspectDialog changeStatusProspectDialog = new ChangeStatusProspectDialog();
        changeStatusProspectDialog.setListener(selectedIndex -> {
            ProspectState state = prospectStates.get(selectedIndex);
            // Choosing the current state again does nothing.
            if (memberItem.getState() != state.getValue()) {
                memberItem.setState(state.getValue());
                modifyMember(memberItem);
                setStateButton(state);
            }
        });
        changeStatusProspectDialog.setProspectStates(labels, icons, position);
        changeStatusProspectDialog.show(getChildFragmentManager(), ChangeStatusProspectDialog.class.getSimpleName());
    }

    /**
     * When Globals.getFirstAddHistoryProspect returns false, detailMember is set to memberItem and
     * the congratulations screen is added. When it returns true, nothing happens.
     */
    private void showFirstAddHistoryCongratulations(MemberItem memberItem) {
        boolean isFirstAddHistoryProspect = Globals.getFirstAddHistoryProspect(this.activity);

        if (!isFirstAddHistoryProspect) {
            detailMember = memberItem;
            CongratulationsAddHistoryFragment congratulationsAddHistoryFragment = CongratulationsAddHistoryFragment.newInstance(memberItem);
            FragmentUtil.add(this.activity, congratulationsAddHistoryFragment, true);
        }
    }

    /**
     * Reapplies the toolbar and share colours, redraws the bell and badge, and refills the views.
     * It runs after each history load and each branding update, so the photo load restarts each
     * time.
     */
    private void initBranding() {
        parentView.findViewById(R.id.fl_navigation_toolbar).setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(ivShare, ColorStateList.valueOf(Branding.clientColor));
        setDarkModeColors();
        setDataToViews();
    }

    /**
     * Does nothing without an activity. If READ_CONTACTS is missing, Dexter asks for it and the
     * badge is drawn only when it is granted; if it is already granted, the badge is drawn
     * directly.
     */
    private void checkContactPermission() {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                Dexter.withContext(activity)
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {

                                    setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues to the system prompt without showing a rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            } else {
                setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
                setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
            }
        }
    }

    /**
     * With more than one phone, a chooser opens. With exactly one, that number is dialled, and
     * with none or a null list it falls back to getTelephone().
     */
    private void showCallOrDialog() {
        if (detailMember.getTelephones() != null && detailMember.getTelephones().size() > 1) {
            ContacBulkDialog dialogSelectEmailOrPhone = new ContacBulkDialog(activity, null, false);
            dialogSelectEmailOrPhone.showSelectEmailOrPhoneDialog(detailMember.getTelephones(), phone -> {
                Lib.callPhoneIntent(activity, phone.getValue());
            });
        } else if (detailMember.getTelephones() != null && !detailMember.getTelephones().isEmpty()) {
            Lib.callPhoneIntent(activity, detailMember.getTelephones().get(0).getValue());
        } else {
            Lib.callPhoneIntent(activity, detailMember.getTelephone());
        }
    }

    /**
     * Uses the same phone selection as calling, but opens a text message.
     */
    private void showTxtOrDialog() {
        if (detailMember.getTelephones() != null && detailMember.getTelephones().size() > 1) {
            ContacBulkDialog dialogSelectEmailOrPhone = new ContacBulkDialog(activity, null, false);
            dialogSelectEmailOrPhone.showSelectEmailOrPhoneDialog(detailMember.getTelephones(), phone -> {
                Lib.sendTextIntent(activity, phone.getValue());
            });
        } else if (detailMember.getTelephones() != null && !detailMember.getTelephones().isEmpty()) {
            Lib.sendTextIntent(activity, detailMember.getTelephones().get(0).getValue());
        } else {
            Lib.sendTextIntent(activity, detailMember.getTelephone());
        }
    }

    /**
     * Uses the same selection over the e-mail list, falling back to getEmail().
     */
    private void showEmailOrDialog() {
        if (detailMember.getEmails() != null && detailMember.getEmails().size() > 1) {
            ContacBulkDialog dialogSelectEmailOrPhone = new ContacBulkDialog(activity, null, false);
            dialogSelectEmailOrPhone.showSelectEmailOrPhoneDialog(detailMember.getEmails(), email -> {
                Lib.sendEmailIntent(activity, email.getValue());
            });
        } else if (detailMember.getEmails() != null && !detailMember.getEmails().isEmpty()) {
            Lib.sendEmailIntent(activity, detailMember.getEmails().get(0).getValue());
        } else {
            Lib.sendEmailIntent(activity, detailMember.getEmail());
        }
    }

    /**
     * Called with the saved member and the server's response. If the response has "CustomTags",
     * they are parsed into customTags with Gson and passed to the listener. The chips are then
     * redrawn and "Text" is shown; when "Text" is missing, getString throws, the exception is
     * caught and no alert appears.
     */
    public void onMemberUpdated(MemberItem memberItem, JSONObject response) {
        this.detailMember = memberItem;
        try {
            if (response.has("CustomTags")) {
                String json = response.getJSONObject("CustomTags").toString();
                Gson gson = new Gson();
                this.customTags = gson.fromJson(json, CustomTags.class);
                if (listener != null) {
                    listener.onCustomTagsUpdated(customTags);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.inflateTags();

        try {
            Lib.ShowSimpleAlertDialog(activity, response.getString("Text"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ADD triggers the date override and the congratulation check in showNewMemberHistory; DELETE
     * triggers neither.
     */
    private enum ActionContratulation {
        ADD,
        DELETE
    }
}

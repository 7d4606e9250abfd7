/*
 * Drives the screen that edits one prospect: names, phone and email rows, country, language,
 * notes, follow-up reminder, prospect state and the address-book photo. newInstance packs the
 * member and lookup lists into arguments, and onCreateView reads them before initViews builds the
 * views and a working copy, detailMemberToEdit, that every edit lands on while detailMember stays
 * the baseline. Saving validates the form in sendMemberModifyMsg and hands the copy to the
 * listener; onMemberModified completes the round trip and onBack returns the member. Deletion is
 * sent directly through ServiceApiHelper. Photo loading runs on worker threads whose posted
 * results check viewDestroyed before touching views.
 */
package com.pridalor.nm.view.prospects;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.ContactHelper;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.Contact;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;
import com.pridalor.nm.view.commons.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.commons.custom.CustomClientImageView;
import com.pridalor.nm.view.prospects.adapter.ListCustomInputsAdapter;
import com.pridalor.nm.view.prospects.helper.ContacBulkDialog;
import com.pridalor.nm.view.prospects.helper.ProspectStateHelper;
import com.pridalor.nm.view.prospects.listener.ChangeProspectStatusDialogListener;
import com.pridalor.nm.view.prospects.listener.ContactBulkDialogListener;
import com.pridalor.nm.view.prospects.listener.MemberEditFragmentListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for three collaborators: AddPhoneOrEmailDialog reports new rows
 * through addEmail and addPhone, ListCustomInputsAdapter reports add, delete and bound-input
 * events, and the contact bulk dialog reports a picked contact through addContacts and a confirmed
 * pick through confirmSelectContact.
 */
public class MemberEditFragment extends ExtFragment implements AddPhoneOrEmailDialog.AddPhoneOrEmailDialogListener,
        ListCustomInputsAdapter.ListCustomInputsAdapterListener, ContactBulkDialogListener {

    /**
     * Cleared in onCreateView and set in onDestroyView. Background contact loads check it on the
     * main thread before touching views, so their results are dropped once the view is gone, even
     * when another editor has opened since.
     */
    volatile boolean viewDestroyed;
    /**
     * Large circle behind the state icon or contact photo, filled with the client color; hidden
     * while a photo load is in progress and shown again when it finishes.
     */
    private View backgroundState;
    /**
     * Small circular badge that shows either the state icon over gray or, once a photo is found,
     * the state icon over the client color.
     */
    private View backgroundStateMin;
    private View bottomNavToolbar;
    /**
     * Member as received in the arguments. It is the baseline for hasMemberInfoChanged and the
     * value passed back by onBack, and it is replaced by the saved member only in
     * onMemberModified.
     */
    private MemberItem detailMember;
    private EditText etFirstName, etLastName,etCountry,etLanguage, etNotes;
    private TextView followUpTXDate, tvSave;
    private String flagBaseUrl;
    /**
     * Maps country abbreviation to full name, built from countriesArray in initViews. Null when
     * that build throws, which hides the country row and makes showCountryDialog return at once.
     */
    private HashMap<StringSerializable, StringSerializable> countries;
    /**
     * One map per language, each holding exactly the keys "name" and "abbr", built from
     * languagesArray; null when the build throws.
     */
    private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
    private MemberEditFragmentListener listener;
    /**
     * Remembers the last keyboard state seen by the layout listener so the toolbars are switched
     * only on a change, not on every layout pass.
     */
    private boolean keyboardIsOpen;
    /**
     * Ordered list of text inputs used by keyboardToolbarEntryNextCB: first name, then last name,
     * then notes.
     */
    private ArrayList<EditText> fields;
    /**
     * Last of the fields to gain focus; set by the focus listeners registered at the end of
     * initViews.
     */
    private EditText fieldInFocus;
    private FragmentActivity activity;
    private View btnFollowUp;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private ServiceApiHelper serviceApiHelperDeleteMembers;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    /**
     * Working copy built from detailMember with the MemberItem copy constructor; the state dialog,
     * reminder picker and save path all write here, never to detailMember.
     */
    private MemberItem detailMemberToEdit;
    private ArrayList<Countries> countriesArray;
    private ArrayList<Language> languagesArray;
    private RecyclerView rvInputsEmails;
    private RecyclerView rvInputsPhone;
    /**
     * Phone rows shown in rvInputsPhone. Each entry can hold the EditText bound to it through
     * onValueSet, and the save path copies that live text into the entry's value before
     * validating.
     */
    private ArrayList<EmailsAndPhones> listPhone = new ArrayList<>();
    private ArrayList<EmailsAndPhones> listEmail = new ArrayList<>();
    private ImageView ivState, ivAddPhotoEdit, ivAddPhotoState;
    private View backgroundEditPhoto, parentState;
    /**
     * Address-book contact id used to look up the photo. Parsed from the member in initViews,
     * replaced by addContacts, written back on save, and set to null in onDestroyView, which the
     * photo worker checks.
     */
    private Integer idLocal = 0;

    private ListCustomInputsAdapter listCustomInputsAdapterEmail, listCustomInputsAdapterPhone;
    private CustomClientImageView ivBell;


    /**
     * The four argument keys used here must match those read in onCreateView; the member and both
     * lists travel as Parcelables.
     */
    public static MemberEditFragment newInstance(MemberItem memberItemToEdit,
                                                 String flagBaseUrl,
                                                 ArrayList<Language> languagesArray,
                                                 ArrayList<Countries> countriesArray) {

        Bundle args = new Bundle();

        args.putParcelable("MemberItem", memberItemToEdit);

        args.putString("FlagBaseURL", flagBaseUrl);
        args.putParcelableArrayList("Languages", languagesArray);
        args.putParcelableArrayList("Countries", countriesArray);

        MemberEditFragment fragment = new MemberEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parentView is assigned before onReady and initViews, which both read it.
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_member_edit, container, false);

        // Cleared before any worker can start, since setStateButton in initViews launches the
        // photo thread that reads this flag.
        viewDestroyed = false;

        onReady();

        // Without arguments detailMember stays null, and initViews dereferences it outside any try
        // block when parsing the address-book id, so the fragment must be created through
        // newInstance.
        Bundle args = getArguments();

        if (args != null) {
            detailMember = args.getParcelable("MemberItem");
            flagBaseUrl = args.getString("FlagBaseURL");
            languagesArray = args.getParcelableArrayList("Languages");
            countriesArray = args.getParcelableArrayList("Countries");
        }

        // Runs after the arguments are read because initViews copies detailMember and builds the
        // country and language maps from the two lists.
        initViews();

        return parentView;
    }

    @Override
    public void onDestroyView() {

        // Removed here while keyboardLayoutListener is still set, because it is nulled further
        // down.
        if (parentView != null)
            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);

        // Set before the views are released so any contact load posted afterwards returns without
        // touching them.
        viewDestroyed = true;

        // In-flight calls are stopped so their callbacks do not reach a fragment whose views are
        // gone.
        if (serviceApiHelperDeleteMembers != null)
            serviceApiHelperDeleteMembers.stopCall();

        if (serviceApiHelperModifyMembers != null)
            serviceApiHelperModifyMembers.stopCall();

        fields.clear();

        // Entries can outlive the view, because the save path hands these lists to
        // detailMemberToEdit and on to the listener, so each EditText reference is dropped here.
        for (EmailsAndPhones emailsAndPhones : listEmail) {
            emailsAndPhones.setEditable(null);
        }

        for (EmailsAndPhones emailsAndPhones : listPhone) {
            emailsAndPhones.setEditable(null);
        }

        listEmail = null;
        listPhone = null;

        languages = null;
        countries = null;
        languagesArray = null;
        countriesArray = null;
        fields = null;
        flagBaseUrl = null;
        ivState = null;
        backgroundState = null;
        backgroundStateMin = null;
        backgroundEditPhoto = null;
        ivAddPhotoEdit = null;
        parentState = null;

        fieldInFocus = null;

        etFirstName = null;
        etLastName = null;
        etCountry = null;
        etLanguage = null;
        etNotes = null;

        followUpTXDate = null;
        bottomNavToolbar = null;
        detailMember = null;
        detailMemberToEdit = null;
        activity = null;
        listener = null;

        keyboardLayoutListener = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;

        tvSave = null;
        btnFollowUp = null;

        parentView = null;
        rvInputsEmails = null;
        rvInputsPhone = null;
        ivAddPhotoState = null;
        // The photo worker copies idLocal and treats null as no photo, so clearing it here stops a
        // late worker from querying a contact.
        idLocal = null;

        listCustomInputsAdapterEmail = null;
        listCustomInputsAdapterPhone = null;

        ivBell = null;

        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {

        // With unsaved edits the user chooses: yes runs the full save path, which may stop on a
        // validation alert and keep the screen open; no returns detailMember unchanged through
        // onBack.
        if (hasMemberInfoChanged()) {
            Lib.ShowAlertDialog(
                    getActivity(),
                    null,
                    LocStringUtil.getString(getActivity(), R.string.SAVE_CHANGES_MSG),
                    LocStringUtil.getString(getActivity(), R.string.YES_LBL_TAG),
                    LocStringUtil.getString(getActivity(), R.string.NO_LBL_TAG),
                    new OnOneClickListener() {

                        @Override
                        public void onOneClick(View v) {

                            sendMemberModifyMsg();
                            ((Dialog) v.getTag()).cancel();
                        }
                    },
                    new OnOneClickListener() {

                        @Override
                        public void onOneClick(View v) {
                            onBack();
                            ((Dialog) v.getTag()).cancel();
                        }
                    }
            );
        } else
            onBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a FragmentActivity context is kept, and most methods here use activity for dialogs,
        // strings and content queries.
        if (context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The mode is read from the current resources rather than newConfig, and both night-yes
        // and night-no lead to handleDarkMode, so only an undefined mode skips the recolor.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called by AddPhoneOrEmailDialog. The new entry has a name and value but no bound EditText
     * until the adapter binds its row and calls onValueSet. After onDestroyView listEmail is null,
     * and the resulting exception is caught and printed.
     */
    @Override
    public void addEmail(String title, String email) {
        try {
            EmailsAndPhones emailsAndPhones = new EmailsAndPhones();
            emailsAndPhones.setName(title);
            emailsAndPhones.setValue(email);

            // The adapter receives the same list object again so it redraws with the appended row.
            listEmail.add(emailsAndPhones);
            listCustomInputsAdapterEmail.setListEmailOrPhone(listEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addPhone(String title, String phone) {

        try {
            EmailsAndPhones emailsAndPhones = new EmailsAndPhones();
            emailsAndPhones.setName(title);
            emailsAndPhones.setValue(phone);

            listPhone.add(emailsAndPhones);
            listCustomInputsAdapterPhone.setListEmailOrPhone(listPhone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds every view, builds the phone and email rows and adapters, the working copy and the
     * lookup maps, installs the keyboard detector, fills the form from the copy, wires every click
     * handler and finally registers the focus-tracked fields. setStateButton, called from here,
     * starts the photo load.
     */
    private void initViews() {
        String titlePhoneLabel;
        View fl_navigation_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        tvSave = parentView.findViewById(R.id.tv_label);
        View viewBack = parentView.findViewById(R.id.view_back);
        View viewAction = parentView.findViewById(R.id.view_action);
        btnFollowUp = parentView.findViewById(R.id.memberDetailEditContactFollowUpB);
        Button btnDeleteProspect = parentView.findViewById(R.id.memberDetailEditDeleteBtn);
        etFirstName = parentView.findViewById(R.id.memberDetailFirstNameET);
        etLastName = parentView.findViewById(R.id.memberDetailLastNameET);
        ivState = parentView.findViewById(R.id.icon_prospect_state);
        backgroundState = parentView.findViewById(R.id.background_prospect_state);
        backgroundStateMin = parentView.findViewById(R.id.background_prospect_state_min);
        backgroundEditPhoto = parentView.findViewById(R.id.background_prospect_edit);
        parentState = parentView.findViewById(R.id.parent_prospect_state);
        TextView tvNameProspectDetail = parentView.findViewById(R.id.tv_name_proscpect_detail_edit);
        followUpTXDate = parentView.findViewById(R.id.memberDetailEditContactFollowUpTVDate);
        etCountry =  parentView.findViewById(R.id.memberDetailEditLocationCountryET);
        TextView tvTitleSpinnerCountry = parentView.findViewById(R.id.tv_title_spinner_country);
        View clContentCountry = parentView.findViewById(R.id.cl_content_country);
        etLanguage =  parentView.findViewById(R.id.memberDetailEditLocationLanguageET);
        View clContentLanguage = parentView.findViewById(R.id.cl_content_language);
        TextView tvTitleSpinnerLanguage = parentView.findViewById(R.id.tv_title_spinner_language);
        etNotes =  parentView.findViewById(R.id.memberDetailEditNotesET);
        bottomNavToolbar = parentView.findViewById(R.id.rl_search_toolbar);
        TextView tvTitleFirstNameProspectEdit = parentView.findViewById(R.id.title_first_name_prospect_edit);
        TextView tvTitleLastNameProspectEdit = parentView.findViewById(R.id.title_last_name_prospect_edit);
        ivBell = parentView.findViewById(R.id.memberDetailEditFollowUpRemindIV);
        ivAddPhotoState = parentView.findViewById(R.id.iv_add_photo_state);
        ivAddPhotoEdit = parentView.findViewById(R.id.iv_add_photo_edit);
        rvInputsPhone = parentView.findViewById(R.id.rv_inputs_phone);
        rvInputsEmails = parentView.findViewById(R.id.rv_inputs_email);

        try {
            // A member with no phones gets one blank row labeled with the mobile-number string so
            // there is always an input to type into; blank rows are dropped at save unless the
            // member's saved list contains them.
            if (detailMember.getTelephones() == null || detailMember.getTelephones().isEmpty()) {
                titlePhoneLabel = LocStringUtil.getString(activity, R.string.MOBILE_NUMBER_LBL_TAG);
                EmailsAndPhones emailsAndPhones = new EmailsAndPhones(titlePhoneLabel, "");
                // Only this branch replaces the list; the else branch appends to the list created
                // by the field initializer.
                listPhone = new ArrayList<>();
                listPhone.add(emailsAndPhones);
            } else {
                // Each saved phone is rebuilt as a new entry with its id, name, value and
                // sequence, so typing into rows never changes detailMember, which
                // hasMemberInfoChanged compares against.
                for (EmailsAndPhones phone : detailMember.getTelephones()) {
                    listPhone.add(new EmailsAndPhones(phone.getId(), phone.getName(), phone.getValue(), phone.getSequence()));
                }
            }

            listCustomInputsAdapterPhone = new ListCustomInputsAdapter(false, activity, listPhone, this);
            rvInputsPhone.setHasFixedSize(true);
            rvInputsPhone.setLayoutManager(new LinearLayoutManager(activity));
            rvInputsPhone.setAdapter(listCustomInputsAdapterPhone);

            // Same placeholder rule as for phones, using the email-address label.
            if (detailMember.getEmails() == null || detailMember.getEmails().isEmpty()) {
                String titleEmailLabel = LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS);
                EmailsAndPhones emailsAndPhones = new EmailsAndPhones(titleEmailLabel, "");
                listEmail = new ArrayList<>();
                listEmail.add(emailsAndPhones);
        } else {
                for (EmailsAndPhones email : detailMember.getEmails()) {
                    listEmail.add(new EmailsAndPhones(email.getId(), email.getName(), email.getValue(), email.getSequence()));
                }
            }

            listCustomInputsAdapterEmail = new ListCustomInputsAdapter(true, activity, listEmail, this);
            rvInputsEmails.setHasFixedSize(true);
            rvInputsEmails.setLayoutManager(new LinearLayoutManager(activity));
            rvInputsEmails.setAdapter(listCustomInputsAdapterEmail);

        } catch (Exception e) {
            e.printStackTrace();
        }

        tvTitleSpinnerCountry.setText(LocStringUtil.getString(activity, R.string.COUNTRY_LBL_TAG));
        tvTitleSpinnerLanguage.setText(LocStringUtil.getString(activity, R.string.LANGUAGE_LBL_TAG));
        tvTitleFirstNameProspectEdit.setText(LocStringUtil.getString(activity, R.string.FIRST_NAME_LBL_TAG));
        tvTitleLastNameProspectEdit.setText(LocStringUtil.getString(activity, R.string.LAST_NAME_LBL_TAG));
        ((TextView) parentView.findViewById(R.id.memberDetailEditFollowUpEditTV)).setText(LocStringUtil.getString(activity, R.string.REMINDER_SET_LBL));
        ((TextView) parentView.findViewById(R.id.title_notes_prospect_edit)).setText(LocStringUtil.getString(activity, R.string.NOTES_LBL_TAG));
        btnDeleteProspect.setText(LocStringUtil.getString(activity, R.string.DELETE_PROSPECT_LBL));

        // From here on edits go to the copy; detailMember stays as loaded.
        detailMemberToEdit = new MemberItem(detailMember);

        try {
            // Any exception here, for example a null countriesArray, leaves countries null, which
            // hides the country row through showCountry and disables the picker.
            countries = new HashMap<>();

            for (int i = 0; i < countriesArray.size(); i++)
                countries.put(new StringSerializable(countriesArray.get(i).getAbbr()), new StringSerializable(countriesArray.get(i).getName()));

        } catch (Exception e) {
            countries = null;
        }
        try {
            // Each language becomes a two-key map; a failure leaves languages null with the same
            // hiding effect as for countries.
            languages = new ArrayList<>();

            for (int i = 0; i < languagesArray.size(); i++) {
                HashMap<StringSerializable, StringSerializable> languagesH = new HashMap<>();

                languagesH.put(new StringSerializable("name"), new StringSerializable(languagesArray.get(i).getName()));
                languagesH.put(new StringSerializable("abbr"), new StringSerializable(languagesArray.get(i).getAbbr()));
                languages.add(languagesH);
            }

        } catch (Exception e) {
            languages = null;
        }

        // Treats a gap of more than 500 pixels between the root height and the visible frame as an
        // open keyboard. Example: root 2000, visible frame top 0 and bottom 1200 gives 800, so the
        // host toolbar is hidden and rl_search_toolbar is shown. Only transitions act, and the
        // parentView check covers a pass after onDestroyView.
        keyboardLayoutListener = () -> {

            if (parentView != null) {
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = parentView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > 500) {

                    if (!keyboardIsOpen) {
                        shouldHideBottomToolbar(true);
                        bottomNavToolbar.setVisibility(View.VISIBLE);
                        keyboardIsOpen = true;
                    }
                } else {
                    if (keyboardIsOpen) {
                        bottomNavToolbar.setVisibility(View.GONE);
                        shouldHideBottomToolbar(false);
                        keyboardIsOpen = false;
                    }
                }
            }
        };

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // The layout listener is also removed when the view leaves the window, so it stops running
        // even before onDestroyView.
        parentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
        });

        fl_navigation_toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ViewCompat.setBackgroundTintList(btnDeleteProspect, ColorStateList.valueOf(Branding.clientColor));

        // Runs setFollowUpInfo and setStateButton once, which also starts the first photo load.
        setDarkModeColors();

        viewBack.setVisibility(View.VISIBLE);
        tvSave.setText(LocStringUtil.getString(activity, R.string.SAVE_LBL_TAG));

        // The member must carry a numeric address-book id; parseInt throws NumberFormatException
        // on null or non-digits, and nothing here catches it.
        idLocal = Integer.parseInt(detailMember.getAddressBookIdAndroid());

        etFirstName.setText(detailMemberToEdit.getFirstName());
        etLastName.setText(detailMemberToEdit.getLastName());
        tvNameProspectDetail.setText(String.format("%s %s", detailMemberToEdit.getFirstName(), detailMemberToEdit.getLastName()));

        // The state value is mapped to its ProspectState for the icon and label used by
        // setStateButton.
        ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState());
        setStateButton(prospectState);

        setFollowUpInfo();

        // The row appears only with a built country map and a member country; the field shows the
        // full name, or the abbreviation itself when the map has no match.
        if (showCountry()) {
            clContentCountry.setVisibility(View.VISIBLE);

            if (detailMemberToEdit.getCountry() != null)
                etCountry.setText(getCountryFromAbbr(detailMemberToEdit.getCountry()));

            // Choosing a country only changes the text; the abbreviation is looked up from that
            // text at save time.
            etCountry.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    showCountryDialog();
                }
            });

        } else
            clContentCountry.setVisibility(View.GONE);

        // Same rule as for country: map built and member language present; unmatched abbreviations
        // are shown as they are.
        if (showLanguage()){
            clContentLanguage.setVisibility(View.VISIBLE);
            if (detailMemberToEdit.getLanguage() != null && languages != null) {
                etLanguage.setText(getLanguageFromAbbr(detailMemberToEdit.getLanguage()));
            }

            etLanguage.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    showLanguageDialog();
                }
            });
        } else
            clContentLanguage.setVisibility(View.GONE);

        if (detailMemberToEdit.getNotes() != null)
            etNotes.setText(detailMemberToEdit.getNotes());

        viewBack.setOnClickListener((View v) -> onBackPressed());

        viewAction.setOnClickListener((View v) -> sendMemberModifyMsg());

        // The copy's state changes only when the picked value differs, and the icon is redrawn,
        // which restarts the photo load for the new state.
        parentState.setOnClickListener(v -> showChangeProspectStateDialog(
                newProspectStateValue -> {
                    if (detailMemberToEdit.getState() != newProspectStateValue) {
                        detailMemberToEdit.setState(newProspectStateValue);
                        ProspectState newProspectState = ProspectStateHelper.getInstance().getProspectStateByValue(newProspectStateValue);
                        setStateButton(newProspectState);
                    }
                }));

        btnFollowUp.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Defaults to the next whole hour when no reminder exists. Example: at 14:37,
                // adding one hour gives 15:37, and zeroing minutes, seconds and milliseconds gives
                // 15:00.
                Calendar cal = Calendar.getInstance();

                if (detailMemberToEdit.getReminderScheduleDateTime() != null)
                    cal = detailMemberToEdit.getReminderScheduleDateTime();
                else {
                    cal.add(Calendar.HOUR, 1);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                }

                showDateTimeSliderDialog(cal);
            }
        });

        // Deletion first asks for confirmation with a message formatted from the member's full
        // name; the no button gets no listener.
        btnDeleteProspect.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                OnOneClickListener yesBtnListener = new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // deleteMembers takes a list, so the single member id is wrapped in one.
                        List<Integer> memberIds = new ArrayList<>();
                        memberIds.add(detailMemberToEdit.getMemberId());

                        deleteMembers(memberIds);

                        ((Dialog) v.getTag()).cancel();
                    }
                };

                String firstName = detailMemberToEdit.getFirstName();
                String lastName = detailMemberToEdit.getLastName();
                String memberFullName = firstName + " " + lastName;

                // Construct the message
                String confirmFormatMsg = LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG);
                String confirmMsg = String.format(confirmFormatMsg, memberFullName);

                Lib.ShowAlertDialog(activity,
                        LocStringUtil.getString(activity, R.string.DELETE_LBL_TAG),
                        confirmMsg,
                        LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                        LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                        yesBtnListener,
                        null);
            }
        });

        // The order of insertion is the next-field order used by the keyboard toolbar.
        fields = new ArrayList<>();
        fields.add(etFirstName);
        fields.add(etLastName);
        fields.add(etNotes);

        for (EditText field : fields) {
            // Only gaining focus updates fieldInFocus, so it keeps the last focused field after
            // focus moves elsewhere.
            field.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                    fieldInFocus = (EditText) view;
            });
        }
    }

    private void handleDarkMode() {
        // Rebuilding the follow-up row and state button is enough to recolor, since both draw from
        // Branding and theme colors each time.
        setDarkModeColors();
    }

    /**
     * Opens the date-time picker and stores only future choices on the copy, then refreshes the
     * follow-up row.
     */
    private void showDateTimeSliderDialog(Calendar initialSelectedDateTime) {

        Lib.showDateTimePicker(activity, initialSelectedDateTime, new Lib.SelectedDateListener() {

            @Override
            public void onSelectedDate(Calendar cal) {

                try {

                    // Compared with the current time at the moment of choosing. Example: picking
                    // 10:00 when it is 10:05 shows the future-date alert and stores nothing.
                    if (cal.before(Calendar.getInstance()))
                        Lib.ShowSimpleAlertDialog(activity,
                                LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));

                    else {

                        // The printable string is stored alongside the Calendar because
                        // setFollowUpInfo shows the string, not the Calendar.
                        String dateStr = Lib.DateTimeCalendarToLocalPrintable3(cal)  + " " + Lib.DateTimeCalendarToLocalTime2(cal);

                        if (detailMemberToEdit != null){
                            detailMemberToEdit.setReminderScheduleDateTime(cal);
                            detailMemberToEdit.setReminderScheduleDateTimeStr(dateStr);
                        }
                        setFollowUpInfo();
                    }
                } catch (Exception e) {
                    // A failure while formatting or storing shows the error dialog, whose buttons
                    // both run backBtnCB.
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
     * Builds label and icon lists from the helper's available states and preselects the member's
     * current state, index 0 when none matches. The dialog reports a position, which is mapped
     * back through availableStates to the value passed to the listener.
     */
    private void showChangeProspectStateDialog(ChangeProspectStatusDialogListener listener) {

        // Create the dialog and set values
        ArrayList<String> listValues = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> listIcons = new ArrayList<>();

        int defaultSelectedIndex = 0;

        ArrayList<ProspectState> availableStates = ProspectStateHelper.getInstance().getAvailableStates();

        for (int i = 0; i < availableStates.size(); i++) {

            ProspectState state = availableStates.get(i);

            listValues.add(state.getLabel());

            // An image URL is preferred over a drawable resource; a state with neither adds no
            // icon entry.
            if (state.getImage() != null) {
                listIcons.add(new SelectableListAdapter.ListItemIcons(state.getImage()));
            } else if (state.getImageDrawable() != -1) {
                listIcons.add(new SelectableListAdapter.ListItemIcons(state.getImageDrawable(), false));
            }

            if (detailMemberToEdit.getState() == state.getValue())
                defaultSelectedIndex = i;
        }

        // Show dialog and set callback
        ChangeStatusProspectDialog dialog = new ChangeStatusProspectDialog();
        dialog.setListener(position -> {
            ProspectState selectedState = availableStates.get(position);
            listener.onStatusSelected(selectedState.getValue());
        });

        dialog.setProspectStates(listValues, listIcons, defaultSelectedIndex);
        dialog.show(getChildFragmentManager(), ChangeStatusProspectDialog.class.getSimpleName());
    }

    /**
     * Opens a sorted, flag-decorated country list preselected on the current country and writes
     * the chosen name into the country field.
     */
    private void showCountryDialog() {
        if (countries == null) return;

        String currentCountryFullName = getCountryFromAbbr(detailMemberToEdit.getCountry());

        ArrayList<String> listValues = getCountries();
        Collections.sort(listValues);
        ArrayList<SelectableListAdapter.ListItemIcons> listIcons = new ArrayList<>();

        for (String item : listValues) {
            // Flag URLs join flagBaseUrl, the lowercase abbreviation and the suffix. Example: a
            // name whose abbreviation is US gives flagBaseUrl + "/us50.png". A name missing from
            // the map resolves to the default US flag.
            String abbrParameters = getAbbrForCountry(item).toLowerCase();
            String imageURL = flagBaseUrl + "/" + abbrParameters + "50.png";
            listIcons.add(new SelectableListAdapter.ListItemIcons(imageURL));
        }

        // indexOf gives -1 when the current value is not among the names, for example when an
        // unmatched abbreviation is being displayed.
        int pos = listValues.indexOf(currentCountryFullName);

        CustomBottomSheetListView dialog = new CustomBottomSheetListView(
                activity,
                null, LocStringUtil.getString(activity, R.string.CHOOSE_COUNTRY),
                listValues,
                null,
                listIcons,
                false,
                true,
                false,
                pos,
                position -> etCountry.setText(listValues.get(position)));

        dialog.show();
    }

    /**
     * Same flow as showCountryDialog without icons; the list comes from the "name" entries of
     * languages.
     */
    private void showLanguageDialog() {
        if (languages == null) return;

        String currentLanguageFullName = getLanguageFromAbbr(detailMemberToEdit.getLanguage());

        ArrayList<String> listValues = getLanguages();
        Collections.sort(listValues);

        int pos = listValues.indexOf(currentLanguageFullName);

        CustomBottomSheetListView dialog = new CustomBottomSheetListView(
                activity,
                null,
                LocStringUtil.getString(activity, R.string.CHOOSE_LANGUAGE),
                listValues,
                null,
                null,
                false,
                true,
                false,
                pos,
                position -> etLanguage.setText(listValues.get(position)));

        dialog.show();
    }

    private boolean showCountry() {
        // Checks the copy's country, which at this point still matches the loaded member.
        return countries != null && detailMemberToEdit.getCountry() != null;
    }

    private boolean showLanguage() {
        return languages != null && detailMemberToEdit.getLanguage() != null;
    }

    private void setDarkModeColors() {
        // Exceptions are printed so a recolor that fails partway, for example on missing views,
        // does not crash the configuration change.
        try {
            setFollowUpInfo();

            ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState());
            setStateButton(prospectState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a delete request for the given member ids; the helper is kept so onDestroyView can
     * stop the call.
     */
    private void deleteMembers(List<Integer> memberIds) {
        MemberDeleteMessage memberDeleteMessage = MemberDeleteMessage.create(memberIds);

        RequestObject requestObject = new RequestObject(memberDeleteMessage, 63);

        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        // A response message leads to onMemberDeleted; both a failure message and an HTTP failure
        // lead to onFailureResponse.
        serviceApiHelperDeleteMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msgResponse) {
                onMemberDeleted();
            }

            @Override
            public void onMsgFailure(String failureMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * The request itself is made by whatever implements onMemberUpdate; setListener must have run
     * first because listener is not checked here.
     */
    private void modifyMember() {
        listener.onMemberUpdate(detailMemberToEdit);
    }

    /**
     * Finishes a save from the server response: notifies local receivers of MSG_CONTENT_CHANGED,
     * replaces the copy with the returned Member, hides the keyboard and returns through onBack.
     */
    public void onMemberModified(JSONObject responseObject) {

        // Notify that the content has changed
        Intent intent = new Intent("MSG_CONTENT_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        try {
            // If Member is missing the JSONException keeps the edited copy; if only Text is
            // missing the copy has already been replaced when the exception is caught.
            JSONObject contactJson = responseObject.getJSONObject("Member");
            detailMemberToEdit = new Gson().fromJson(contactJson.toString(), MemberItem.class);
            responseObject.getString("Text");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The saved member becomes the baseline, so onBack hands back the server's version rather
        // than the pre-edit one.
        detailMember = detailMemberToEdit;
        onBack();
    }

    /**
     * The listener receives the working copy, which carries the deleted member's id.
     */
    private void onMemberDeleted() {

        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onMemberDeleted(detailMemberToEdit);
        }
    }

    private void onFailureResponse() {

        try {
            // When the app is not visible no dialog is shown; pendingPop is set instead, for
            // ExtFragment to act on later.
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();

                Lib.ShowErrorAlertDialog(activity, null, false);
            } else
                pendingPop = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onError() {
        // Both the OK button and dismissing the dialog call backBtnCB, so the error always leaves
        // the screen.
        Lib.ShowAlertDialog(activity,
                null,
                LocStringUtil.getString(activity, R.string.ERROR_MSG),
                LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {

                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                        backBtnCB();
                    }
                },
                dialog -> backBtnCB());
    }

    /**
     * Passes detailMember, so backing out without saving returns the member as it was loaded.
     */
    private void onBack() {
        if (listener != null)
            listener.onback(detailMember);
    }

    public void setListener(MemberEditFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the three circle backgrounds with the current client color, resets the camera and
     * edit icons, hides the edit badge and shows the small badge, then starts the permission check
     * that leads to either a photo load or the icon-only fallback. Any failure is printed.
     */
    private void setStateButton(ProspectState prospectState){
        try {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Branding.clientColor);
            shape.setShape(GradientDrawable.OVAL);

            backgroundState.setBackground(shape);

            GradientDrawable shapeMin = new GradientDrawable();
            shapeMin.setColor(Branding.clientColor);
            shapeMin.setShape(GradientDrawable.OVAL);

            // One dp is converted to pixels for the white ring around the small badge, matching
            // the ring on the edit badge.
            int strokeWidth = Lib.convertDpToPixel(getContext(), 1);
            int strokeColor = Color.WHITE;

            shapeMin.setStroke(strokeWidth, strokeColor);

            backgroundStateMin.setBackground(shapeMin);

            GradientDrawable shapeEdit = new GradientDrawable();
            shapeEdit.setColor(ContextCompat.getColor(requireContext(), R.color.ltGray13));
            shapeEdit.setShape(GradientDrawable.OVAL);

            int strokeWidthEdit = Lib.convertDpToPixel(getContext(), 1);
            int strokeColorEdit = Color.WHITE;

            shapeEdit.setStroke(strokeWidthEdit, strokeColorEdit);

            backgroundEditPhoto.setBackground(shapeEdit);

            Picasso.get()
                    .load(R.drawable.ic_camera)
                    .placeholder(R.drawable.ic_camera)
                    .into(ivAddPhotoState);

            Picasso.get()
                    .load(R.drawable.ic_edit)
                    .placeholder(R.drawable.ic_edit)
                    .into(ivAddPhotoEdit);

            ImageViewCompat.setImageTintList(ivAddPhotoEdit, ColorStateList.valueOf(Color.WHITE));

            backgroundEditPhoto.setVisibility(View.GONE);
            backgroundStateMin.setVisibility(View.VISIBLE);

            // The state is passed on so whichever path runs, photo or fallback, can draw its icon.
            checkContactPermissionToLoadPhoto(prospectState);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the contact has no photo URI or when decoding through MediaStore fails;
     * called from the photo worker thread.
     */
    public Bitmap getContactPhoto(Context context, int contactId) {
        Uri photoUri = ContactHelper.getPhotoUri(context, contactId);
        Bitmap photo = null;

        if (photoUri != null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return photo;
    }

    private void setFollowUpInfo() {

        // A non-empty reminder string gives the active bell, client-colored bell icon and a
        // full-width button; null or empty gives the NONE label, plain bell and a 250 dp button.
        // Both paths prefix the text with a space and color it with the client color.
        if (detailMemberToEdit.getReminderScheduleDateTimeStr() != null && !detailMemberToEdit.getReminderScheduleDateTimeStr().equals("")) {
            followUpTXDate.setText(String.format(" %s", detailMemberToEdit.getReminderScheduleDateTimeStr()));
            followUpTXDate.setTextColor(Branding.clientColor);
            ivBell.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bell_active));
            ivBell.setUseClientColor(true);
            Lib.setLayoutWidth(btnFollowUp, ViewGroup.LayoutParams.MATCH_PARENT);

        } else {
            followUpTXDate.setText(String.format(" %s", LocStringUtil.getString(activity, R.string.NONE_LBL_TAG)));
            followUpTXDate.setTextColor(Branding.clientColor);
            ivBell.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bell));
            ivBell.setUseClientColor(false);
            Lib.setLayoutWidth(btnFollowUp, Lib.convertDpToPixel(activity, 250));
        }
    }

    /**
     * When the id matches the loaded member the copy's reminder Calendar is updated, the row
     * refreshed and the copy sent to onMemberUpdate; any other id is forwarded through
     * onMemberUpdatedReminder.
     */
    public void onMemberChangedReminder(int memberId, Calendar scheduledDateTime) {

        // Check if is the same member
        if (detailMemberToEdit != null && detailMember.getMemberId() == memberId) {
            detailMemberToEdit.setReminderScheduleDateTime(scheduledDateTime);

            setFollowUpInfo();

            if (listener != null)
                listener.onMemberUpdate(detailMemberToEdit);
        } else {
            if (listener != null) {
                listener.onMemberUpdatedReminder(memberId, scheduledDateTime);
            }
        }
    }

    private void keyboardToolbarEntryCloseCB(){
        // Only the last focused field is used to hide the keyboard; with no field ever focused
        // nothing happens.
        if(fieldInFocus != null)
            Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
    }

    /**
     * Moves focus to the field after the focused one in fields, or hides the keyboard when the
     * focused field is last or not in the list. Example: last name moves to notes, and notes
     * closes the keyboard.
     */
    private void keyboardToolbarEntryNextCB(){

        try {
            EditText nextField = null;

            for (int i = 0; i < fields.size(); i++) {
                EditText field = fields.get(i);

                if (field == fieldInFocus) {
                    nextField = i + 1 < fields.size() ? fields.get(i + 1) : null;
                    break;
                }
            }

            if (nextField != null)
                nextField.requestFocus();
            else
                keyboardToolbarEntryCloseCB();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates names through errorsExist with empty email and phone, copies live row text into
     * entries, checks for invalid and duplicate emails and duplicate phones, writes the form into
     * the copy, drops blank rows and hands the copy to modifyMember. Each failed check shows one
     * alert, hides the keyboard and returns with the copy unchanged.
     */
    private void sendMemberModifyMsg() {

        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();

        // Check for errors
        if (!errorsExist(activity, firstName, lastName, "", "")) {

            boolean hasDuplicatePhone = false;
            boolean hasDuplicateEmail = false;
            boolean emailInvalid = false;

            // Values are refreshed from the bound inputs first, so the checks see what is typed,
            // not what was loaded.
            for (EmailsAndPhones phone : listPhone) {
                if (phone.getEditable() != null) {
                    phone.setValue(phone.getEditable().getText().toString());
                }
                long valuesDuplicate = listPhone.stream().filter(
                        emailsAndPhones -> !emailsAndPhones.getValue().isEmpty() &&
                                emailsAndPhones.getValue().toLowerCase().equals(phone.getValue().toLowerCase())
                ).count();

                if (valuesDuplicate > 1)
                    hasDuplicatePhone = true;
            }

            for (EmailsAndPhones email : listEmail) {
                if (email.getEditable() != null) {
                    email.setValue(email.getEditable().getText().toString());
                }

                long valuesDuplicate = listEmail.stream().filter(
                        emailsAndPhones -> !emailsAndPhones.getValue().isEmpty() &&
                                emailsAndPhones.getValue().toLowerCase().equals(email.getValue().toLowerCase())
                ).count();

                if (valuesDuplicate > 1)
                    hasDuplicateEmail = true;

                // Only non-empty emails are checked against Patterns.EMAIL_ADDRESS; blank rows
                // pass and are dropped below.
                if (!email.getValue().isEmpty()) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(email.getValue()).matches()) {
                        emailInvalid = true;
                    }
                }
            }

            // An invalid email is reported before any duplicate, and only one alert is shown per
            // attempt.
            if (emailInvalid) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG));
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The three duplicate branches are exclusive, picking the combined, email-only or
            // phone-only message.
            if (hasDuplicatePhone && hasDuplicateEmail) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.DUPLICATE_PHONE_EMAIL_MSG));
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (!hasDuplicatePhone && hasDuplicateEmail) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.DUPLICATE_EMAIL_MSG));
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (hasDuplicatePhone && !hasDuplicateEmail) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.DUPLICATE_PHONE_MSG));
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            detailMemberToEdit.setFirstName(firstName);
            detailMemberToEdit.setLastName(lastName);
            // The single email and telephone fields are set to empty strings; the phone and email
            // lists set below carry the entries.
            detailMemberToEdit.setEmail("");
            detailMemberToEdit.setTelephone("");
            // A hidden country or language row leaves its field empty, which resolves to the
            // defaults US and en here.
            detailMemberToEdit.setCountry(getAbbrForCountry(etCountry.getText().toString()));
            detailMemberToEdit.setLanguage(getAbbrForLanguage(etLanguage.getText().toString()));
            detailMemberToEdit.setNotes(etNotes.getText().toString());
            // Stores the contact id last chosen through addContacts, or the one loaded with the
            // member.
            detailMemberToEdit.setAddressBookIdAndroid(idLocal.toString());

            // Keeps an entry when it has a value or when the copy's list still contains it, using
            // EmailsAndPhones equality; the copy still holds the loaded list at this point, so
            // blank placeholder rows are dropped.
            listPhone = listPhone.stream().filter(
                    emailsAndPhones -> detailMemberToEdit.getTelephones().contains(emailsAndPhones) ||
                            !emailsAndPhones.getValue().isEmpty()).collect(Collectors.toCollection(ArrayList::new));

            listEmail = listEmail.stream().filter(
                    emailsAndPhones -> detailMemberToEdit.getEmails().contains(emailsAndPhones) ||
                            !emailsAndPhones.getValue().isEmpty()).collect(Collectors.toCollection(ArrayList::new));

            detailMemberToEdit.setTelephones(listPhone);
            detailMemberToEdit.setEmails(listEmail);

            // Keyboard hiding runs after the handoff; a missing current focus throws inside the
            // try and is printed.
            modifyMember();

            try {
                Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the form and the copy against detailMember field by field. Any exception, for
     * example a null country or notes on the loaded member, is printed and counted as no change,
     * so back then leaves without asking.
     */
    private boolean hasMemberInfoChanged() {

        boolean changed = false;

        try {
            // Check all fields for changes
            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            String countryCode = getAbbrForCountry(etCountry.getText().toString());
            String languageCode = getAbbrForLanguage(etLanguage.getText().toString());
            String notes = etNotes.getText().toString();
            // The reminder comes from the copy because the picker writes there rather than to a
            // form field.
            Calendar editedReminder = detailMemberToEdit.getReminderScheduleDateTime();

            // As a side effect the row lists are replaced with copies that drop manual entries
            // left empty; non-manual blank rows, such as the placeholder, stay.
            listPhone = new ArrayList<>(listPhone.stream()
                    .filter(emailsAndPhones -> !emailsAndPhones.isManualValue() || !emailsAndPhones.getValue().isEmpty())
                    .collect(Collectors.toList()));
            listEmail = new ArrayList<>(listEmail.stream()
                    .filter(emailsAndPhones -> !emailsAndPhones.isManualValue() || !emailsAndPhones.getValue().isEmpty())
                    .collect(Collectors.toList()));

            if (!detailMember.getFirstName().equals(firstName)
                    || !detailMember.getLastName().equals(lastName)
                    || !compareEmailsAndPhone(detailMember.getTelephones(), listPhone)
                    || !compareEmailsAndPhone(detailMember.getEmails(), listEmail)
                    || !detailMember.getCountry().equals(countryCode)
                    || !detailMember.getLanguage().equals(languageCode)
                    || !detailMember.getNotes().equals(notes)
                    || (detailMember.getReminderScheduleDateTime() == null && editedReminder != null)
                    || (detailMember.getReminderScheduleDateTime() != null && editedReminder == null)
                    || (detailMember.getReminderScheduleDateTime() != null && editedReminder != null && !editedReminder.equals(detailMember.getReminderScheduleDateTime()))
                    || detailMember.getState() != detailMemberToEdit.getState()
            ) {
                changed = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            changed = false;
        }

        return changed;
    }

    /**
     * Sorts both lists in place, so detailMember's lists are reordered too, then compares size and
     * each pair's name and value; ids and sequence are ignored. Example: saved [Mobile 555]
     * against [Mobile 556] is false, and a list with one extra row is false at the size check.
     */
    private boolean compareEmailsAndPhone (ArrayList<EmailsAndPhones> savedEntries, ArrayList<EmailsAndPhones> listInputs) {
        Collections.sort(savedEntries);
        Collections.sort(listInputs);

        if (savedEntries.size() != listInputs.size()) {
            return false;
        }

        for (int i = 0; i < savedEntries.size(); i++) {
            EmailsAndPhones saved = savedEntries.get(i);
            EmailsAndPhones input = listInputs.get(i);

            if (!saved.getName().equals(input.getName()) || !saved.getValue().equals(input.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Both names empty is an error, and so is either name longer than 16 characters. A
     * 16-character name passes and a 17-character one fails. Every failed rule adds its text to
     * one message shown in a single alert. MemberAddFragment checks its form with it too.
     */
    static boolean errorsExist(FragmentActivity activity, String firstName, String lastName, String email, String phone) {

        String errorMsg = "";
        boolean errorsExist = false;

        // A null name counts as empty here and also fails the length rule below, so it can add two
        // messages.
        if ((firstName == null || firstName.length() == 0) && (lastName == null || lastName.length() == 0)) {
            errorsExist = true;
            errorMsg = LocStringUtil.getString(activity, R.string.FIRST_OR_LAST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG) + " ";
        }

        if (firstName == null || firstName.length() > 16) {
            errorsExist = true;
            errorMsg += LocStringUtil.getString(activity, R.string.FIRST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
        }

        if (lastName == null || lastName.length() > 16) {
            errorsExist = true;
            errorMsg += LocStringUtil.getString(activity, R.string.LAST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
        }

        // Email rules run only for a non-empty email; this fragment passes an empty one, so they
        // apply only to other callers.
        if (email != null && email.length() > 0) {

            if (email.length() > 128) {
                errorsExist = true;
                errorMsg += LocStringUtil.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            }

            if (!Lib.IsEmailValid(email)) {
                errorsExist = true;
                errorMsg += email + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
            }
        }

        if (errorsExist)
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), errorMsg, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));

        return errorsExist;
    }

    /**
     * Collects the value under the "name" key of each language map in list order; the caller sorts
     * the result.
     */
    private ArrayList<String> getLanguages() {
        ArrayList<String> languageNames = new ArrayList<>();

        for (HashMap<StringSerializable, StringSerializable> language : languages) {
            for (StringSerializable key : language.keySet()) {
                if (key.str.equals("name")) {
                    StringSerializable languageValue = language.get(key);
                    if (languageValue != null) {
                        languageNames.add(languageValue.str);
                    }
                }
            }
        }
        return languageNames;
    }

    private ArrayList<String> getCountries() {
        // The country names are taken from the map values by toString and returned already sorted.
        Object[] values = this.countries.values().toArray();
        ArrayList<String> listCountries = new ArrayList<>();
        for (Object country : values) {
            listCountries.add(country.toString());
        }
        Collections.sort(listCountries);
        return listCountries;
    }

    /**
     * Returns the abbreviation of the language whose name equals the text, scanning all entries
     * with no early exit, so the last match wins. Empty text or a null map falls through to the
     * default.
     */
    private String getAbbrForLanguage(String fullLanguageName) {
        String languageAbbr = "en"; // Default language value if no language is found.

        if (languages  != null) {
            for (HashMap<StringSerializable, StringSerializable> language : languages) {
                for (StringSerializable key : language.keySet()) {
                    if (key.str.equals("name")) {
                        StringSerializable languageValue = language.get(key);
                        if (languageValue != null && languageValue.str.equals(fullLanguageName)) {
                            for (StringSerializable keyAbbr : language.keySet()) {
                                if (keyAbbr.str.equals("abbr")) {
                                    StringSerializable abbrValue = language.get(keyAbbr);
                                    if (abbrValue != null) {
                                        languageAbbr = abbrValue.str;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return languageAbbr;
    }

    /**
     * Returns the key of the first entry whose name equals the text; iteration order of the
     * HashMap decides between equal names. Empty text, as from a hidden row, yields the default.
     */
    private String getAbbrForCountry(String fullCountryName) {
        String abbrCountryName = "US"; // Default country value if no country is found.

        if (countries != null) {
            for (Map.Entry<StringSerializable, StringSerializable> entry : countries.entrySet()) {
                StringSerializable key = entry.getKey();
                StringSerializable value = entry.getValue();
                if (fullCountryName.equals(value.toString())) {
                    return key.toString(); // Retorna o código de país correspondente
                }
            }
        }
        return abbrCountryName; // Return the default country code if no result is found
    }


    /**
     * Returns the name for an abbreviation, or the abbreviation itself when none matches. The
     * outer loop stops once the result differs from the input, so a language whose name equals its
     * abbreviation does not end the search.
     */
    private String getLanguageFromAbbr(String abbr) {

        String languageName = abbr;

        if (languages  != null) {
            for (HashMap<StringSerializable, StringSerializable> language : languages) {
                for (StringSerializable key : language.keySet()) {
                    if (key.str.equals("abbr")) {
                        StringSerializable abbrValue = language.get(key);
                        if (abbrValue != null && abbrValue.str.equals(abbr)) {
                            for (StringSerializable nameKey : language.keySet()) {
                                if (nameKey.str.equals("name")) {
                                    StringSerializable nameValue = language.get(nameKey);
                                    if (nameValue != null) {
                                        languageName = nameValue.str;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!languageName.equals(abbr))
                    break;
            }
        }

        return languageName;
    }

    /**
     * Compares keys by string, so a null abbreviation throws; callers reach it only after checking
     * the copy's country.
     */
    private String getCountryFromAbbr(String abbr) {
        if (countries != null) {
            for (Map.Entry<StringSerializable, StringSerializable> entry : countries.entrySet()) {
                StringSerializable key = entry.getKey();
                StringSerializable value = entry.getValue();
                if (abbr.equals(key.toString())) {
                    return value.toString(); // Retorna o nome completo do país correspondente
                }
            }
        }
        return abbr; // Retorna o próprio abbr se nenhum correspondente for encontrado
    }

    @Override
    public void updateBranding() {

        super.updateBranding();

        View fl_navigation_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);

        fl_navigation_toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        Button btnDelete = parentView.findViewById(R.id.memberDetailEditDeleteBtn);
        ViewCompat.setBackgroundTintList(btnDelete, ColorStateList.valueOf(Branding.clientColor));

        ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState());
        setStateButton(prospectState);

        setFollowUpInfo();
    }

    @Override
    public void onClickAddEmail() {
        // The dialog receives the current email list and reports a new entry back through
        // addEmail, since this fragment is its listener.
        AddPhoneOrEmailDialog addPhoneOrEmailDialog = AddPhoneOrEmailDialog.newInstance(true, listEmail);
        addPhoneOrEmailDialog.setListener(this);
        addPhoneOrEmailDialog.show(getChildFragmentManager(), AddPhoneOrEmailDialog.class.getSimpleName());
    }

    @Override
    public void onClickAddPhone() {
            // Same as onClickAddEmail with the phone list, reporting through addPhone.
            AddPhoneOrEmailDialog addPhoneOrEmailDialog = AddPhoneOrEmailDialog.newInstance(false, listPhone);
            addPhoneOrEmailDialog.setListener(this);
            addPhoneOrEmailDialog.show(getChildFragmentManager(), AddPhoneOrEmailDialog.class.getSimpleName());
    }

    @Override
    public void onClickDeleteEmail(EmailsAndPhones emailsAndPhones) {
        String confirmFormatMsg = LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG);
        String confirmMsg = String.format(confirmFormatMsg, emailsAndPhones.getName());
        Lib.ShowAlertDialog(activity,
                null,
                confirmMsg,
                LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                v -> {
                    try {
                        listEmail.remove(emailsAndPhones);
                        listCustomInputsAdapterEmail.setListEmailOrPhone(listEmail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((Dialog) v.getTag()).dismiss();
                },
                v -> ((Dialog) v.getTag()).dismiss()).show();
    }

    @Override
    public void onClickDeletePhone(EmailsAndPhones emailsAndPhones) {
        String confirmFormatMsg = LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG);
        String confirmMsg = String.format(confirmFormatMsg, emailsAndPhones.getName());
        Lib.ShowAlertDialog(activity,
                null,
                confirmMsg,
                LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                v -> {
                    try {
                        listPhone.remove(emailsAndPhones);
                        listCustomInputsAdapterPhone.setListEmailOrPhone(listPhone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((Dialog) v.getTag()).dismiss();
                },
                v -> ((Dialog) v.getTag()).dismiss()).show();
    }

    @Override
    public void onValueSet(EditText input, int index, boolean isEmail) {
        if (isEmail){
            listEmail.get(index).setEditable(input);
        } else {
            listPhone.get(index).setEditable(input);
        }
    }

    /**
     * Starts the contact-pick flow: with READ_CONTACTS granted the contact list loads at once;
     * otherwise Dexter asks and a denial ends the flow silently. The rationale step always
     * continues the request.
     */
    private void checkContactPermission() {

        if (activity != null) {
            int readContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);

            if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                Dexter.withContext(activity)
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted())
                                    asyncContactList();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
            } else
                asyncContactList();
        }
    }

    /**
     * Same permission check as checkContactPermission, but a denial draws the state icon through
     * showWithoutPermission instead of doing nothing.
     */
    private void checkContactPermissionToLoadPhoto(ProspectState prospectState) {

        if (activity != null) {
            int readContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);

            if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                Dexter.withContext(activity)
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    asyncContactListToPhoto(prospectState);
                                } else {
                                    showWithoutPermission(prospectState);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
            } else
                asyncContactListToPhoto(prospectState);

        }
    }

    /**
     * Draws the state icon without a photo: an image URL is preferred over a drawable, both sized
     * to 47 dp and tinted white over the gray badge, and tapping the badge asks to pick a contact.
     * A state with neither image changes nothing.
     */
    private void showWithoutPermission(ProspectState prospectState) {
        GradientDrawable shapeEdit = new GradientDrawable();
        shapeEdit.setColor(ContextCompat.getColor(requireContext(), R.color.ltGray13));
        shapeEdit.setShape(GradientDrawable.OVAL);

        int strokeWidth = Lib.convertDpToPixel(getContext(), 1);
        int strokeColor = Color.WHITE;

        shapeEdit.setStroke(strokeWidth, strokeColor);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Branding.clientColor);
        shape.setShape(GradientDrawable.OVAL);

        shape.setStroke(strokeWidth, strokeColor);

        if (prospectState.getImage() != null && !prospectState.getImage().isEmpty()) {
            ivState.getLayoutParams().width = Lib.convertDpToPixel(requireContext(), 47);
            ivState.getLayoutParams().height = Lib.convertDpToPixel(requireContext(), 47);
            Lib.loadImage(ivState,prospectState.getImage());
            ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));
            backgroundStateMin.setBackground(shapeEdit);
            ImageViewCompat.setImageTintList(ivAddPhotoState, null);
            backgroundStateMin.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
            backgroundEditPhoto.setOnClickListener(null);
        } else if (prospectState.getImageDrawable() != -1){
            ivState.getLayoutParams().width = Lib.convertDpToPixel(requireContext(), 47);
            ivState.getLayoutParams().height = Lib.convertDpToPixel(requireContext(), 47);
            Picasso.get()
                    .load(prospectState.getImageDrawable())
                    .into(ivState);
            ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));
            backgroundStateMin.setBackground(shapeEdit);
            backgroundStateMin.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
            backgroundEditPhoto.setOnClickListener(null);
        }
    }
    /**
     * Reads contacts off the main thread. The progress is removed before the viewDestroyed check,
     * so the spinner is cleared even when the view is gone.
     */
    private void asyncContactList() {
        // new Handler() binds to the looper of the calling thread, so the post at the end runs
        // back on that thread.
        Handler handler = new Handler();
        new Thread(()->{
            Lib.ShowProgress(activity);
            ArrayList<Contact> contacts = getContactList();

            handler.post(() ->{
                Lib.RemoveProgress();
                if (viewDestroyed)
                    return;

                new ContacBulkDialog(activity, this, false).displayNewChatDialog(contacts);
            });
        }).start();
    }

    /**
     * Hides both state backgrounds and shows the spinner, then on a worker reads all contacts and
     * the photo for idLocal, and posts back to redraw the state area as one of four layouts (image
     * URL or drawable, with or without photo) before restoring visibility.
     */
    private void asyncContactListToPhoto(ProspectState prospectState) {
        Handler handler = new Handler();
        View progressContainer = parentView.findViewById(R.id.progress_container);
        backgroundState.setVisibility(View.GONE);
        backgroundStateMin.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        // Read here, on the main thread, so the worker needs neither the view nor the attached
        // fragment, which may both be gone by the time it runs.
        ProgressBar progressBar = parentView.findViewById(R.id.progressBar);
        Context context = requireContext();

        new Thread(()->{

            // The spinner takes the client color unless it would blend in.
            int progressColor = Branding.clientColor;

            // A branding color equal to ltGray6, or Color.TRANSPARENT, would leave the spinner
            // hard to see, so white is used instead.
            if (progressColor == ContextCompat.getColor(context, R.color.ltGray6) || progressColor == Color.TRANSPARENT) {
                progressColor = Color.WHITE;
            }

            if (progressBar != null) {
                // Altera a cor do ProgressBar
                progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            }

            ArrayList<Contact> contacts = getContactList();
            // Single-element holder so the UI callback can replace the bitmap
            Bitmap[] photoProspect = new Bitmap[1];
            // A single read of idLocal keeps the null check and the photo lookup on the same value
            // even if onDestroyView clears it meanwhile.
            Integer currentIdLocal = idLocal;
            photoProspect[0] = currentIdLocal == null ? null : getContactPhoto(context, currentIdLocal);

            handler.post(() ->{
                if (viewDestroyed)
                    return;

                GradientDrawable shapeEdit = new GradientDrawable();
                shapeEdit.setColor(ContextCompat.getColor(requireContext(), R.color.ltGray13));
                shapeEdit.setShape(GradientDrawable.OVAL);

                int strokeWidth = Lib.convertDpToPixel(getContext(), 1);
                int strokeColor = Color.WHITE;

                shapeEdit.setStroke(strokeWidth, strokeColor);

                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Branding.clientColor);
                shape.setShape(GradientDrawable.OVAL);

                shape.setStroke(strokeWidth, strokeColor);

                // With a photo the rounded bitmap fills ivState untinted, the state icon moves to
                // the client-colored small badge and the edit badge takes the tap; without one the
                // 47 dp state icon sits on the gray badge, which takes the tap.
                if (prospectState.getImage() != null && !prospectState.getImage().isEmpty()) {
                    if (photoProspect[0] == null){
                        ivState.getLayoutParams().width = Lib.convertDpToPixel(requireContext(), 47);
                        ivState.getLayoutParams().height = Lib.convertDpToPixel(requireContext(), 47);
                        Lib.loadImage(ivState,prospectState.getImage());
                        ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));
                        backgroundStateMin.setBackground(shapeEdit);
                        ImageViewCompat.setImageTintList(ivAddPhotoState, null);
                        backgroundStateMin.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
                        backgroundEditPhoto.setOnClickListener(null);
                    } else {
                        photoProspect[0] = Lib.getRoundedCornerBitmap(photoProspect[0]);
                        ivState.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        ivState.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        ivState.setImageBitmap(photoProspect[0]);
                        ImageViewCompat.setImageTintList(ivState, null);
                        backgroundStateMin.setBackground(shape);
                        Lib.loadImage(ivAddPhotoState,prospectState.getImage());
                        ImageViewCompat.setImageTintList(ivAddPhotoState, ColorStateList.valueOf(Color.WHITE));
                        backgroundEditPhoto.setVisibility(View.VISIBLE);
                        backgroundStateMin.setOnClickListener(null);
                        backgroundEditPhoto.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
                    }
                } else if (prospectState.getImageDrawable() != -1){
                    if (photoProspect[0] == null){
                        ivState.getLayoutParams().width = Lib.convertDpToPixel(requireContext(), 47);
                        ivState.getLayoutParams().height = Lib.convertDpToPixel(requireContext(), 47);
                        Picasso.get()
                                .load(prospectState.getImageDrawable())
                                .into(ivState);
                        ImageViewCompat.setImageTintList(ivState, ColorStateList.valueOf(Color.WHITE));
                        backgroundStateMin.setBackground(shapeEdit);
                        backgroundStateMin.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
                        backgroundEditPhoto.setOnClickListener(null);
                    }else {
                        photoProspect[0] = Lib.getRoundedCornerBitmap(photoProspect[0]);
                        ivState.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        ivState.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        ivState.setImageBitmap(photoProspect[0]);
                        ImageViewCompat.setImageTintList(ivState, null);
                        backgroundStateMin.setBackground(shape);
                        Picasso.get()
                                .load(prospectState.getImageDrawable())
                                .into(ivAddPhotoState);
                        ImageViewCompat.setImageTintList(ivAddPhotoState, ColorStateList.valueOf(Color.WHITE));
                        backgroundEditPhoto.setVisibility(View.VISIBLE);
                        backgroundStateMin.setOnClickListener(null);
                        backgroundEditPhoto.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
                    }
                }

                // Counts address-book contacts whose id matches idLocal; idLocal is not null here
                // because the view is still alive.
                long contactsFound = contacts.stream().filter(contact -> contact.getIdLocal().equals(idLocal.toString())).count();

                // A matching contact without a photo shows the edit badge and hands the tap to it,
                // so a linked contact can still be changed.
                if (photoProspect[0] == null && contactsFound > 0){
                    backgroundEditPhoto.setVisibility(View.VISIBLE);
                    backgroundStateMin.setVisibility(View.GONE);
                    backgroundStateMin.setOnClickListener(null);
                    backgroundEditPhoto.setOnClickListener(v -> new ContacBulkDialog(activity, this, false).showConfirmSelectContactToGetPhoto());
                }

                progressContainer.setVisibility(View.GONE);
                backgroundStateMin.setVisibility(View.VISIBLE);
                backgroundState.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    /**
     * Queries every contact sorted by display name, then one structured-name query per contact for
     * the first row's given and family names; contacts without a name row keep only their id. Any
     * exception, including a null cursor, is printed and the contacts gathered so far are
     * returned.
     */
    private ArrayList<Contact> getContactList() {
        ArrayList<Contact> listContacts = new ArrayList<>();
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver contentResolver = activity.getContentResolver();

            Cursor cursor = contentResolver.query(uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    Uri uriName = ContactsContract.Data.CONTENT_URI;

                    String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                            + " = ?";
                    String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
                    String sortOrder = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;

                    Cursor nameCursor = contentResolver.query(uriName, null, whereName, whereNameParams, sortOrder);

                    Contact contact = new Contact();
                    contact.setIdLocal(contactId);

                    if (nameCursor.moveToNext()) {
                        String firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        contact.setName(firstName);
                        contact.setLastName(lastName);
                    }
                    nameCursor.close();
                    listContacts.add(contact);
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return listContacts;
    }

    @Override
    public void addContacts(ArrayList<Contact> contacts) {
        if (contacts.size() > 0) {
            idLocal = Integer.parseInt(contacts.get(0).getIdLocal());
            ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState());
            setStateButton(prospectState);
        }
    }

    @Override
    public void confirmSelectContact() {
        checkContactPermission();
    }
}

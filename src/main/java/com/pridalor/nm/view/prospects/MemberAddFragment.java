/*
 * Collects a new prospect's names, phone and email in a form, and on save sends them to the server
 * as a single Contact. Saving has three steps. First the trimmed field values go through
 * MemberEditFragment.errorsExist. Then a Contact is built with an empty or one-entry phone list
 * and email list. Last, a ServiceApiHelper request is queued. On a reply the fragment removes
 * itself through FragmentUtil and then tells the MemberAddListener. On either kind of failure it
 * stays open and shows an error alert. The request helper is kept in a field so onDestroy can stop
 * a call still in flight.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.Contact;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.model.message.BulkcontactsMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.prospects.listener.MemberAddListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Form for a new prospect: first name, last name, phone and email. Save checks the fields with the
 * editor's rules and sends the prospect as a one-contact bulk add (Type 10).
 */
public class MemberAddFragment extends ExtFragment {

    /**
     * Set in onAttach only when the host is a FragmentActivity. Every label lookup, the keyboard
     * helper and the removal use it.
     */
    private FragmentActivity activity;
    private MemberAddListener listener;
    /**
     * Held so that onDestroy can stop the add call if the screen goes away before the server
     * answers.
     */
    private ServiceApiHelper serviceApiHelperAdd;
    /**
     * When true the screen shows its own back control.
     */
    private boolean showBack;
    private EditText etFirstName, etLastName, etPhone, etEmail;

    public MemberAddFragment() {
    }

    /**
     * The flag travels in the arguments bundle, so it is still there when the system re-creates
     * the fragment with its empty constructor.
     */
    public static MemberAddFragment newInstance(boolean showBack) {
        MemberAddFragment fragment = new MemberAddFragment();
        Bundle args = new Bundle();
        args.putBoolean("showBack", showBack);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MemberAddListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to true when the key is missing. With no arguments bundle at all, the field
            // keeps its Java default of false.
            showBack = getArguments().getBoolean("showBack", true);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_member_add, container, false);

        TextView tvTitle = parentView.findViewById(R.id.tv_title_member_add);
        TextView tvBack = parentView.findViewById(R.id.tv_back_member_add);
        TextView lblFirstName = parentView.findViewById(R.id.lbl_first_name_member_add);
        TextView lblLastName = parentView.findViewById(R.id.lbl_last_name_member_add);
        TextView lblPhone = parentView.findViewById(R.id.lbl_phone_member_add);
        TextView lblEmail = parentView.findViewById(R.id.lbl_email_member_add);
        etFirstName = parentView.findViewById(R.id.et_first_name_member_add);
        etLastName = parentView.findViewById(R.id.et_last_name_member_add);
        etPhone = parentView.findViewById(R.id.et_phone_member_add);
        etEmail = parentView.findViewById(R.id.et_email_member_add);
        Button btnSave = parentView.findViewById(R.id.btn_save_member_add);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.ADD_PROSPECT_LBL));
        tvBack.setText(LocStringUtil.getString(activity, R.string.CANCEL_LBL2_TAG));
        tvBack.setTextColor(Branding.clientColor);
        // GONE rather than INVISIBLE, so the hidden control takes no room in the header.
        tvBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
        tvBack.setOnClickListener(v -> onBackPressed());

        lblFirstName.setText(LocStringUtil.getString(activity, R.string.FIRST_NAME_LBL_TAG));
        lblLastName.setText(LocStringUtil.getString(activity, R.string.LAST_NAME_LBL_TAG));
        lblPhone.setText(LocStringUtil.getString(activity, R.string.MOBILE_NUMBER_LBL_TAG));
        lblEmail.setText(LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS));

        btnSave.setText(LocStringUtil.getString(activity, R.string.SAVE_LBL_TAG));
        ViewCompat.setBackgroundTintList(btnSave, ColorStateList.valueOf(Branding.clientColor));
        // Save is the only path into saveMember, so saveMember only runs while the text fields are
        // set and not yet cleared by onDestroyView.
        btnSave.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                saveMember();
            }
        });

        return parentView;
    }

    @Override
    public void onBackPressed() {
        // parentView is null after onDestroyView, so the keyboard is only hidden while the view
        // exists.
        if (parentView != null) {
            Lib.hideSoftKeyboard(activity, parentView);
        }
        FragmentUtil.remove(activity);
    }

    @Override
    public void onDestroyView() {
        // The view references are dropped together with the view, so the fragment instance does
        // not keep a destroyed view in memory.
        etFirstName = null;
        etLastName = null;
        etPhone = null;
        etEmail = null;
        parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stopped first so no callback reaches the fields cleared below.
        if (serviceApiHelperAdd != null) {
            serviceApiHelperAdd.stopCall();
        }
        serviceApiHelperAdd = null;
        listener = null;
        activity = null;
        super.onDestroy();
    }

    private void saveMember() {
        // Trimmed, so text made only of spaces counts as empty, both for the checks and for the
        // phone and email lists below.
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        // Hidden before the checks, so the keyboard goes away whether the save goes on or stops.
        Lib.hideSoftKeyboard(activity, parentView);
        // When any rule is broken, nothing is sent and the form keeps its input for another try.
        if (MemberEditFragment.errorsExist(activity, firstName, lastName, email, phone)) {
            return;
        }

        Contact contact = new Contact();
        // "0": the prospect is not linked to a contact of the address book.
        contact.setIdLocal("0");
        contact.setName(firstName);
        contact.setLastName(lastName);
        // A blank field gives an empty list, not null, and each entry carries the localized label
        // as its kind. Example: phone "+1 555 0100" gives one entry under the mobile-number label,
        // while a blank email gives an empty email list.
        ArrayList<EmailsAndPhones> phones = new ArrayList<>();
        if (!phone.isEmpty()) {
            phones.add(new EmailsAndPhones(LocStringUtil.getString(activity, R.string.MOBILE_NUMBER_LBL_TAG), phone));
        }
        contact.setPhones(phones);
        ArrayList<EmailsAndPhones> emails = new ArrayList<>();
        if (!email.isEmpty()) {
            emails.add(new EmailsAndPhones(LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS), email));
        }
        contact.setEmails(emails);

        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        RequestObject requestObject = new RequestObject(BulkcontactsMessage.create(contacts), 10);
        // Stored before enqueue so that a stopCall from onDestroy reaches this call.
        serviceApiHelperAdd = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAdd.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                // Read into a local before the removal, so the call below does not depend on the
                // field that onDestroy clears.
                MemberAddListener addListener = listener;
                FragmentUtil.remove(activity);
                // Called after the pop, so the list that reloads is the visible screen.
                if (addListener != null) {
                    addListener.onMemberAdd();
                }
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Shared by server-reported failures and HTTP failures. The form is not removed, so the user
     * can retry with the same input.
     */
    private void onFailureResponse() {
        Lib.RemoveProgress();
        Lib.ShowErrorAlertDialog(activity, null, false);
    }
}

/*
 * Shows a form that takes a name plus either an email address or a phone number, depending on the
 * isEmail flag passed through the fragment arguments. newInstance packs the flag and the list of
 * existing entries into the arguments, and onCreate reads them back into fields. onCreateView
 * fills in the labels for the chosen mode and adds a text watcher to each field. Together the
 * watchers enable the add button only when the name is non-empty and the data matches the platform
 * pattern. A click rejects values already in the list and passes new ones to the listener given
 * through setListener.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.util.LocStringUtil;

import java.util.ArrayList;

public class AddPhoneOrEmailDialog extends DialogFragment {

    /**
     * Set in onAttach only when the host context is a FragmentActivity; every localized string and
     * color lookup in onCreateView goes through it.
     */
    private FragmentActivity activity;
    private boolean isEmail;
    private AddPhoneOrEmailDialogListener listener;
    /**
     * Existing entries used only for the duplicate check: a value counts as a duplicate when it
     * equals an entry's getValue() exactly.
     */
    private ArrayList<EmailsAndPhones> listPhoneOrEmail;

    public AddPhoneOrEmailDialog() {
    }

    /**
     * Both values travel in the arguments Bundle, under the same keys that onCreate reads back, so
     * they survive the framework recreating the fragment.
     */
    public static AddPhoneOrEmailDialog newInstance(boolean isEmail, ArrayList<EmailsAndPhones> listPhoneOrEmail) {
        AddPhoneOrEmailDialog fragment = new AddPhoneOrEmailDialog();
        Bundle args = new Bundle();
        args.putBoolean("isEmail", isEmail);
        args.putParcelableArrayList("listPhoneOrEmail", listPhoneOrEmail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is kept only in this field, not in the arguments; both add branches call it
     * directly when a new value is accepted.
     */
    public void setListener(AddPhoneOrEmailDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, isEmail stays false, so the dialog runs in phone mode and
        // listPhoneOrEmail stays null.
        if (getArguments() != null) {
            isEmail = getArguments().getBoolean("isEmail", false);
            listPhoneOrEmail = getArguments().getParcelableArrayList("listPhoneOrEmail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_phone_or_email_dialog, container, false);

        // The transparent window background lets the inflated layout supply its own shape, and
        // requestFeature must run before the dialog's content is set, which is why it sits here in
        // onCreateView.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        TextView tvTitle = view.findViewById(R.id.title_add_phone_email);
        TextView labelName = view.findViewById(R.id.label_input_name);
        EditText etName = view.findViewById(R.id.et_name);
        TextView labelData = view.findViewById(R.id.label_input_data);

        EditText etData = view.findViewById(R.id.et_data);
        Button btnAdd = view.findViewById(R.id.btn_add);
        TextView tvClose = view.findViewById(R.id.tv_close);
        TextView errorMessage = view.findViewById(R.id.error_message);

        tvClose.setText(LocStringUtil.getString(activity, R.string.CLOSE2_LBL_TAG));
        // Watchers fire only after an edit, so until the first keystroke the button keeps its
        // default enabled state with the brand tint; this is why both click handlers re-check the
        // same conditions.
        ViewCompat.setBackgroundTintList(btnAdd, ColorStateList.valueOf(Branding.clientColor));

        tvClose.setOnClickListener(v -> dismiss());

        labelName.setText(LocStringUtil.getString(activity, R.string.NAME2_LBL_TAG));

        // The mode picks the validation pattern, the labels, which listener method is called, the
        // duplicate message and the keyboard type.
        if (isEmail) {
            tvTitle.setText(LocStringUtil.getString(activity, R.string.ADD_EMAIL_LBL_TAG));
            labelData.setText(LocStringUtil.getString(activity, R.string.EMAIL2_LBL_TAG));
            btnAdd.setText(LocStringUtil.getString(activity, R.string.ADD_EMAIL_LBL_TAG));

            etData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!etName.getText().toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
                        ViewCompat.setBackgroundTintList(btnAdd, ColorStateList.valueOf(Branding.clientColor));
                        btnAdd.setEnabled(true);
                    } else {
                        ViewCompat.setBackgroundTintList(btnAdd,
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
                        btnAdd.setEnabled(false);
                    }
                }
            });

            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(etData.getText().toString()).matches()) {
                        ViewCompat.setBackgroundTintList(btnAdd, ColorStateList.valueOf(Branding.clientColor));
                        btnAdd.setEnabled(true);
                    } else {
                        ViewCompat.setBackgroundTintList(btnAdd,
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
                        btnAdd.setEnabled(false);
                    }
                }
            });

            btnAdd.setOnClickListener(v -> {
                String name = etName.getText().toString();
                String data = etData.getText().toString();
                if (!name.isEmpty() && !data.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
                    long countDuplicate = listPhoneOrEmail.stream().filter(item -> item.getValue().equals(data)).count();
                    // A new value is handed to addEmail and the dialog closes. A duplicate leaves
                    // the dialog open with the error shown, and nothing here hides that error on
                    // later edits.
                    if (countDuplicate == 0) {
                        listener.addEmail(name, data);
                        dismiss();
                    } else {
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(LocStringUtil.getString(activity, R.string.ALREADY_ADDED_EMAIL_MSG));
                    }
                }
            });
            // The input type only selects the email keyboard; validity is still decided by the
            // watchers and the click handler.
            etData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            // The phone branch mirrors the email branch, using Patterns.PHONE and the phone
            // strings.
            tvTitle.setText(LocStringUtil.getString(activity, R.string.ADD_PHONE_LBL_TAG));
            labelData.setText(LocStringUtil.getString(activity, R.string.PHONE_LBL2_TAG));
            btnAdd.setText(LocStringUtil.getString(activity, R.string.ADD_PHONE_LBL_TAG));

            etData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The number is checked but never normalised, so "555 0100" and "5550100" are
                    // different values for the duplicate check below.
                    if (!etName.getText().toString().isEmpty() && Patterns.PHONE.matcher(s.toString()).matches()) {
                        ViewCompat.setBackgroundTintList(btnAdd, ColorStateList.valueOf(Branding.clientColor));
                        btnAdd.setEnabled(true);
                    } else {
                        ViewCompat.setBackgroundTintList(btnAdd,
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
                        btnAdd.setEnabled(false);
                    }
                }
            });

            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty() && Patterns.PHONE.matcher(etData.getText().toString()).matches()) {
                        ViewCompat.setBackgroundTintList(btnAdd, ColorStateList.valueOf(Branding.clientColor));
                        btnAdd.setEnabled(true);
                    } else {
                        ViewCompat.setBackgroundTintList(btnAdd,
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
                        btnAdd.setEnabled(false);
                    }
                }
            });

            // As in email mode, the click re-validates because the button's enabled state is not
            // set until the first edit.
            btnAdd.setOnClickListener(v -> {
                String name = etName.getText().toString();
                String data = etData.getText().toString();
                if (!name.isEmpty() && !data.isEmpty() && Patterns.PHONE.matcher(data).matches()) {
                    long countDuplicate = listPhoneOrEmail.stream().filter(item -> item.getValue().equals(data)).count();
                    if (countDuplicate == 0) {
                        // Only a phone number with no exact match in the list reaches addPhone;
                        // otherwise the telephone duplicate message is shown and the dialog stays
                        // open.
                        listener.addPhone(name, data);
                        dismiss();
                    } else {
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(LocStringUtil.getString(activity, R.string.ALREADY_ADDED_TELEPHONE_MSG));
                    }
                }
            });

            // TYPE_CLASS_PHONE brings up the phone keypad but does not limit what can be pasted
            // in.
            etData.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        return view;
    }

    /**
     * In the fragment lifecycle onAttach runs before onCreate and onCreateView, so activity is
     * already set when the view is built.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Both callbacks receive the raw typed name and value. The dialog never adds them to
     * listPhoneOrEmail itself.
     */
    public interface AddPhoneOrEmailDialogListener {
        void addPhone(String name, String number);

        void addEmail(String name, String email);
    }

}

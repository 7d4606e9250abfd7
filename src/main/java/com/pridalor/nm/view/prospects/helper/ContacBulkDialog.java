/*
 * Builds bottom-sheet contents for picking contacts, for confirming a contact pick before adding a
 * photo, and for choosing one email or phone, and shows them in one reusable sheet. Each show
 * method inflates a fresh layout and wires its buttons to the listener. It then either swaps that
 * view into the existing sheet or creates the sheet. Contact taps fill selectedIndividualReps,
 * which Next hands to the listener. The cancel and completion handlers end in onEndProcess, which
 * dismisses the sheet and drops the activity, so the instance cannot show anything afterwards.
 */
package com.pridalor.nm.view.prospects.helper;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.Contact;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.commons.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.commons.custom.CustomEditText;
import com.pridalor.nm.view.prospects.adapter.ContactsListAdapter;
import com.pridalor.nm.view.prospects.adapter.PhoneOrEmailAdapter;
import com.pridalor.nm.view.prospects.listener.ContactBulkDialogListener;
import com.pridalor.nm.view.prospects.listener.PhoneOrEmailListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContacBulkDialog {
     /**
      * Contacts picked so far, in tap order. In single-select mode the adapter callback keeps it
      * to at most one entry.
      */
     final ArrayList<Contact> selectedIndividualReps = new ArrayList<>();
    /**
     * Held weakly so an open sheet does not keep the activity alive. onStop sets it to null, so no
     * show method may be called after onEndProcess.
     */
    private WeakReference<FragmentActivity> activity;
    /**
     * One sheet shared by all three show methods. It is null before the first show and after
     * onStop.
     */
    private CustomBottomSheetGenericView bottomSheetMain;
    final ContactBulkDialogListener listener;
    /**
     * True lets several contacts be checked and asks for confirmation on Next. False keeps a
     * single pick and passes it on at once. The constructor always overwrites this default.
     */
    private boolean multiSelector = true;

    public ContacBulkDialog(FragmentActivity activity, ContactBulkDialogListener listener, boolean multiSelector) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
        this.multiSelector = multiSelector;
    }

    /**
     * Shows a two-button prompt: Select Contact tells the listener to start a contact pick and
     * closes the sheet, while Cancel only closes it.
     */
    public void showConfirmSelectContactToGetPhoto() {


        final View view = LayoutInflater.from(activity.get()).inflate(R.layout.view_confirm_select_photo, null);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnSelectContact = view.findViewById(R.id.btn_select_contact);
        TextView tvTitle = view.findViewById(R.id.tv_add_photo);

        btnCancel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));
        btnSelectContact.setText(LocStringUtil.getString(activity.get(), R.string.SELECT_CONTACT_TAG));
        tvTitle.setText(LocStringUtil.getString(activity.get(), R.string.TO_ADD_PHOTO_TAG));

        btnCancel.setOnClickListener(v -> {
            onEndProcess();
        });

        btnSelectContact.setOnClickListener(v -> {
            // The listener runs before onEndProcess, while the sheet is still up and the activity
            // reference is still set.
            listener.confirmSelectContact();
            onEndProcess();
        });
        // An existing sheet gets its content replaced rather than a second sheet being stacked.
        // show is skipped when the sheet is already visible.
        if (bottomSheetMain != null) {
            bottomSheetMain.updateView(null, false, false, view);
        } else {
            bottomSheetMain = new CustomBottomSheetGenericView(activity.get(), null, false, false, view);
        }

        if (!bottomSheetMain.isShowing()) {
            bottomSheetMain.show();
        }


    }

    /**
     * Shows the searchable contact list built by membersWithLabel, with Cancel and Next. Checks
     * and unchecks feed selectedIndividualReps through the adapter callback.
     */
    public void displayNewChatDialog(ArrayList<Contact> contacts) {
        ArrayList<Object> memberList = membersWithLabel(contacts);
        final View view = LayoutInflater.from(activity.get()).inflate(R.layout.view_contact_bulk, null);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_label);
        TextView nextLabel = view.findViewById(R.id.tv_next);
        TextView title_dialog = view.findViewById(R.id.tv_title_dialog);
        RecyclerView rv_contacts = view.findViewById(R.id.rv_contacts);
        EditText tvSearch = view.findViewById(R.id.tv_search);

        nextLabel.setText(LocStringUtil.getString(activity.get(), R.string.NEXT_LBL2_TAG));
        tvCancel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));
        title_dialog.setText(LocStringUtil.getString(activity.get(), R.string.ADD_CONTACTS_LBL_TAG));

        tvCancel.setOnClickListener(v -> {
            onEndProcess();
        });

        nextLabel.setOnClickListener(v -> {
            if (multiSelector){
                // In multi-select mode with nothing picked, Next just closes the sheet. Otherwise
                // it asks first and formats the pick count into the message, so three picks put 3
                // in the text.
                if (selectedIndividualReps.size() > 0) {
                    Lib.ShowAlertDialog(activity.get(), LocStringUtil.getString(activity.get(), R.string.ADD_CONTACTS_LBL_TAG), String.format(LocStringUtil.getString(activity.get(), R.string.ADD_CONTACTS_MESSAGE_LBL_TAG), selectedIndividualReps.size()), LocStringUtil.getString(activity.get(), R.string.ADD_CONTACTS_LBL_TAG)
                            , okButton -> {
                                // Rechecked inside the OK handler. The OK button's tag holds the
                                // alert Dialog, which is dismissed before the sheet closes.
                                if (selectedIndividualReps.size() > 0) {
                                    listener.addContacts(selectedIndividualReps);
                                    ((Dialog) okButton.getTag()).dismiss();
                                    onEndProcess();
                                }
                            }).show();
                } else {
                    onEndProcess();
                }
            }else {
                // Single-select mode skips confirmation and passes the list even when it is empty,
                // so the listener may receive zero contacts.
                listener.addContacts(selectedIndividualReps);
                onEndProcess();

            }
        });

        rv_contacts.setHasFixedSize(true);
        rv_contacts.setLayoutManager(new LinearLayoutManager(activity.get(), RecyclerView.VERTICAL, false));
        ContactsListAdapter adapter = new ContactsListAdapter(activity.get(), contact -> {
            // A getIsChecked() value of 1 counts as checked; any other value counts as unchecked.
            if (contact.getIsChecked() == 1) {

                if (multiSelector){
                    selectedIndividualReps.add(contact);
                }else {
                    // Clearing first makes the latest pick replace the previous one.
                    selectedIndividualReps.clear();
                    selectedIndividualReps.add(contact);
                }




            } else {
                if (multiSelector){
                    // remove relies on Contact equality. In single-select mode, unchecking empties
                    // the list whichever contact was unchecked.
                    selectedIndividualReps.remove(contact);
                }else {
                    selectedIndividualReps.clear();
                }


            }
        }, multiSelector);
        adapter.setMemberList(memberList);
        rv_contacts.setAdapter(adapter);
        // Filtering runs on the keyboard's search action and after every edit, always on trimmed
        // text, so a query of only spaces filters with an empty string.
        tvSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String newText = tvSearch.getText().toString().trim();
                adapter.filter(newText);
                return true;
            }
            return false;
        });
        tvSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString().trim();
                adapter.filter(newText);
            }
        });
        if (bottomSheetMain != null) {
            bottomSheetMain.updateView(null, false, false, view);
        } else {
            bottomSheetMain = new CustomBottomSheetGenericView(activity.get(), null, false, false, view);
        }

        if (!bottomSheetMain.isShowing()) {
            bottomSheetMain.show();
        }

    }
    /**
     * Interleaves header strings with contacts for the list. Before the first contact with a given
     * upper-cased first character it adds that character once, and blank names share one ""
     * header. Headers appear in first-seen order and never repeat, so Ann, Bob, Al gives "A", Ann,
     * "B", Bob, Al. Null input gives an empty list.
     */
    public static ArrayList<Object> membersWithLabel(ArrayList<Contact> members) {
        ArrayList<Object> memberList = new ArrayList<>();
        if (members != null) {

            for (int i = 0; i < members.size(); i++) {
                Contact member = members.get(i);
                if (!member.getName().trim().isEmpty()) {
                    String abc = String.valueOf(member.getName().charAt(0)).toUpperCase();
                    if (!memberList.contains(abc)) {
                        memberList.add(abc);
                    }
                } else {
                    if (!memberList.contains("")) {
                        memberList.add("");
                    }
                }
                memberList.add(member);
            }

        }

        return memberList;
    }
    /**
     * Lists the given emails and phones. Tapping one hands it to the listener argument, which
     * shadows the field, and then closes the sheet.
     */
    public void showSelectEmailOrPhoneDialog(ArrayList<EmailsAndPhones> emailAndPhones, PhoneOrEmailListener listener){
        final View view = LayoutInflater.from(activity.get()).inflate(R.layout.view_select_email_or_phone, null);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        RecyclerView rvEmailAndPhones  = view.findViewById(R.id.rel_email_phone);

        rvEmailAndPhones.setHasFixedSize(true);
        rvEmailAndPhones.setLayoutManager(new LinearLayoutManager(activity.get()));
        PhoneOrEmailAdapter adapter = new PhoneOrEmailAdapter(emailAndPhones, phone -> {
            listener.selectItem(phone);
            onEndProcess();
        });

        rvEmailAndPhones.setAdapter(adapter);
        btnCancel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));

        btnCancel.setOnClickListener(v -> {
            onEndProcess();
        });

        if (bottomSheetMain != null) {
            bottomSheetMain.updateView(null, false, false, view);
        } else {
            bottomSheetMain = new CustomBottomSheetGenericView(activity.get(), null, false, false, view);
        }

        if (!bottomSheetMain.isShowing()) {
            bottomSheetMain.show();
        }
    }
    /**
     * Every button handler here exits through this method, which only forwards to onStop.
     */
    final void onEndProcess() {
        onStop();
    }

    /**
     * Dismisses a sheet still showing, since no tap on it could close it afterwards.
     */
    public void onStop() {
        if (bottomSheetMain != null) {
            bottomSheetMain.dismiss();
        }
        activity = null;
        bottomSheetMain = null;
    }
    /**
     * Hides the keyboard only when removeFocus is true, then empties the field, which fires any
     * text watchers attached to it.
     */
    private void cancelSearch(CustomEditText searchEditText, boolean removeFocus) {

        if (removeFocus) {
            Lib.hideSoftKeyboard(activity.get(), searchEditText);
        }
        searchEditText.setText("");
    }
}

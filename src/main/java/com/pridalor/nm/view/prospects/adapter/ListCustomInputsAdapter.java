/*
 * Binds a list of email-or-phone entries to editable rows, each with a label, an input field and
 * add and delete controls. The constructor and setListEmailOrPhone copy the given entries into the
 * adapter's own list, so later changes to the caller's list show up only after another
 * setListEmailOrPhone call. On every bind the row's input field is handed to the listener's
 * onValueSet. Taps on add or delete go to the listener methods for the adapter's kind. The adapter
 * changes its list only through setListEmailOrPhone.
 */
package com.pridalor.nm.view.prospects.adapter;

import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.util.LocStringUtil;

import java.util.ArrayList;

/**
 * Shows one editable row per email or phone entry. One adapter holds only one kind, chosen by
 * isEmail.
 */
public class ListCustomInputsAdapter extends RecyclerView.Adapter<ListCustomInputsAdapter.ViewHolderListCustomInputsPhoneOrEmail> {
    /**
     * Callbacks from the rows. Add and delete come in an email pair and a phone pair, and only the
     * pair that matches isEmail is ever wired to a row.
     */
    public interface ListCustomInputsAdapterListener {
        void onValueSet(EditText editText, int position, boolean isEmail);

        void onClickAddEmail();

        void onClickAddPhone();

        void onClickDeleteEmail(EmailsAndPhones itemToDelete);

        void onClickDeletePhone(EmailsAndPhones itemToDelete);
    }
    // region fields

    private ArrayList<EmailsAndPhones> listEmailOrPhone = new ArrayList<>();
    private final boolean isEmail;

    private final FragmentActivity activity;
    private final ListCustomInputsAdapterListener listener;

    // endregion

    //region constructor

    public ListCustomInputsAdapter(boolean isEmail, FragmentActivity activity, ArrayList<EmailsAndPhones> listEmailOrPhone, ListCustomInputsAdapterListener listener) {
        this.isEmail = isEmail;
        // Copies the element references into a list the adapter owns, so the caller's list object
        // itself is not kept.
        this.listEmailOrPhone.addAll(listEmailOrPhone);
        this.activity = activity;

        this.listener = listener;
    }

    //endregion

    // region public methods

    public void setListEmailOrPhone(ArrayList<EmailsAndPhones> listEmailOrPhone) {
        // Replaces the contents in place and rebinds every row, because positions and the
        // add/delete layout of every row can shift.
        this.listEmailOrPhone.clear();
        this.listEmailOrPhone.addAll(listEmailOrPhone);
        notifyDataSetChanged();
    }

    // endregion

    // region overrided methods

    @Override
    public ViewHolderListCustomInputsPhoneOrEmail onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_input_phone_or_email, parent, false);
        return new ViewHolderListCustomInputsPhoneOrEmail(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderListCustomInputsPhoneOrEmail holder, final int position) {
        try {
            final EmailsAndPhones emailOrPhone = listEmailOrPhone.get(position);

            // Writes a default label into the entry itself when its name is empty, so the model
            // keeps that label after binding. For example, an unnamed phone entry gets the
            // MOBILE_NUMBER_LBL_TAG text. A null name throws here and ends the bind in the catch
            // below.
            emailOrPhone.setName(!emailOrPhone.getName().isEmpty() ? emailOrPhone.getName() : isEmail ? LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS) : LocStringUtil.getString(activity, R.string.MOBILE_NUMBER_LBL_TAG)); // Default value for empties

            holder.titleProspectEdit.setText(emailOrPhone.getName());
            holder.memberDetailEditContactET.setText(emailOrPhone.getValue());

            if (isEmail) {
                holder.lblAdd.setText(LocStringUtil.getString(activity, R.string.ADD_EMAIL_LBL_TAG));
                holder.lblDelete.setText(LocStringUtil.getString(activity, R.string.DELETE_EMAIL_LBL_TAG));

                holder.layoutAdd.setOnClickListener(v -> listener.onClickAddEmail());
                // The delete callback receives the entry object captured at bind time, not its
                // position.
                holder.layoutDelete.setOnClickListener(v -> listener.onClickDeleteEmail(emailOrPhone));

                // Email rows get the email-address text variant; phone rows below get the phone
                // input class.
                holder.memberDetailEditContactET.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            } else {
                holder.lblAdd.setText(LocStringUtil.getString(activity, R.string.ADD_PHONE_LBL_TAG));
                holder.lblDelete.setText(LocStringUtil.getString(activity, R.string.DELETE_PHONE_LBL_TAG));

                holder.layoutAdd.setOnClickListener(v -> listener.onClickAddPhone());
                holder.layoutDelete.setOnClickListener(v -> listener.onClickDeletePhone(emailOrPhone));

                holder.memberDetailEditContactET.setInputType(TYPE_CLASS_PHONE);
            }

            // Runs on every bind, including rebinds of a recycled EditText, with the current
            // position and kind.
            listener.onValueSet(holder.memberDetailEditContactET, position, isEmail);
            // Delete starts visible and add shows only on the last row, then a one-entry list
            // hides delete so a lone entry has no delete control. For example, with 3 entries rows
            // 0 and 1 show delete only and row 2 shows both; with 1 entry the row shows add only.
            holder.layoutDelete.setVisibility(View.VISIBLE);

            if (position == listEmailOrPhone.size() - 1){
                holder.layoutAdd.setVisibility(View.VISIBLE);
            } else {
                holder.layoutAdd.setVisibility(View.GONE);
            }

            if (1 == listEmailOrPhone.size()){
                holder.layoutDelete.setVisibility(View.GONE);
                holder.layoutAdd.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return listEmailOrPhone.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no view lookups.
     */
    static class ViewHolderListCustomInputsPhoneOrEmail extends RecyclerView.ViewHolder {

        EditText memberDetailEditContactET;
        TextView titleProspectEdit;
        TextView lblAdd;
        TextView lblDelete;
        View layoutAdd;
        View layoutDelete;

        public ViewHolderListCustomInputsPhoneOrEmail(View itemView) {
            super(itemView);
            memberDetailEditContactET = itemView.findViewById(R.id.memberDetailEditContactET);
            titleProspectEdit = itemView.findViewById(R.id.title_prospect_edit);
            layoutAdd = itemView.findViewById(R.id.layout_add);
            lblAdd = itemView.findViewById(R.id.lbl_add);
            layoutDelete = itemView.findViewById(R.id.layout_delete);
            lblDelete = itemView.findViewById(R.id.lbl_delete);

        }

    }
    // endregion

}

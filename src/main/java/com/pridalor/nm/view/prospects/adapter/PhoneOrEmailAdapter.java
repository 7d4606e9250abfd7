/*
 * Lists phone numbers or email addresses as buttons and reports the tapped entry to a
 * PhoneOrEmailListener. The adapter keeps the caller's list object itself rather than a copy, so
 * it reads whatever that list holds at bind time and at tap time.
 */
package com.pridalor.nm.view.prospects.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pridalor.nm.R;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.view.prospects.listener.PhoneOrEmailListener;

import java.util.ArrayList;

public class PhoneOrEmailAdapter extends RecyclerView.Adapter<PhoneOrEmailAdapter.ViewHolderServersList> {

    /**
     * Shared with the caller; the adapter only reads from it.
     */
    private final ArrayList<EmailsAndPhones> emailsAndPhones;

    private final PhoneOrEmailListener listener;

    public PhoneOrEmailAdapter(ArrayList<EmailsAndPhones> emailsAndPhones, PhoneOrEmailListener listener) {
        this.emailsAndPhones = emailsAndPhones;
        this.listener = listener;
    }


    @NonNull
    @Override
    public PhoneOrEmailAdapter.ViewHolderServersList onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_telephone_or_email, parent, false);
        return new PhoneOrEmailAdapter.ViewHolderServersList(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhoneOrEmailAdapter.ViewHolderServersList holder, int position) {

        EmailsAndPhones phoneOrEmail = emailsAndPhones.get(position);
        String phoneString = phoneOrEmail.getValue();

        holder.tvPhoneEmail.setText(phoneString);
        holder.tvPhoneEmail.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Looks up the entry by the holder's adapter position at tap time, not by the
                // bind-time position, so the callback follows the row if items shift.
                listener.selectItem(emailsAndPhones.get(holder.getAdapterPosition()));
            }
        });

        // Reset to visible first because holders are recycled, then only the last row hides it.
        // For example, with 3 entries rows 0 and 1 show a divider and row 2 does not.
        holder.divider.setVisibility(View.VISIBLE);

        if (position + 1 == emailsAndPhones.size()) {
            holder.divider.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return emailsAndPhones.size();
    }

    /**
     * Caches the button, the root layout and the divider of an inflated row.
     */
    static class ViewHolderServersList extends RecyclerView.ViewHolder {

        MaterialButton tvPhoneEmail;
        View ctLayoutMain;
        View divider;
        public ViewHolderServersList(@NonNull View itemView) {
            super(itemView);

            tvPhoneEmail = itemView.findViewById(R.id.btn_phone_email);
            ctLayoutMain = itemView.findViewById(R.id.layout_versions_list);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}

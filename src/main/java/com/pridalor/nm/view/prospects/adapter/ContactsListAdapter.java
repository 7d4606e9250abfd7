/*
 * Shows a sectioned list in which String items are letter headers and Contact items are rows, and
 * picks the row layout by the item's type. setMemberList keeps a full copy and a shown copy.
 * filter rebuilds only the shown copy, so ticks, which live on the Contact objects, survive
 * filtering. In single-select mode a tap clears the tick on every contact, shown or hidden, before
 * setting the tapped one.
 */
package com.pridalor.nm.view.prospects.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.model.Contact;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Address-book contacts under letter headers. The list mixes String headers and Contact rows. A
 * tap ticks or unticks a contact (single-select unticks the others first) and then reports it.
 */
public class ContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTACT = 1;

    private final FragmentActivity activity;
    private final ContactsListAdapterListener listener;
    private final boolean multiSelect;
    /**
     * Every header and contact given to setMemberList.
     */
    private final ArrayList<Object> allItems = new ArrayList<>();
    /**
     * What is shown: allItems, or the part that matches the filter.
     */
    private final ArrayList<Object> items = new ArrayList<>();

    public ContactsListAdapter(FragmentActivity activity, ContactsListAdapterListener listener, boolean multiSelect) {
        this.activity = activity;
        this.listener = listener;
        this.multiSelect = multiSelect;
    }

    public void setMemberList(ArrayList<Object> memberList) {
        // The caller's list is copied rather than kept, so later changes to it do not alter what
        // is shown.
        allItems.clear();
        allItems.addAll(memberList);
        items.clear();
        items.addAll(allItems);
        notifyDataSetChanged();
    }

    /**
     * Keeps the contacts whose full name contains the text, ignoring case, each under its header.
     * Headers with no matching contact are dropped. Empty text shows everything.
     */
    public void filter(String text) {
        items.clear();
        if (text == null || text.isEmpty()) {
            items.addAll(allItems);
        } else {
            String query = text.toLowerCase(Locale.getDefault());
            // Holds the last header seen. It is added only just before its first matching contact
            // and then cleared, so it never appears twice. Example with query "bo" over A, Anna
            // Adams, B, Ben Cole, Bob Baker: A is never added, Ben Cole fails, Bob Baker matches,
            // and the result is B, Bob Baker.
            Object pendingHeader = null;
            // Any item that is not a String is cast to Contact, so the list given to setMemberList
            // must hold only those two types.
            for (Object item : allItems) {
                if (item instanceof String) {
                    pendingHeader = item;
                } else if (getFullName((Contact) item).toLowerCase(Locale.getDefault()).contains(query)) {
                    if (pendingHeader != null) {
                        items.add(pendingHeader);
                        pendingHeader = null;
                    }
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? TYPE_HEADER : TYPE_CONTACT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_HEADER) {
            return new ViewHolderHeader(inflater.inflate(R.layout.row_contact_header, parent, false));
        }
        return new ViewHolderContact(inflater.inflate(R.layout.row_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof ViewHolderHeader) {
            ((ViewHolderHeader) holder).tvHeader.setText((String) item);
            return;
        }

        ViewHolderContact contactHolder = (ViewHolderContact) holder;
        Contact contact = (Contact) item;
        contactHolder.tvName.setText(getFullName(contact));
        // Only the value 1 counts as ticked. Any other value shows the empty mark.
        if (contact.getIsChecked() == 1) {
            contactHolder.ivCheck.setImageResource(R.drawable.ic_active_checkmark);
            ImageViewCompat.setImageTintList(contactHolder.ivCheck, ColorStateList.valueOf(Branding.clientColor));
        } else {
            contactHolder.ivCheck.setImageResource(R.drawable.ic_non_selected);
            // The tint is cleared so that a reused row does not keep the brand colour.
            ImageViewCompat.setImageTintList(contactHolder.ivCheck, null);
        }

        contactHolder.itemView.setOnClickListener(v -> {
            // Decided before the others are cleared, so in single-select mode a tap on the ticked
            // contact unticks it instead of ticking it again.
            boolean check = contact.getIsChecked() != 1;
            if (!multiSelect) {
                // Goes over allItems, not items, so contacts hidden by the filter are unticked
                // too.
                for (Object other : allItems) {
                    if (other instanceof Contact) {
                        ((Contact) other).setIsChecked(0);
                    }
                }
            }
            contact.setIsChecked(check ? 1 : 0);
            // All rows are redrawn, because one tap can change the ticks on other rows.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onContact(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static String getFullName(Contact contact) {
        // A null last name gives the first name alone, so "Anna" and not "Anna null". The trim
        // drops the space left by an empty last name.
        String lastName = contact.getLastName() == null ? "" : contact.getLastName();
        return (contact.getName() + " " + lastName).trim();
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView tvHeader;

        ViewHolderHeader(@NonNull View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tv_contact_header);
        }
    }

    static class ViewHolderContact extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivCheck;

        ViewHolderContact(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_contact_name);
            ivCheck = itemView.findViewById(R.id.iv_contact_check);
        }
    }

    public interface ContactsListAdapterListener {
        void onContact(Contact contact);
    }
}

/*
 * Shows members as rows with a name, a status text and its relative time, a state image, a
 * follow-up bell, a tag marker and, in edit mode, a check icon. setMemberList copies the given
 * members into the adapter's own list and rebinds everything. onBindViewHolder then builds each
 * row from its MemberItem and the shared flags editModeEnabled and hideBells. User actions reach
 * the listener as a MemberActions value, together with the item and the position captured when the
 * row was bound. While editModeEnabled is true, taps on the state image, the bell or the row flip
 * the item's checked flag through setCheck instead of doing their usual action, and a long press
 * does nothing beyond consuming the event.
 */
package com.pridalor.nm.view.prospects.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.commons.custom.CustomClientImageView;
import com.pridalor.nm.view.prospects.MemberActions;
import com.pridalor.nm.view.prospects.helper.ProspectStateHelper;
import com.pridalor.nm.view.prospects.listener.MemberListAdapterListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolderMember> {
    /**
     * Adapter-owned list of the members. Checked flags are toggled on these same objects.
     */
    private final ArrayList<MemberItem> memberList = new ArrayList<>();
    /**
     * -1 stands for no selected row.
     */
    private int selectedPos = -1;
    private boolean editModeEnabled;
    private final FragmentActivity activity;
    private final MemberListAdapterListener listener;
    /**
     * When true, the follow-up bell is GONE on every row.
     */
    private final boolean hideBells;

    public MemberListAdapter(FragmentActivity activity, MemberListAdapterListener listener, boolean hideBells) {
        this.activity = activity;
        this.listener = listener;
        this.hideBells = hideBells;
    }

    @Override
    public ViewHolderMember onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_member, parent, false);
        return new ViewHolderMember(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolderMember holder, final int position) {
        try {
            final MemberItem memberItem = memberList.get(position);

            // The last row gets 72dp of bottom padding instead of 12dp, which leaves extra space
            // below the end of the list. Every other row gets 12dp top and bottom. Both branches
            // set padding because holders are reused across positions.
            if (memberList.size() - 1 == position) {
                holder.labelParentProspects.setPadding(0, Lib.convertDpToPixel(activity, 12), 0, Lib.convertDpToPixel(activity, 72));
            } else {
                holder.labelParentProspects.setPadding(0, Lib.convertDpToPixel(activity, 12), 0, Lib.convertDpToPixel(activity, 12));
            }

            // Without a history date the text is cleared, so a recycled row does not keep another
            // member's date.
            if (memberItem.getMemberHistoryDateTime() != null) {
                holder.tvHistoryStatusDate.setText(Lib.dateToPrettyTime(activity, memberItem.getMemberHistoryDateTime()));
            } else {
                holder.tvHistoryStatusDate.setText("");
            }

            holder.ivState.setUseClientColor(true);

            if (hideBells) {
                holder.ivFollowUp.setVisibility(View.GONE);
            } else {
                holder.ivFollowUp.setVisibility(View.VISIBLE);
            }
            // This has its own try, so a missing state or a failed image load still lets the rest
            // of the row bind. A remote image is used first; otherwise a drawable id other than -1
            // is loaded through Picasso.
            try {
                ProspectState prospect = ProspectStateHelper.getInstance().getProspectStateByValue(memberItem.getState());
                if (prospect.getImage() != null) {
                    Lib.loadImage(holder.ivState, prospect.getImage());
                } else if (prospect.getImageDrawable() != -1) {
                    Picasso.get().load(prospect.getImageDrawable()).into(holder.ivState);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // First and last name joined by one space; String.format prints a null part as the
            // text null.
            holder.tvName.setText(String.format("%s %s", memberItem.getFirstName(), memberItem.getLastName()));
            // A non-empty status is shown in the client color, and a null or empty status clears
            // the field.
            if (memberItem.getMemberHistoryStatusText() != null && memberItem.getMemberHistoryStatusText().length() > 0) {
                holder.tvHistoryStatus.setText(memberItem.getMemberHistoryStatusText());
                holder.tvHistoryStatus.setTextColor(Branding.clientColor);
            } else {
                holder.tvHistoryStatus.setText("");
            }

            // The check icon is tinted with the client color and then passed to
            // StartupActivity.setColorToImage. Its image follows the item's checked flag.
            if (this.editModeEnabled) {
                holder.ivEditCheck.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(holder.ivEditCheck, ColorStateList.valueOf(Branding.clientColor));
                StartupActivity.setColorToImage(holder.ivEditCheck);
                if (memberItem.isChecked()) {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_active_checkmark);
                } else {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_non_selected);
                }
            } else {
                holder.ivEditCheck.setVisibility(View.GONE);
            }

            // Any non-null reminder string, even an empty one, counts as a scheduled follow-up and
            // shows the active bell in the client color. Otherwise the plain bell is shown without
            // the client color.
            if (memberItem.getReminderScheduleDateTimeStr() != null) {
                holder.ivFollowUp.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bell_active));
                holder.ivFollowUp.setUseClientColor(true);
            } else {
                holder.ivFollowUp.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bell));
                holder.ivFollowUp.setUseClientColor(false);
            }

            // Three cases. Null tags remove the icon and its space (GONE), a non-empty list shows
            // it, and an empty list hides it but keeps its space (INVISIBLE).
            if (memberItem.getCustomTags() == null) {
                holder.ivTag.setVisibility(View.GONE);
            } else if (!memberItem.getCustomTags().isEmpty()) {
                holder.ivTag.setVisibility(View.VISIBLE);
            } else {
                holder.ivTag.setVisibility(View.INVISIBLE);
            }

            // Outside edit mode, a tap on the state image asks the listener to change the member's
            // state. A null listener makes the tap do nothing.
            holder.ivState.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.CHANGE_STATE);
                        }
                    }
                }
            });

            holder.mainView.setOnClickListener(v -> {
                if (editModeEnabled) {
                    setCheck(memberItem, position);
                } else {
                    if (position == selectedPos) {
                        selectedPos = -1;
                    } else {
                        selectedPos = position;
                    }
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onMember(memberItem, position, MemberActions.CHANGED_SELECTED_POS);
                    }
                }
            });

            // Acts only outside edit mode. It returns true, so lifting the finger after the long
            // press does not also click the row (which would open the details).
            holder.mainView.setOnLongClickListener(v -> {
                if (!editModeEnabled) {
                    if (listener != null) {
                        listener.onMember(memberItem, position, MemberActions.DELETE_MEMBER);
                    }
                }
                return true;
            });

            // In edit mode this toggles the check. Otherwise it asks the listener to show the
            // member's details.
            holder.itemView.setOnClickListener(v -> {
                if (editModeEnabled) {
                    setCheck(memberItem, position);
                } else {
                    if (listener != null) {
                        listener.onMember(memberItem, position, MemberActions.SHOW_DETAILS);
                    }
                }
            });

            // In edit mode this toggles the check. Otherwise it asks the listener to set a
            // follow-up for the member.
            holder.ivFollowUp.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SET_FOLLOW_UP);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * Flips the checked flag on the item, stores it back at its position, rebinds only that row so
     * the check icon updates, and then reports CHECK. For example, an unchecked member becomes
     * checked and its row then shows ic_active_checkmark.
     */
    private void setCheck(MemberItem memberItem, int position) {
        memberItem.setChecked(!memberItem.isChecked());
        memberList.set(position, memberItem);
        notifyItemChanged(position);
        if (listener != null) {
            listener.onMember(memberItem, position, MemberActions.CHECK);
        }
    }

    /**
     * Stores the selection and rebinds every row.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    /**
     * Copies the given members into the adapter's own list and rebinds every row.
     */
    public void setMemberList(ArrayList<MemberItem> memberList) {
        this.memberList.clear();
        this.memberList.addAll(memberList);
        notifyDataSetChanged();
    }

    /**
     * mainView is the row root itself, the same view as itemView.
     */
    static class ViewHolderMember extends RecyclerView.ViewHolder {
        CustomClientImageView ivState, ivFollowUp, ivTag;
        TextView tvName, tvHistoryStatus, tvHistoryStatusDate;
        ImageView ivEditCheck;
        RelativeLayout nonEditParentView;
        RelativeLayout labelParentProspects;
        View mainView;

        ViewHolderMember(@NonNull View itemView) {
            super(itemView);
            ivState = itemView.findViewById(R.id.memberListPhotoIV);
            tvName = itemView.findViewById(R.id.memberListNameTV);
            tvHistoryStatus = itemView.findViewById(R.id.memberListHistoryStatusTV);
            tvHistoryStatusDate = itemView.findViewById(R.id.memberListHistoryStatusDateTV);
            ivFollowUp = itemView.findViewById(R.id.memberListMoreIV);
            ivEditCheck = itemView.findViewById(R.id.memberListRowEditModeIV);
            nonEditParentView = itemView.findViewById(R.id.memberListRowNonEditModeRL);
            ivTag = itemView.findViewById(R.id.tag);
            labelParentProspects = itemView.findViewById(R.id.label_parent_prospects);
            mainView = itemView;
        }
    }
}

/*
 * Shows the content items of one category in a two-column grid and sends a tapped item to one
 * member. newInstance packs the arguments into a bundle that onCreate reads back. onCreateView
 * builds the header and starts the list request, whose answer fills the grid or shows the empty
 * label. A tap runs shareItem, which picks the member's phone or email, and then sendShare, which
 * posts the invite and on success may close the screen and notifies the listener. onDestroy stops
 * both requests before clearing the fields their callbacks use.
 */
package com.pridalor.nm.view.medias;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.model.message.MediaListMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.prospects.helper.ContacBulkDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid of the content items of one category, to share with a member. Tapping an item sends it
 * (Type 5) to the member through one of the member's phones or emails, picked by the user when
 * there are several.
 */
public class MediaGridFragment extends ExtFragment {

    /**
     * Invite Method values: by text message to a phone, or by email. METHOD_DEFAULT lets the
     * server use the member's own phone or email.
     */
    static final int METHOD_DEFAULT = 0;
    /**
     * In sendShare, METHOD_TEXT goes with a telephone id and METHOD_EMAIL with an email id, while
     * METHOD_DEFAULT sends neither.
     */
    static final int METHOD_TEXT = 1;
    static final int METHOD_EMAIL = 2;

    /**
     * Set in onAttach only when the host is a FragmentActivity, and cleared in onDestroy; the
     * strings, dialogs and requests all take their context from it.
     */
    private FragmentActivity activity;
    private MediaGridFragmentListener listener;
    /**
     * Kept so onDestroy can stop the list request and the share request; each is set when its
     * request is enqueued.
     */
    private ServiceApiHelper serviceApiHelperList, serviceApiHelperShare;
    private String categoryId;
    private String title;
    private String subtitle;
    /**
     * Read from the arguments. shareItem, sendShare and isEmail dereference it directly, so the
     * screen needs a member to share with.
     */
    private MemberItem member;
    /**
     * When true the screen closes once an item has been shared.
     */
    private boolean closeOnShare;

    /**
     * Fragments need a public empty constructor so the system can recreate them; the data comes
     * back from the arguments bundle instead.
     */
    public MediaGridFragment() {
    }

    /**
     * The second argument is not used.
     */
    public static MediaGridFragment newInstance(String categoryId, Object unused, String title, String subtitle, MemberItem member, boolean closeOnShare) {
        MediaGridFragment fragment = new MediaGridFragment();
        // These keys must match the ones onCreate reads. The bundle survives recreation of the
        // fragment, unlike plain fields.
        Bundle args = new Bundle();
        args.putString("CategoryId", categoryId);
        args.putString("Title", title);
        args.putString("Subtitle", subtitle);
        args.putParcelable("MemberItem", member);
        args.putBoolean("CloseOnShare", closeOnShare);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called once an item has been shared with the member.
     */
    public void setListener(MediaGridFragmentListener listener) {
        // A plain field, not an argument, so a fragment recreated by the system has no listener
        // until it is set again.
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
        // Without arguments the fields keep their defaults: null strings, no member and
        // closeOnShare false.
        if (getArguments() != null) {
            categoryId = getArguments().getString("CategoryId");
            title = getArguments().getString("Title");
            subtitle = getArguments().getString("Subtitle");
            member = getArguments().getParcelable("MemberItem");
            closeOnShare = getArguments().getBoolean("CloseOnShare");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parentView is also read by the list callback, which checks it before touching the views.
        parentView = inflater.inflate(R.layout.fragment_media_grid, container, false);

        TextView tvBack = parentView.findViewById(R.id.tv_back_media);
        TextView tvTitle = parentView.findViewById(R.id.tv_title_media);
        TextView tvSubtitle = parentView.findViewById(R.id.tv_subtitle_media);
        RecyclerView rvMedia = parentView.findViewById(R.id.rv_media);

        tvBack.setText(LocStringUtil.getString(activity, R.string.CLOSE2_LBL_TAG));
        tvBack.setTextColor(Branding.clientColor);
        tvBack.setOnClickListener(v -> onBackPressed());
        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);

        // The adapter is set only when the answer arrives in loadItems, so the grid stays empty
        // until then.
        rvMedia.setLayoutManager(new GridLayoutManager(activity, 2));
        loadItems(rvMedia);
        return parentView;
    }

    @Override
    public void onDestroy() {
        // Stopped first so no callback reaches the fields cleared below.
        if (serviceApiHelperList != null) {
            serviceApiHelperList.stopCall();
        }
        if (serviceApiHelperShare != null) {
            serviceApiHelperShare.stopCall();
        }
        serviceApiHelperList = null;
        serviceApiHelperShare = null;
        listener = null;
        member = null;
        activity = null;
        super.onDestroy();
    }

    private void loadItems(RecyclerView rvMedia) {
        // The category id selects the items; the answer is handled in onMsgReceive, which reads
        // its Items array.
        RequestObject requestObject = new RequestObject(MediaListMessage.create(categoryId), 30);
        serviceApiHelperList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperList.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                ArrayList<JSONObject> items = Lib.copyToJsonArrayList(response.optJSONArray("Items"));
                // The views are updated only while parentView is set. The empty label shows only
                // for an empty list: zero items give VISIBLE, three items give GONE.
                if (parentView != null) {
                    TextView tvEmpty = parentView.findViewById(R.id.tv_empty_media);
                    tvEmpty.setText(LocStringUtil.getString(activity, R.string.NO_CONTENT_LBL));
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    // Each answer gets a fresh adapter, holding the list as returned.
                    rvMedia.setAdapter(new MediaAdapter(items));
                }
            }

            @Override
            public void onMsgFailure(String msg) {
                // Server-reported failures and transport failures end the same way, in one error
                // alert.
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * With several phones and emails the user picks one; with one it is used; with none the
     * server uses the member's own phone or email.
     */
    private void shareItem(String templateId) {
        // Phones are added before emails, so the list holds all phones first and then all emails.
        ArrayList<EmailsAndPhones> channels = new ArrayList<>();
        if (member.getTelephones() != null) {
            channels.addAll(member.getTelephones());
        }
        if (member.getEmails() != null) {
            channels.addAll(member.getEmails());
        }

        // Example: two phones and one email give three entries and the picker dialog. A single
        // phone goes straight to sendShare. No entries pass null, which leaves METHOD_DEFAULT.
        if (channels.size() > 1) {
            new ContacBulkDialog(activity, null, false).showSelectEmailOrPhoneDialog(channels, item -> sendShare(templateId, item));
        } else if (channels.size() == 1) {
            sendShare(templateId, channels.get(0));
        } else {
            sendShare(templateId, null);
        }
    }

    private void sendShare(String templateId, EmailsAndPhones channel) {
        // With a null channel these stay as they are: METHOD_DEFAULT with no email id and no
        // telephone id.
        int method = METHOD_DEFAULT;
        Integer emailId = null;
        Integer telephoneId = null;
        if (channel != null) {
            // The entry is classed by the list it came from, not by its content; anything not
            // found among the emails counts as a phone.
            if (isEmail(channel)) {
                method = METHOD_EMAIL;
                emailId = channel.getId();
            } else {
                method = METHOD_TEXT;
                telephoneId = channel.getId();
            }
        }

        // At most one of emailId and telephoneId is set, matching method; templateId is the tapped
        // item's Id.
        JSONObject invite = InviteMessage.create(null, member.getMemberId(), null, method, 0, templateId,
                null, null, null, emailId, telephoneId);
        serviceApiHelperShare = ServiceApiHelper.getInstance(activity);
        serviceApiHelperShare.enqueue(new RequestObject(invite, 5), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                // Copied first so the callback still reaches the listener if removing the screen
                // runs onDestroy, which clears the field. With closeOnShare false the screen stays
                // open and the listener is only notified.
                MediaGridFragmentListener shareListener = listener;
                if (closeOnShare) {
                    FragmentUtil.remove(activity);
                }
                if (shareListener != null) {
                    shareListener.onShared();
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
     * The entry is one of the member's emails (the same object, not an equal phone).
     */
    private boolean isEmail(EmailsAndPhones channel) {
        if (member.getEmails() != null) {
            for (EmailsAndPhones email : member.getEmails()) {
                // Reference equality is enough here because shareItem's list holds the very
                // objects returned by member.getEmails().
                if (email == channel) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by both requests and both failure kinds: any progress indicator is removed before the
     * error alert is shown.
     */
    private void onFailureResponse() {
        Lib.RemoveProgress();
        Lib.ShowErrorAlertDialog(activity, null, false);
    }

    public interface MediaGridFragmentListener {
        void onShared();
    }

    /**
     * One cell per item: a placeholder picture and the item's Title. A tap shares its Id.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolderMedia> {
        private final ArrayList<JSONObject> items;

        MediaAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolderMedia onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media, parent, false);
            return new ViewHolderMedia(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderMedia holder, int position) {
            JSONObject item = items.get(position);
            // A missing or JSON-null Title shows as empty text rather than the string null.
            holder.tvTitle.setText(item.isNull("Title") ? "" : item.optString("Title"));
            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // item is the JSONObject bound at this position; a missing Id sends an empty
                    // template id.
                    shareItem(item.optString("Id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolderMedia extends RecyclerView.ViewHolder {
            TextView tvTitle;

            ViewHolderMedia(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_media_title);
            }
        }
    }
}

/*
 * Lets the user choose which custom tags belong to one member. Each tag in customTags becomes a
 * chip in a flex container: grey when unselected, and in its palette colour when selected. Tapping
 * a chip toggles its id in the member's selected list, and that list is compared with a snapshot
 * of the saved tags to enable or disable the update button. Update copies the selection into the
 * member's tags and hands the member to the listener, while close and cancel throw the selection
 * away. A long press asks for confirmation, then deletes the tag through the service helper and
 * reports the changed member and tag set. setListener must be called before update, create-tag or
 * a successful delete runs, because they call the listener without a null check.
 */
package com.pridalor.nm.view.prospects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.DeleteTagMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.ColorTag;
import com.pridalor.nm.model.rest.response.CustomTags;
import com.pridalor.nm.model.rest.response.TagItem;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditProspectTTagFragmentDialog extends DialogFragment {
    private View generalDialogRL;
    private TextView tvClose;
    private TextView tvGeneralDialogTitle;
    private TextView tvCreateTag;
    private Button btnAddTag;
    private FragmentActivity activity;
    private TagItem tagAdded;
    private ViewGroup tagContainer;
    private MemberItem detailMember;
    private CustomTags customTags;
    private EditProspectTTagFragmentListener listener;
    private ServiceApiHelper serviceApiHelperDelete;
    /**
     * Copy of the member's saved tag ids, taken when the view is built. The update button stays
     * disabled while the selection equals this copy.
     */
    private final ArrayList<Integer> originalList = new ArrayList<>();

    /**
     * Each argument goes into the bundle under the key that onCreate reads back. tagAdded may be
     * null; when it is set, onCreateView preselects it.
     */
    public static EditProspectTTagFragmentDialog newInstance(MemberItem detailMember, CustomTags customTags, @Nullable TagItem tagAdded) {
        EditProspectTTagFragmentDialog frag = new EditProspectTTagFragmentDialog();
        Bundle args = new Bundle();
        args.putParcelable("detailMember", detailMember);
        args.putParcelable("customTags", customTags);
        args.putParcelable("tagAdded", tagAdded);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            detailMember = args.getParcelable("detailMember");
            customTags = args.getParcelable("customTags");
            tagAdded = args.getParcelable("tagAdded");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_prospect__tag, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {

            // Drops the window's default background and title bar, so only the inflated layout is
            // visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // A null tag list counts as empty. addAll copies the elements, so later toggles on the
        // selection list do not change this snapshot.
        originalList.addAll(detailMember.getCustomTags() == null ? new ArrayList<>() : detailMember.getCustomTags());

        // Reuses a pending selection if one exists; otherwise the selection starts from the
        // member's saved tags.
        detailMember.setCustomTagsSelected(detailMember.getCustomTagsSelected() == null ? detailMember.getCustomTags() : detailMember.getCustomTagsSelected());
        if (tagAdded != null) {
            // A tag created elsewhere starts selected. For example, saved [3, 7] plus new tag 9
            // gives [3, 7, 9], which differs from the snapshot, so the button below becomes
            // enabled.
            detailMember.getCustomTagsSelected().add(tagAdded.getTagId());
        }
        generalDialogRL = rootView.findViewById(R.id.generalDialogRL);
        tvClose = rootView.findViewById(R.id.tv_close);

        tvGeneralDialogTitle = rootView.findViewById(R.id.generalDialogTitleTV);
        tvCreateTag = rootView.findViewById(R.id.tv_createTag);
        btnAddTag = rootView.findViewById(R.id.btn_add_tag);
        tagContainer = rootView.findViewById(R.id.flexbox);

        View createTagLayout = rootView.findViewById(R.id.tv_createTag_layout);

        // activity is set in onAttach, which runs before onCreateView, so the localized labels can
        // use it here.
        tvClose.setText(LocStringUtil.getString(activity, R.string.CLOSE_LBL_TAG));
        btnAddTag.setText(LocStringUtil.getString(activity, R.string.UPDATE_PROSPECT_TAG_LBL));
        tvCreateTag.setText(LocStringUtil.getString(activity, R.string.CREATE_TAG_LBL));

        tvClose.setOnClickListener(v -> {
            // Clearing the pending selection makes the next opening start again from the saved
            // tags.
            detailMember.setCustomTagsSelected(null);
            dismiss();
        });
        tvGeneralDialogTitle.setText(detailMember.getFirstName() + " " + detailMember.getLastName());

        btnAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection becomes the member's saved tags. The listener is called before
                // dismiss because dismiss nulls both the member and the listener.
                detailMember.setCustomTags(detailMember.getCustomTagsSelected());
                listener.addTagMember(detailMember);
                dismiss();
            }
        });

        // Tag creation is handed to the listener, and this dialog closes instead of staying open
        // behind it.
        createTagLayout.setOnClickListener(v -> {
            listener.openAddTag();
            dismiss();
        });

        // ArrayList equality compares elements in order. With saved [3, 7], a selection of [3, 7]
        // disables the button, while [3] or [7, 3] enables it.
        if (detailMember.getCustomTagsSelected().equals(originalList)) {
            ViewCompat.setBackgroundTintList(btnAddTag, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
            btnAddTag.setEnabled(false);
        } else {
            ViewCompat.setBackgroundTintList(btnAddTag, ColorStateList.valueOf(Branding.clientColor));
            btnAddTag.setEnabled(true);
        }

        inflateTags();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host is not a FragmentActivity.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        generalDialogRL = null;
        tvClose = null;
        tvGeneralDialogTitle = null;
        tvCreateTag = null;
        btnAddTag = null;
        activity = null;
        tagAdded = null;
        tagContainer = null;
        detailMember = null;
        customTags = null;
        listener = null;
        // Asks the helper to stop any pending delete call before the reference is dropped.
        if (serviceApiHelperDelete != null) serviceApiHelperDelete.stopCall();
        serviceApiHelperDelete = null;
        super.onDestroyView();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or an outside touch discards the pending selection, the same as the close
        // label.
        detailMember.setCustomTagsSelected(null);
        dismiss();
    }

    /**
     * Rebuilds every chip from customTags and draws nothing when the tag list is null or empty.
     * Each chip's click and long-press handlers capture their own TagItem and chip.
     */
    private void inflateTags() {
        tagContainer.removeAllViews();
        if (this.customTags.getTags() != null && !this.customTags.getTags().isEmpty()) {

            for (TagItem item : this.customTags.getTags()) {
                // Looks for this tag's id among the selected ids; each Integer is unboxed for the
                // comparison. A null result means the tag is not selected.
                Integer selectedTag = detailMember.
                        getCustomTagsSelected().
                        stream().
                        filter(tagId -> item.getTagId() == tagId).
                        findAny().
                        orElse(null);

                ChipCustom chipCustom = new ChipCustom(requireContext());

                // The chip gets its palette colour only when the tag is selected and its colorId
                // is found among the customTags colours; otherwise it is grey.
                ColorTag colorTag = this.customTags.getColors().stream().filter(color -> item.getColorId() == color.getColorId()).findAny().orElse(null);
                if (colorTag != null && selectedTag != null) {
                    chipCustom.setTextAndColor(colorTag.getColor(), item.getTitle() + " (" + item.getProspectCount() + ")");
                } else {
                    chipCustom.setTextAndColor("#dadada", item.getTitle() + " (" + item.getProspectCount() + ")");
                }
                chipCustom.setOnClickListener(v -> {
                    if (detailMember.getCustomTagsSelected().contains(item.getTagId())) {
                        // The cast selects remove(Object), so the id value is removed. Without it,
                        // the int would be taken as a list index.
                        detailMember.getCustomTagsSelected().remove((Integer) item.getTagId());
                        chipCustom.setTextAndColor("#dadada", item.getTitle() + " (" + item.getProspectCount() + ")");

                    } else {
                        // The id is appended at the end of the list, so re-selecting a tag can
                        // change the order compared below.
                        detailMember.getCustomTagsSelected().add(item.getTagId());
                        ColorTag selectedColorTag = this.customTags.getColors().stream().filter(color -> item.getColorId() == color.getColorId()).findAny().orElse(null);

                        // A colour id missing from the palette leaves the chip grey, as when it is drawn.
                        chipCustom.setTextAndColor(selectedColorTag != null ? selectedColorTag.getColor() : "#dadada", item.getTitle() + " (" + item.getProspectCount() + ")");

                    }

                    // Re-evaluated on every toggle with the same ordered comparison used when the
                    // view is built.
                    if (detailMember.getCustomTagsSelected().equals(originalList)) {
                        ViewCompat.setBackgroundTintList(btnAddTag, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray13)));
                        btnAddTag.setEnabled(false);
                    } else {
                        ViewCompat.setBackgroundTintList(btnAddTag, ColorStateList.valueOf(Branding.clientColor));
                        btnAddTag.setEnabled(true);
                    }
                });

                chipCustom.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The confirmation text is a format string filled with the tag title. OK
                        // starts the delete and Cancel only closes the alert; both handlers read
                        // the alert from the clicked view's tag.
                        String msgAlert = String.format(LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), item.getTitle());
                        Lib.ShowAlertDialog(activity,
                                        null,
                                        msgAlert,
                                        LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                                        LocStringUtil.getString(activity, R.string.CANCEL_LBL_TAG),
                                        v -> deleteTag(item.getTagId(), chipCustom, (Dialog) v.getTag()),
                                        v -> ((Dialog) v.getTag()).dismiss())
                                .show();

                        // Returning true consumes the long press, so the chip's click toggle does
                        // not also fire.
                        return true;
                    }
                });

                tagContainer.addView(chipCustom);
                // The layout params exist only after addView, which creates them from the
                // container. Margins of 5 dp left and right and 2 dp top and bottom space the
                // chips apart.
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) chipCustom.getLayoutParams();
                marginLayoutParams.rightMargin = Lib.convertDpToPixel(getContext(), 5);
                marginLayoutParams.leftMargin = Lib.convertDpToPixel(getContext(), 5);
                marginLayoutParams.topMargin = Lib.convertDpToPixel(getContext(), 2);
                marginLayoutParams.bottomMargin = Lib.convertDpToPixel(getContext(), 2);

            }
        }
    }

    /**
     * Sends a delete request for tagId. On success it removes the id from the member's saved tags,
     * removes the TagItem from customTags and removes the chip. It then reports to the listener
     * and closes both the confirmation alert and this dialog. Either failure path only shows an
     * error.
     */
    void deleteTag(int tagId, ChipCustom tagView, Dialog dialog) {
        RequestObject request = new RequestObject(DeleteTagMessage.create(tagId), 160);
        serviceApiHelperDelete = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDelete.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject obj) {
                // The cast again selects removal by value, not by index.
                detailMember.getCustomTags().remove((Integer) tagId);
                // If no TagItem matches, remove(null) removes nothing unless the list holds a
                // null.
                TagItem tagItem = customTags.getTags().stream().filter(item -> item.getTagId() == tagId).findAny().orElse(null);
                customTags.getTags().remove(tagItem);
                tagContainer.removeView(tagView);

                // The listener is called before dismiss, which nulls it.
                listener.onTagDeleted(detailMember, customTags);
                dialog.dismiss();
                dismiss();
            }

            @Override
            public void onMsgFailure(String s) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });

    }

    private void onFailureResponse() {
        // Any exception thrown while hiding the progress or showing the alert is printed and
        // otherwise ignored.
        try {
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, null, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void dismiss() {

        generalDialogRL = null;
        tvClose = null;
        tvGeneralDialogTitle = null;
        tvCreateTag = null;
        btnAddTag = null;
        activity = null;
        tagAdded = null;
        tagContainer = null;
        detailMember = null;
        customTags = null;
        listener = null;
        if (serviceApiHelperDelete != null) serviceApiHelperDelete.stopCall();
        serviceApiHelperDelete = null;
        super.dismiss();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);

    }

    /**
     * Callbacks to the host: open tag creation, save the member's new tag ids, and report a
     * deleted tag along with the updated member and tag set.
     */
    interface EditProspectTTagFragmentListener {

        void openAddTag();

        void addTagMember(MemberItem memberItem);

        void onTagDeleted(MemberItem memberItem, CustomTags customTags);
    }

    public void setListener(EditProspectTTagFragmentListener listener) {
        this.listener = listener;
    }
}

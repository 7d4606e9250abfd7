/*
 * Builds a screen for creating a custom tag from a typed name and a color picked from a horizontal
 * list. The colors come from the CustomTags passed in the arguments; they are cleared of
 * selection, sorted and shown by ColorTagListAdapter, which reports picks back through clickColor.
 * Both the text watcher and clickColor call verifyIfEnableButton, which enables the add button
 * only when a name and a color are both present. A click sends an AddTagMessage through
 * ServiceApiHelper, parses the returned CustomTags with Gson and passes it with the chosen tag to
 * the listener. Error paths go to onFailureResponse, and onDestroy stops the call and clears the
 * fields.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.AddTagMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.ColorTag;
import com.pridalor.nm.model.rest.response.CustomTags;
import com.pridalor.nm.model.rest.response.TagItem;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.prospects.adapter.ColorTagListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class AddTagFragment extends ExtFragment implements ColorTagListAdapter.ColorTagListAdapterListener {

    private FragmentActivity activity;
    private ImageView ivAddTag;
    private TextView tvTitleAddTag;
    private TextView tvDescriptionAddTag;
    private EditText etTagName;
    private RecyclerView rvColorsTag;
    private AppCompatButton btnAddTag;
    private MemberItem detailMember;
    /**
     * Starts as the value from the arguments and is replaced by the server's reply in onMsgReceive
     * before that reply goes to the listener.
     */
    CustomTags customTags;
    private ColorTagListAdapter adapter;
    /**
     * -1 means no color chosen. Comparisons use the int literal -1, so the Integer is unboxed and
     * compared by value.
     */
    private Integer idSelectedColor = -1;
    /**
     * Text last read from the name field; it is null until the first edit or click, which
     * verifyIfEnableButton treats as empty.
     */
    private String addString = null;
    AddTagFragmentListener listener;
    private ArrayList<ColorTag> colorTagList = new ArrayList<>();
    private ServiceApiHelper serviceApiHelperAddTag;
    private TextWatcher textListener;

    public AddTagFragment() {
    }

    public static AddTagFragment newInstance(MemberItem detailMember, CustomTags customTags) {
        AddTagFragment fragment = new AddTagFragment();
        Bundle args = new Bundle();
        args.putParcelable("detailMember", detailMember);
        args.putParcelable("customTags", customTags);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            detailMember = getArguments().getParcelable("detailMember");
            customTags = getArguments().getParcelable("customTags");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parentView is the root view field inherited from ExtFragment.
        parentView = inflater.inflate(R.layout.fragment_add_tag, container, false);
        ivAddTag = parentView.findViewById(R.id.iv_add_tag);
        tvTitleAddTag = parentView.findViewById(R.id.tv_title_add_tag);
        tvDescriptionAddTag = parentView.findViewById(R.id.tv_description_add_tag);
        etTagName = parentView.findViewById(R.id.et_tag_name);
        rvColorsTag = parentView.findViewById(R.id.rv_colors_tag);
        btnAddTag = parentView.findViewById(R.id.btn_add_tag);

        tvTitleAddTag.setText(LocStringUtil.getString(activity, R.string.CREATE_TAG_LBL));
        tvTitleAddTag.setTextColor(ContextCompat.getColor(activity, R.color.black_common3));

        // Without colors the list stays empty and idSelectedColor stays -1 until clickColor is
        // called, so the button cannot be enabled.
        if (customTags != null && customTags.getColors() != null) {
            colorTagList.clear();
            colorTagList.addAll(customTags.getColors());
            // Every color is marked unselected first, so no earlier selection on these objects is
            // shown; the sort then uses ColorTag's natural ordering.
            for (ColorTag item : colorTagList) {
                item.setSelected(false);
            }
            Collections.sort(colorTagList);
        }

        adapter = new ColorTagListAdapter(colorTagList, activity, this);
        rvColorsTag.setHasFixedSize(true);
        rvColorsTag.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvColorsTag.setAdapter(adapter);

        btnAddTag.setText("+ " + LocStringUtil.getString(activity, R.string.ADD_LBL_TAG));
        // The button starts disabled and grey; only verifyIfEnableButton switches it to the brand
        // tint.
        btnAddTag.setEnabled(false);
        ViewCompat.setBackgroundTintList(btnAddTag,
                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.gray_common)));
        ViewCompat.setBackgroundTintList(ivAddTag,
                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.black_common3)));


        // The watcher is kept in a field so onDestroy can detach this same instance; it reads the
        // EditText rather than s, which holds the same text.
        textListener = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addString = etTagName.getText().toString();
                verifyIfEnableButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etTagName.addTextChangedListener(textListener);


        tvDescriptionAddTag.setText(LocStringUtil.getString(activity, R.string.ENTER_TAG_NAME_AND_CHOOSE_A_COLOR_LBL));
        tvDescriptionAddTag.setTextColor(ContextCompat.getColor(activity, R.color.black_common3));

        btnAddTag.setOnClickListener(view -> {
            addString = etTagName.getText().toString();
            // The click re-checks the name and color even though a disabled button would not fire,
            // so a direct click with missing input sends nothing.
            if (!addString.isEmpty() && idSelectedColor != -1) {
                AddTagMessage addTagMessage = AddTagMessage.create(addString, idSelectedColor);
                RequestObject addTagResponseRequestObject = new RequestObject(addTagMessage, 159);
                // The helper is kept in a field so onDestroy can stop its pending call.
                serviceApiHelperAddTag = ServiceApiHelper.getInstance(activity);
                serviceApiHelperAddTag.enqueue(addTagResponseRequestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject object) {
                        Gson gson = new Gson();
                        try {
                            // getJSONObject throws when the reply has no "CustomTags" object, and
                            // that lands in the catch below as a failure.
                            customTags = gson.fromJson(object.getJSONObject("CustomTags").toString(), CustomTags.class);
                            // A missing or empty tag list still reaches the listener, with a null
                            // tag.
                            if (customTags == null || customTags.getTags() == null || customTags.getTags().isEmpty()) {
                                listener.onTagAdded(customTags, null);
                            } else {
                                // The tags are sorted by TagItem's natural ordering and the last
                                // one is passed on as the added tag.
                                Collections.sort(customTags.getTags());
                                TagItem tagAdded = customTags.getTags().get(customTags.getTags().size() - 1);
                                listener.onTagAdded(customTags, tagAdded);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailureResponse();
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
        });
        return parentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Back navigation reopens the edit screen with no tag selected, then removes this fragment.
     */
    @Override
    public void onBackPressed() {
        listener.openEditTag(null);

        FragmentUtil.remove(activity);
    }

    @Override
    public void onDestroy() {
        // The pending call is stopped before the helper reference is dropped. The watcher is
        // removed while etTagName is still set, because the line that nulls it comes after.
        if (serviceApiHelperAddTag != null) {
            serviceApiHelperAddTag.stopCall();
        }
        etTagName.removeTextChangedListener(textListener);

        activity = null;
        ivAddTag = null;
        tvTitleAddTag = null;
        tvDescriptionAddTag = null;
        etTagName = null;
        rvColorsTag = null;
        btnAddTag = null;
        detailMember = null;
        customTags = null;
        adapter = null;
        // Resetting to -1 puts the color selection back to its "none" value.
        idSelectedColor = -1;
        addString = null;
        listener = null;
        colorTagList = null;
        serviceApiHelperAddTag = null;
        super.onDestroy();
    }

    /**
     * The id from the adapter is stored as is and the button re-evaluated; passing -1 would act as
     * clearing the selection.
     */
    @Override
    public void clickColor(int id) {
        idSelectedColor = id;
        verifyIfEnableButton();

    }

    /**
     * For example, color 3 with name "VIP" gives an enabled button with the brand tint, while
     * color 3 with an empty name gives a disabled grey one.
     */
    private void verifyIfEnableButton() {
        if (idSelectedColor != -1 && addString != null && !addString.isEmpty()) {
            btnAddTag.setEnabled(true);
            ViewCompat.setBackgroundTintList(btnAddTag, ColorStateList.valueOf(Branding.clientColor));
        } else {
            btnAddTag.setEnabled(false);
            ViewCompat.setBackgroundTintList(btnAddTag,
                    ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.gray_common)));
        }
    }

    /**
     * When the app is visible it clears the progress state and shows the error alert. Otherwise it
     * only sets the inherited pendingPop flag. Any exception thrown here is printed and swallowed.
     */
    final void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady();
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(AddTagFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * The interface is package-private, so only classes in this package can implement it and be
     * passed to setListener.
     */
    interface AddTagFragmentListener {
        void openEditTag(TagItem tagSelected);

        void onTagAdded(CustomTags customTags, TagItem tagAdded);
    }
}

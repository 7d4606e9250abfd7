/*
 * Shows the user's prospects as a paged list that can be searched, filtered by prospect state,
 * sorted and narrowed by custom tags, and lets each row be opened, shared, deleted, re-stated or
 * given a reminder. Pages come from the server through ServiceApiHelper: updateList builds the
 * request from lazyModel, showMembersList appends the page to memberList and caches the
 * response-wide data, and applyFilterWithoutRequestToServer hands the list to the adapter.
 * memberList, lazyModel, memberId and loadMoreItems are shared by every path. Any path that
 * restarts from the first page clears memberList and resets the start index before calling
 * updateList or getMembersMessage, because each response is appended. The filter/sort panel edits
 * temporary copies that are committed only by its action button.
 */
package com.pridalor.nm.view.prospects;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.listener.OnOneClickListener;
import com.pridalor.nm.model.Contact;
import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.LazyModel;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.BulkcontactsMessage;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.ColorTag;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.CustomTags;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.model.rest.response.TagItem;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;
import com.pridalor.nm.view.commons.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.commons.custom.CustomClientTextView;
import com.pridalor.nm.view.commons.custom.CustomEditText;
import com.pridalor.nm.view.medias.MediaGridFragment;
import com.pridalor.nm.view.prospects.adapter.MemberListAdapter;
import com.pridalor.nm.view.prospects.helper.ContacBulkDialog;
import com.pridalor.nm.view.prospects.helper.ProspectStateHelper;
import com.pridalor.nm.view.prospects.listener.ContactBulkDialogListener;
import com.pridalor.nm.view.prospects.listener.HandlerDetailEditMemberFragmentListener;
import com.pridalor.nm.view.prospects.listener.MemberListAdapterListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Receives row actions from MemberListAdapter through onMember, and the selected device contacts
 * from the bulk contact dialog through addContacts.
 */
public class MemberListFragment extends ExtFragment implements MemberListAdapterListener, ContactBulkDialogListener {

    /**
     * Set in onAttach and nulled in onDestroyView. Most dialogs, request helpers and resource
     * lookups here use it as their context.
     */
    FragmentActivity activity;
    public String titleStr;
    @Nullable
    private RecyclerView recyclerView;
    private HandlerDetailEditMemberFragment handlerDetailEditMemberFragment;
    /**
     * firstOnResume makes the first updateList call load even without forceUpdate. keyboardIsOpen
     * holds the last keyboard state the layout listener saw, so the toolbars are switched only
     * when that state changes.
     */
    private boolean firstOnResume, keyboardIsOpen;
    @Nullable
    private CustomEditText etSearch;
    private ArrayList<Language> languagesArray;
    private LinearLayoutManager containerLayoutManager;
    private ArrayList<Countries> countriesArray;
    /**
     * The member opened in the detail screen. onMemberChanged also overwrites it with the member
     * parsed from a modify response.
     */
    private MemberItem detailMember;
    /**
     * The add-history entries of the latest list response, sorted by sequence and passed to the
     * detail screen. Null when the response has none.
     */
    private ArrayList<HistoryItemAdd> addHistories = null;
    private CustomBottomSheetGenericView bottomSheetDialog;
    /**
     * Holds the paging and query values sent with each list request: start index, sort, search
     * text, state filter and, for single lookups, an id.
     */
    LazyModel lazyModel;
    private boolean showProspectTransparency;
    private String flagBaseUrl;
    /**
     * Kept in a field so the same listener instance can be removed when the detail screen opens,
     * when the view detaches and in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private View filterView, rightActions, searchCloseIcon, rightActionParentView;
    /**
     * Working copies edited while the filter/sort panel is open. They reach filterByState, sortBy
     * and tagsIdsSelected only when the panel's action button is pressed.
     */
    private ProspectState tempFilterByState = null;
    private HashSet<Integer> tempTagsIds = new HashSet<>();

    @Nullable
    private MemberListAdapter adapter;

    @Nullable
    private SelectableListAdapter adapterFilter, adapterSort;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * tempSortBy is a row index of the sort list, which equals a MemberSortType value. totalItems
     * is the server's total count, and the scroll listener compares it with memberList.size() to
     * decide whether another page exists.
     */
    private int tempSortBy = 0, totalItems;
    /**
     * Which panel section is expanded. showOnlyOneOptionFilter keeps at most one of the three
     * true.
     */
    private Boolean showFilter = false, showSort = true, showTags = false;
    private CustomTags customTags;

    /**
     * Accumulates every loaded page. Each reload from the first page clears it first, or the new
     * page would be appended after the old rows.
     */
    ArrayList<MemberItem> memberList = new ArrayList<>();
    /**
     * Id of a member whose detail screen should open once a list response arrives. -1 means none,
     * and paging, refresh, search and adds reset it to -1.
     */
    int memberId = -1;
    /**
     * Gate against overlapping list loads. Scroll paging, pull-to-refresh and the add callback set
     * it false before requesting, and list responses and failures set it true again.
     */
    boolean loadMoreItems = true;
    private boolean isSearching = false;
    /**
     * Each helper is kept so onDestroyView can call stopCall on any request still running.
     */
    private ServiceApiHelper serviceApiHelperGetMembersList, serviceApiHelperDeleteMembers, serviceApiHelperModifyMembers, serviceApiHelperAddContactsMembers;
    /**
     * Tag ids sent with every members request. It stays null until the filter/sort panel is first
     * confirmed.
     */
    private HashSet<Integer> tagsIdsSelected;

    private ProspectState filterByState = null;
    /**
     * The committed sort. updateList sends sortBy.getValue() + 1 to the server, so the first sort
     * type, value 0, is sent as 1.
     */
    private Types.MemberSortType sortBy = Types.MemberSortType.MEMBER_SORT_LAST_NAME;

    public static MemberListFragment newInstance() {
        return new MemberListFragment();
    }

    /**
     * Stores the id under "MEMBER_ID"; onCreate reads it back, and after the first list response
     * displayMemberDetails opens that member's detail screen.
     */
    public static MemberListFragment newInstance(int idMember) {
        MemberListFragment fragment = new MemberListFragment();

        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", idMember);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parameters = getArguments();
        if (parameters != null) {
            // A bundle without the key yields -1, the same as having no member to open.
            memberId = parameters.getInt("MEMBER_ID", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        // The filter panel is inflated without a parent because it is later handed to
        // StartupActivity's right menu rather than added to this layout.
        parentView = layoutInflater.inflate(R.layout.fragment_list_member, container, false);
        rightActionParentView = layoutInflater.inflate(R.layout.view_filter_prospects, null);
        // initPullRefresh looks up its view inside parentView, so the inflation above must come
        // first.
        onProgress();
        initPullRefresh();

        adapter = new MemberListAdapter(activity, this, false);
        lazyModel = new LazyModel();
        firstOnResume = true;
        rightActions = parentView.findViewById(R.id.rl_right_actions);
        View rightAction = parentView.findViewById(R.id.right_action);
        filterView = parentView.findViewById(R.id.ll_filter);
        TextView tvRightAction = parentView.findViewById(R.id.tv_right_action);
        recyclerView = parentView.findViewById(R.id.rv_prospects);
        ImageButton btnAdd = parentView.findViewById(R.id.btn_contacts_prospects);
        btnAdd.setImageTintList(ColorStateList.valueOf(Branding.clientColor));
        // Gives the add button a white oval background with a 2 dp ring in the client colour.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.white));
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setStroke(Lib.convertDpToPixel(activity, 2), Branding.clientColor);
        gradientDrawable.setCornerRadius(Lib.convertDpToPixel(activity, 3));
        btnAdd.setBackground(gradientDrawable);
        // The add button offers two paths: a manual add through MemberAddFragment, or an import
        // from device contacts that starts with the READ_CONTACTS check.
        btnAdd.setOnClickListener(v ->
                Lib.ShowAlertAddProspect(null, activity, new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        ((AppCompatDialog) view.getTag()).cancel();

                        MemberAddFragment fragment = MemberAddFragment.newInstance(true);
                        // After a manual add, the model and list are cleared and a forced load is
                        // made. loadMoreItems is set false so scroll paging cannot start a second
                        // request before the response arrives.
                        fragment.setListener(() -> {
                            memberId = -1;
                            loadMoreItems = false;
                            lazyModel.clearModel();
                            memberList.clear();
                            updateList(true, false);
                        });
                        FragmentUtil.add(activity, fragment, true);
                    }
                }, new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        ((AppCompatDialog) view.getTag()).cancel();
                        checkContactPermission();
                    }
                }));
        tvRightAction.setText(LocStringUtil.getString(activity, R.string.FILTER_AND_SORT));
        View rlParentSearch = parentView.findViewById(R.id.layout_parent_search);
        recyclerView.setHasFixedSize(true);
        containerLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(containerLayoutManager);
        recyclerView.setAdapter(adapter);
        // Pages on scroll-state changes. A new page is requested only when the last adapter row is
        // visible, fewer members are loaded than totalItems, and no load is pending. Example:
        // totalItems 120 with 50 rows loaded and row 49 visible advances the start index by one
        // and appends the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
                int lastVisiblePosition = containerLayoutManager.findLastVisibleItemPosition();
                int lastPosition = containerLayoutManager.getItemCount() - 1;
                if ((memberList.size() < totalItems) && lastVisiblePosition == lastPosition && loadMoreItems) {
                    loadMoreItems = false;
                    // A next page never reopens a member detail.
                    memberId = -1;
                    lazyModel.setStartIndex(lazyModel.getStartIndex() + 1);

                    // partialUpdate true skips the blocking progress dialog in updateList, so
                    // paging does not cover the list.
                    updateList(true, true);
                }
            }
        });
        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView searchIcon = parentView.findViewById(R.id.img_icon_search);
        searchCloseIcon = parentView.findViewById(R.id.img_icon_search_check);
        filterView.setVisibility(View.VISIBLE);
        rightAction.setVisibility(View.VISIBLE);
        titleStr = LocStringUtil.getString(activity, R.string.PROSPECTS_TAG);
        changeTitleToolbar(titleStr);

        Button btnLeft = parentView.findViewById(R.id.btn_left);
        btnLeft.setText(LocStringUtil.getString(activity, R.string.CLOSE2_LBL_TAG));
        // Close button of the keyboard toolbar. It cancels the search and restores the bar, with
        // the same steps as the search icon's close branch and the close icon.
        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                keyboardToolbarSearchCloseCB();
                etSearch.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                rightActions.setVisibility(View.VISIBLE);
                rlParentSearch.setBackground(null);
                searchIcon.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_border_search));
            }
        });
        Button btnRight = parentView.findViewById(R.id.btn_right);
        btnRight.setText(LocStringUtil.getString(activity, R.string.SEARCH_LBL_TAG));
        // Search button of the keyboard toolbar. Empty text is ignored so a blank query never
        // replaces the list.
        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                String search = etSearch.getText().toString();

                if (!search.isEmpty()) {
                    keyboardToolbarSearchSearchCB();
                }
            }
        });
        // The search icon toggles between the search field and the filter/sort actions. The
        // bordered background moves from the icon to the search row and back.
        searchIcon.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                keyboardToolbarSearchCloseCB();
                etSearch.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                rightActions.setVisibility(View.VISIBLE);
                rlParentSearch.setBackground(null);
                searchIcon.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_border_search));
            } else {
                etSearch.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                rightActions.setVisibility(View.GONE);
                rlParentSearch.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_border_search));
                searchIcon.setBackground(null);
            }
        });


        filterView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                openFilterSortMenu();
            }
        });

        // The IME search action is consumed even with empty text, so the keyboard's default action
        // never runs; only non-empty text starts a search.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!etSearch.getText().toString().isEmpty()) {
                    performSearch();
                }

                return true;
            }

            return false;
        });

        // Pressing back inside the search field cancels the search, as the close buttons do.
        etSearch.setBackKeyI(this::cancelSearch);

        searchCloseIcon.setOnClickListener(v -> {
            keyboardToolbarSearchCloseCB();
            etSearch.setVisibility(View.GONE);
            searchCloseIcon.setVisibility(View.GONE);
            rightActions.setVisibility(View.VISIBLE);
            rlParentSearch.setBackground(null);
            searchIcon.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_border_search));
        });

        handleKeyboard();

        return parentView;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void handleKeyboard() {
        // Detects the soft keyboard from the visible window frame. Example: a root height of 2000
        // px with a frame from 80 to 1100 gives 2000 - 1020 = 980, which is over 500, so the
        // keyboard counts as open. With a frame from 80 to 2000 the result is 80, so it counts as
        // closed.
        keyboardLayoutListener = () -> {
            if (parentView == null) {
                return;
            }
            Rect r = new Rect();
            parentView.getWindowVisibleDisplayFrame(r);

            int screenHeight = parentView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            if (keypadHeight > 500) {
                // keyboard is opened
                if (!keyboardIsOpen) {
                    // When the keyboard opens, the bottom toolbar is hidden and the search toolbar
                    // with Close and Search is shown; the closed branch reverses both steps.
                    shouldHideBottomToolbar(true);
                    parentView.findViewById(R.id.rl_search_toolbar).setVisibility(View.VISIBLE);
                    keyboardIsOpen = true;
                }
            } else {
                // keyboard is closed
                if (keyboardIsOpen) {
                    parentView.findViewById(R.id.rl_search_toolbar).setVisibility(View.GONE);
                    shouldHideBottomToolbar(false);
                    keyboardIsOpen = false;
                }
            }
        };

        // Each call registers the current keyboardLayoutListener and an attach-state listener that
        // removes it when parentView leaves the window. The detail screen's back callbacks call
        // this method again to re-register it.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        parentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
        });
    }

    /**
     * Pull-to-refresh reloads from the first page only when no load is pending. The spinner is
     * stopped at once, since the load shows its own progress through updateList.
     */
    private void initPullRefresh() {
        swipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(Branding.clientColor, Branding.clientColor, Branding.clientColor);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (loadMoreItems) {
                memberId = -1;
                loadMoreItems = false;
                lazyModel.setStartIndex(0);
                memberList.clear();
                updateList(true, false);
            }

            swipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * onResume calls updateList without forcing, so only the first resume loads; later resumes
     * only recolour the toolbar.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateList(false, false);
    }

    /**
     * Loads only on the first call or when forced. Progress cases: not forced with memberId -1
     * shows no dialog and passes false; not forced with a member to open shows the dialog and
     * passes true; forced and partial shows no dialog but passes true; forced and not partial
     * shows the dialog and passes true.
     */
    final void updateList(boolean forceUpdate, boolean partialUpdate) {
        StartupActivity.setColorToImages(parentView.findViewById(R.id.toolbar));
        if (firstOnResume || forceUpdate) {
            firstOnResume = false;

            // MemberSortType values start at 0 while the request expects them offset by one.
            lazyModel.setSort(sortBy.getValue() + 1);

            boolean progressHidden = false;

            // without a forced update, progress is only shown when a prospect has to be displayed
            if (!forceUpdate && memberId == -1) {
                progressHidden = true;
            } else if (!partialUpdate) {
                Lib.ShowProgress(activity);
            }
            // getMembersMessage hands this flag to enqueue negated.
            getMembersMessage(forceUpdate || !progressHidden, lazyModel);
        }
    }

    /**
     * activity stays null when the host is not a FragmentActivity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    /**
     * Removes the keyboard listener, calls stopCall on every request helper that was created,
     * clears the right menu, and then nulls the view and data fields before the superclass call.
     */
    @Override
    public void onDestroyView() {
        if (parentView != null) {
            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        if (serviceApiHelperGetMembersList != null) {
            serviceApiHelperGetMembersList.stopCall();
        }

        if (serviceApiHelperDeleteMembers != null) {
            serviceApiHelperDeleteMembers.stopCall();
        }

        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }

        if (serviceApiHelperAddContactsMembers != null) {
            serviceApiHelperAddContactsMembers.stopCall();
        }

        ((StartupActivity) activity).clearViewInRightMenu();
        recyclerView.clearOnScrollListeners();

        memberList = null;
        addHistories = null;
        languagesArray = null;
        countriesArray = null;
        searchCloseIcon = null;
        etSearch = null;
        rightActionParentView = null;
        recyclerView = null;
        flagBaseUrl = null;
        detailMember = null;
        tempFilterByState = null;
        tempTagsIds = null;
        filterByState = null;
        sortBy = null;
        adapterFilter = null;
        adapterSort = null;
        adapter = null;
        serviceApiHelperGetMembersList = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;
        serviceApiHelperAddContactsMembers = null;
        activity = null;
        keyboardLayoutListener = null;
        bottomSheetDialog = null;
        parentView = null;
        customTags = null;

        super.onDestroyView();
    }

    /**
     * Refreshes the adapter rows and then removes the top fragment through FragmentUtil.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        FragmentUtil.remove(activity);
    }

    /**
     * Reacts only when the night bits of uiMode are set to yes or no. An undefined night mode
     * leaves colours unchanged.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
        int mode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (mode == Configuration.UI_MODE_NIGHT_YES || mode == Configuration.UI_MODE_NIGHT_NO) {
            handleDarkMode();
        }

        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Routes each adapter row action to its handler. Actions not listed here are ignored.
     */
    @Override
    public void onMember(MemberItem memberItem, int pos, MemberActions action) {
        if (action == MemberActions.DELETE_MEMBER) {
            deleteMember(memberItem);
        } else if (action == MemberActions.SHOW_DETAILS) {
            showMemberHandlerDetailEditMember(memberItem);
        } else if (action == MemberActions.SHOW_SHARE) {
            showShareDialog(memberItem);
        } else if (action == MemberActions.CHECK) {
            setMemberChecked(memberItem, pos);
        } else if (action == MemberActions.SET_FOLLOW_UP) {
            showDateTimeSliderDialog(memberItem);
        } else if (action == MemberActions.CHANGE_STATE) {
            showProspectStateDialog(memberItem, pos);
        } else if (action == MemberActions.CHANGED_SELECTED_POS) {
            changeSelectedPos(pos);
        }
    }

    @Override
    public void confirmSelectContact() {

    }

    /**
     * For each selected contact, reads its phones and emails from the contacts provider by local
     * contact id. The platform's getTypeLabel turns the type and custom label into a readable
     * name, such as "Mobile". The enriched list is then sent in one bulk request.
     */
    @Override
    public void addContacts(ArrayList<Contact> contactArrayList) {

        for (Contact contact : contactArrayList) {
            String phoneNumber;
            String id = contact.getIdLocal();

            // The selection argument binds the local contact id to the "=?" placeholder, so only
            // rows of this contact are returned.
            Cursor phoneCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =?",
                    new String[]{id},
                    null);
            ArrayList<EmailsAndPhones> phones = new ArrayList<>();
            if (phoneCursor.getCount() > 0) {
                while (phoneCursor.moveToNext()) {
                    EmailsAndPhones item = new EmailsAndPhones();
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    Integer phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String customLabel = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    CharSequence phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(requireContext().getResources(), phoneType, customLabel);
                    item.setName(phoneTypeLabel.toString());
                    item.setValue(phoneNumber);
                    phones.add(item);
                }
            }
            // Closed after reading so each contact's cursor is released before the next query.
            phoneCursor.close();
            contact.setPhones(phones);

            Cursor emailCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?",
                    new String[]{id},
                    null);

            ArrayList<EmailsAndPhones> emails = new ArrayList<>();
            if (emailCursor.getCount() > 0) {
                while (emailCursor.moveToNext()) {
                    EmailsAndPhones item = new EmailsAndPhones();
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    Integer emailType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String customLabel = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    CharSequence emailTypeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(requireContext().getResources(), emailType, customLabel);
                    item.setName(emailTypeLabel.toString());
                    item.setValue(email);

                    emails.add(item);
                }
            }
            emailCursor.close();

            contact.setEmails(emails);
        }

        // On success the whole list is reloaded from the first page so the imported contacts appear.
        RequestObject requestObject = new RequestObject(BulkcontactsMessage.create(contactArrayList), 10);
        // Like the list helper, this field is replaced on each import, and onDestroyView stops
        // only the latest request.
        serviceApiHelperAddContactsMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAddContactsMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                memberId = -1;
                lazyModel.setStartIndex(0);
                memberList.clear();
                updateList(true, false);
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailureResponse();
                loadMoreItems = true;
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
                loadMoreItems = true;
            }
        });
    }

    /**
     * Recolours the toolbar and redraws the list and sort rows so they pick up the new theme
     * colours.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages(parentView.findViewById(R.id.toolbar));

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (adapterSort != null) {
            adapterSort.notifyDataSetChanged();
        }

        setDarkModeColors();
    }

    private void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    /**
     * isSearching records that the list now reflects a query, so cancelSearch knows a server
     * reload is needed to drop it.
     */
    private void performSearch() {
        isSearching = true;
        Lib.hideSoftKeyboard(activity, etSearch);
        applyFilter();
    }

    /**
     * The text is cleared before applyFilter because applyFilter reads the search field. The
     * reload therefore sends an empty search. When no search was applied, only the field and
     * keyboard are reset.
     */
    private void cancelSearch() {
        etSearch.setText("");
        enableSearch(false);

        if (isSearching) {
            applyFilter();
        }

        isSearching = false;
    }

    /**
     * Rebuilds the three panel sections from the committed state each time it opens. The action
     * button commits the working copies and reloads; the cancel button only closes, and setFilter
     * and setSort drop its uncommitted choices on the next opening.
     */
    private void openFilterSortMenu() {
        setFilter();
        setSort();
        setTags();

        View.OnClickListener action = v -> {
            filterByState = tempFilterByState;
            // tempSortBy is a row index, which MemberSortType.of maps to the sort type with that
            // value.
            sortBy = Types.MemberSortType.of(tempSortBy);
            tagsIdsSelected = new HashSet<>(tempTagsIds);
            applyFilter();

            // The panel is closed after applyFilter has started the reload.
            closeFilterSortMenu();
        };

        View.OnClickListener cancel = v -> closeFilterSortMenu();

        StartupActivity startupActivity = (StartupActivity) activity;
        startupActivity.setTextBtnClear(R.string.CANCEL_LBL_TAG);
        startupActivity.setViewInRightMenu(rightActionParentView, action, cancel, true);
        startupActivity.openRightMenu();

        Lib.hideSoftKeyboard(activity, etSearch);
    }

    private void closeFilterSortMenu() {
        ((StartupActivity) activity).closeRightMenu();
    }

    /**
     * The adapter reports a new selected row, and the list scrolls to make it visible.
     */
    private void changeSelectedPos(int pos) {
        recyclerView.smoothScrollToPosition(pos);
    }

    private void showProspectStateDialog(MemberItem memberItem, int pos) {
        showChangeProspectStateDialog(memberItem, pos);
    }

    /**
     * Stores the adapter's updated item in place; pos must be a valid index into memberList.
     */
    private void setMemberChecked(MemberItem memberItem, int pos) {
        memberList.set(pos, memberItem);
    }

    /**
     * Restarts the list from the first page with the current search text and state filter. Search
     * text is trimmed and upper-cased, so "  ann " is sent as "ANN". Pull-to-refresh is disabled
     * while any search text is set.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void applyFilter() {
        memberId = -1;
        String searchStr = etSearch.getText().toString().trim().toUpperCase();
        lazyModel.setSearch(searchStr);

        swipeRefreshLayout.setEnabled(searchStr.length() <= 0);

        if (filterByState != null) {
            // The state filter is sent as the state's numeric value in text form, and as an empty
            // string when there is no filter.
            lazyModel.setFilter(String.valueOf(filterByState.getValue()));
        } else {
            lazyModel.setFilter("");
        }

        lazyModel.setStartIndex(0);

        memberList.clear();
        updateList(true, false);
    }

    /**
     * Redraws from memberList without a request. It gives the list to the adapter and shows the
     * empty card with its message only when no members are loaded.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void applyFilterWithoutRequestToServer() {
        adapter.setMemberList(memberList);

        View rlCardEmpty = parentView.findViewById(R.id.rl_card_empty);
        TextView tvMsg = parentView.findViewById(R.id.tv_message_empty_Card);
        TextView tvMsgContent = parentView.findViewById(R.id.tv_message_get_content_card);

        tvMsgContent.setVisibility(View.GONE);

        if (memberList.size() > 0) {
            rlCardEmpty.setVisibility(View.GONE);
        } else {
            rlCardEmpty.setVisibility(View.VISIBLE);
            tvMsg.setText(R.string.ZERO_PROSPECTS_TO_DISPLAY_LBL_TAG);
        }
    }

    /**
     * Turning search off also hides the keyboard; the filter entry is clickable only while search
     * is off.
     */
    private void enableSearch(boolean enable) {
        if (enable) {
            filterView.setClickable(false);
        } else {
            Lib.hideSoftKeyboard(activity, etSearch);

            filterView.setClickable(true);
        }
    }

    /**
     * Builds the state filter list once and reuses it later. Row 0 means no filter and row n is
     * state n - 1 of the helper's available states. Example: states [A, B, C] give rows [no
     * filter, A, B, C], and tapping row 2 selects B.
     */
    private void setFilter() {
        showFilter = false;

        if (adapterFilter == null) {
            ArrayList<String> itemList = new ArrayList<>();
            final ArrayList<SelectableListAdapter.ListItemIcons> iconItemsList = new ArrayList<>();

            itemList.add(LocStringUtil.getString(activity, R.string.NO_FILTER_LBL_TAG).toUpperCase());
            iconItemsList.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_close, ContextCompat.getColor(activity, R.color.black_common)));

            final ArrayList<ProspectState> availableStates = ProspectStateHelper.getInstance().getAvailableStates();
            for (int i = 0; i < availableStates.size(); i++) {
                ProspectState state = availableStates.get(i);
                itemList.add(state.getLabel());

                if (state.getImage() != null) {
                    iconItemsList.add(new SelectableListAdapter.ListItemIcons(state.getImage()));
                } else if (state.getImageDrawable() != -1) {
                    iconItemsList.add(new SelectableListAdapter.ListItemIcons(state.getImageDrawable(), false));
                }
            }

            adapterFilter = new SelectableListAdapter(itemList, null, iconItemsList, 0);
            adapterFilter.setNewColors(
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor,
                    SelectableListAdapter.NO_COLOR,
                    SelectableListAdapter.NO_COLOR,
                    Branding.clientColor,
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor);

            // The tap only updates the working copy; filterByState changes only through the
            // panel's action button.
            adapterFilter.setListener((pos, state) -> {
                adapterFilter.setSelectedPos(state);

                if (pos == 0) {
                    tempFilterByState = null;
                } else {
                    tempFilterByState = availableStates.get(pos - 1);
                }
            });

            RecyclerView rvFilter = rightActionParentView.findViewById(R.id.rv_filter);
            rvFilter.setVisibility(View.GONE);
            rvFilter.setHasFixedSize(true);
            rvFilter.setLayoutManager(new LinearLayoutManager(activity));
            rvFilter.setAdapter(adapterFilter);
            ViewCompat.setNestedScrollingEnabled(rvFilter, false);
        } else {
            rightActionParentView.findViewById(R.id.rv_filter).setVisibility(View.GONE);

            if (tempFilterByState != filterByState) {
                // A choice left by Cancel is dropped, so the action button applies what is shown.
                tempFilterByState = filterByState;
                if (filterByState == null) {
                    adapterFilter.setSelectedPos(0);
                } else {
                    // Row n is availableStates[n - 1]; a list load renews the state objects, so the
                    // row is found by value.
                    adapterFilter.setSelectedPos(ProspectStateHelper.getInstance().getAvailableStates().stream()
                            .map(ProspectState::getValue).collect(Collectors.toList()).indexOf(filterByState.getValue()) + 1);
                }
            }
        }
    }

    /**
     * Sets up the sort and filter headers and the sort list. Each opening starts with sort
     * expanded and filter collapsed. Sort rows are MemberSortType values 0 up to
     * MEMBER_SORT_MAX_VALUE - 1 in order, so a row index equals a sort value.
     */
    private void setSort() {
        showSort = true;

        CustomClientTextView tvSortBy = rightActionParentView.findViewById(R.id.tv_sort_by_label);
        View llSort = rightActionParentView.findViewById(R.id.ll_sort);
        View arrowSort = rightActionParentView.findViewById(R.id.arrow_sort);

        arrowSort.setVisibility(View.VISIBLE);
        tvSortBy.setText(LocStringUtil.getString(activity, R.string.SORT_BY_LBL_TAG));

        // Header taps toggle their own section and go through showOnlyOneOptionFilter, which
        // collapses the others.
        llSort.setOnClickListener(v -> {
            showSort = !showSort;

            showOnlyOneOptionFilter(ActiveOption.SORT, showSort);
        });

        CustomClientTextView tvFilterBy = rightActionParentView.findViewById(R.id.tv_filter_by_label);
        View llFilter = rightActionParentView.findViewById(R.id.ll_filter);
        View arrowFilter = rightActionParentView.findViewById(R.id.arrow_filter);

        arrowFilter.setVisibility(View.GONE);
        tvFilterBy.setText(LocStringUtil.getString(activity, R.string.FILTER_BY_LBL_TAG));

        llFilter.setOnClickListener(v -> {
            showFilter = !showFilter;

            showOnlyOneOptionFilter(ActiveOption.FILTER, showFilter);
        });

        if (adapterSort == null) {
            ArrayList<String> itemList = new ArrayList<>();

            for (int i = 0; i < Types.MemberSortType.MEMBER_SORT_MAX_VALUE.getValue(); ++i) {
                itemList.add(Types.MemberSortType.of(i).getString(activity));
            }

            RecyclerView rvSort = rightActionParentView.findViewById(R.id.rv_sort);
            rvSort.setVisibility(View.VISIBLE);
            rvSort.setHasFixedSize(true);
            rvSort.setLayoutManager(new LinearLayoutManager(activity));
            adapterSort = new SelectableListAdapter(itemList, null, null, 0);
            adapterSort.setAllCaps(true);
            adapterSort.setNewColors(
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor,
                    SelectableListAdapter.NO_COLOR,
                    SelectableListAdapter.NO_COLOR,
                    Branding.clientColor,
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor);

            adapterSort.setListener((pos, state) -> {
                adapterSort.setSelectedPos(state);
                tempSortBy = pos;
            });

            rvSort.setAdapter(adapterSort);
            ViewCompat.setNestedScrollingEnabled(rvSort, false);
        } else {
            rightActionParentView.findViewById(R.id.rv_sort).setVisibility(View.VISIBLE);

            // Resets the highlighted row to the committed sort when a cancelled choice left the
            // working copy different.
            if (tempSortBy != sortBy.getValue()) {
                tempSortBy = sortBy.getValue();
                adapterSort.setSelectedPos(sortBy.getValue());
            }
        }
    }

    /**
     * Rebuilds the tag chips on each opening from a fresh copy of the committed tags. The counts
     * cover loaded pages only. Example: loaded members tagged [4], [4, 9] and [] show tag 4 as
     * "(2)" and tag 9 as "(1)".
     */
    private void setTags() {
        showTags = false;
        // Removing a copy of the set from itself empties tempTagsIds before the committed ids are
        // added back.
        tempTagsIds.removeAll(new HashSet<>(tempTagsIds));
        if (tagsIdsSelected != null) {
            tempTagsIds.addAll(tagsIdsSelected);
        }

        CustomClientTextView tvLabel = rightActionParentView.findViewById(R.id.tv_tags);
        View llTags = rightActionParentView.findViewById(R.id.ll_tags);
        View arrowTags = rightActionParentView.findViewById(R.id.arrow_tags);
        View flexBox = rightActionParentView.findViewById(R.id.flexbox);

        arrowTags.setVisibility(View.GONE);
        flexBox.setVisibility(View.GONE);
        llTags.setOnClickListener(v -> {
            showTags = !showTags;

            showOnlyOneOptionFilter(ActiveOption.TAGS, showTags);
        });

        tvLabel.setText(LocStringUtil.getString(activity, R.string.TAGS_LBL));

        ViewGroup flexContainer = rightActionParentView.findViewById(R.id.flexbox);
        flexContainer.removeAllViews();

        // Without tags in the latest response the whole tags section is hidden.
        if (customTags == null || customTags.getTags() == null || customTags.getTags().isEmpty()) {
            llTags.setVisibility(View.GONE);
        } else {
            llTags.setVisibility(View.VISIBLE);

            for (TagItem tag : customTags.getTags()) {
                ChipCustom chip = new ChipCustom(requireContext());
                // Looks up the colour entry whose id matches the tag's colour id; the tag keeps
                // the fixed colour #dadada when there is no match.
                ColorTag colorTag = customTags.getColors().stream()
                        .filter(t -> tag.getColorId() == t.getColorId())
                        .findAny()
                        .orElse(null);
                int countMembers = 0;
                for (MemberItem memberItem : memberList) {
                    Integer tagId = memberItem.getCustomTags().stream()
                            .filter(s -> s == tag.getTagId())
                            .findAny()
                            .orElse(0);
                    if (tagId != 0) {
                        countMembers++;
                    }
                }

                // A chip is drawn in its tag colour only when the tag is in the working selection
                // and has a colour entry; otherwise it uses #dadada.
                if (tempTagsIds.contains(tag.getTagId())) {
                    if (colorTag != null) {
                        chip.setTextAndColor(colorTag.getColor(), String.format("%s (%s)", tag.getTitle(), countMembers));
                    } else {
                        chip.setTextAndColor("#dadada", String.format("%s (%s)", tag.getTitle(), countMembers));
                    }
                } else {
                    chip.setTextAndColor("#dadada", String.format("%s (%s)", tag.getTitle(), countMembers));
                }

                // Tapping a chip toggles its tag in tempTagsIds and recolours it. The text, with
                // its count, is kept.
                chip.setOnClickListener(v -> {
                    String color;
                    if (tempTagsIds.contains(tag.getTagId())) {
                        tempTagsIds.remove(tag.getTagId());
                        color = "#dadada";
                    } else {
                        tempTagsIds.add(tag.getTagId());
                        color = colorTag != null ? colorTag.getColor() : "#dadada";
                    }

                    if (colorTag != null) {
                        chip.setTextAndColor(color, chip.getText());
                    } else {
                        chip.setTextAndColor("#dadada", chip.getText());
                    }
                });

                flexContainer.addView(chip);
                // The margins are set after addView because the container assigns the chip's
                // layout params while adding it.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) chip.getLayoutParams();
                params.rightMargin = Lib.convertDpToPixel(getContext(), 5);
                params.leftMargin = Lib.convertDpToPixel(getContext(), 5);
                params.topMargin = Lib.convertDpToPixel(getContext(), 2);
                params.bottomMargin = Lib.convertDpToPixel(getContext(), 2);
            }
        }

        ViewCompat.setNestedScrollingEnabled(flexContainer, false);
    }

    /**
     * Keeps the panel an accordion. The chosen section's arrow and content follow show, and the
     * other two sections are collapsed with their flags cleared, so their next tap expands them.
     */
    private void showOnlyOneOptionFilter(ActiveOption active, Boolean show) {
        switch (active) {
            case FILTER:
                View arrowFilter = rightActionParentView.findViewById(R.id.arrow_filter);
                View lsvFilter = rightActionParentView.findViewById(R.id.rv_filter);

                if (show) {
                    arrowFilter.setVisibility(View.VISIBLE);
                    lsvFilter.setVisibility(View.VISIBLE);
                } else {
                    arrowFilter.setVisibility(View.GONE);
                    lsvFilter.setVisibility(View.GONE);
                }

                View arrowSort = rightActionParentView.findViewById(R.id.arrow_sort);
                View lsvSort = rightActionParentView.findViewById(R.id.rv_sort);
                arrowSort.setVisibility(View.GONE);
                lsvSort.setVisibility(View.GONE);

                View arrowTags = rightActionParentView.findViewById(R.id.arrow_tags);
                View flexBox = rightActionParentView.findViewById(R.id.flexbox);
                arrowTags.setVisibility(View.GONE);
                flexBox.setVisibility(View.GONE);

                showSort = false;
                showTags = false;
                break;
            case SORT:
                View arrowSortFilter = rightActionParentView.findViewById(R.id.arrow_sort);
                View lsvSortFilter = rightActionParentView.findViewById(R.id.rv_sort);

                if (show) {
                    arrowSortFilter.setVisibility(View.VISIBLE);
                    lsvSortFilter.setVisibility(View.VISIBLE);
                } else {
                    arrowSortFilter.setVisibility(View.GONE);
                    lsvSortFilter.setVisibility(View.GONE);
                }

                View arrowFilter1 = rightActionParentView.findViewById(R.id.arrow_filter);
                View lsvFilter1 = rightActionParentView.findViewById(R.id.rv_filter);
                arrowFilter1.setVisibility(View.GONE);
                lsvFilter1.setVisibility(View.GONE);

                View arrowTags1 = rightActionParentView.findViewById(R.id.arrow_tags);
                View flexBox1 = rightActionParentView.findViewById(R.id.flexbox);
                arrowTags1.setVisibility(View.GONE);
                flexBox1.setVisibility(View.GONE);

                showFilter = false;
                showTags = false;
                break;
            case TAGS:
                View arrowTagsTags = rightActionParentView.findViewById(R.id.arrow_tags);
                View flexBoxTags = rightActionParentView.findViewById(R.id.flexbox);

                if (show) {
                    arrowTagsTags.setVisibility(View.VISIBLE);
                    flexBoxTags.setVisibility(View.VISIBLE);
                } else {
                    arrowTagsTags.setVisibility(View.GONE);
                    flexBoxTags.setVisibility(View.GONE);
                }

                // ordering items
                View arrowSortTags = rightActionParentView.findViewById(R.id.arrow_sort);
                View lsvSortTags = rightActionParentView.findViewById(R.id.rv_sort);
                arrowSortTags.setVisibility(View.GONE);
                lsvSortTags.setVisibility(View.GONE);

                View arrowFilterTags = rightActionParentView.findViewById(R.id.arrow_filter);
                View lsvFilterTags = rightActionParentView.findViewById(R.id.rv_filter);
                arrowFilterTags.setVisibility(View.GONE);
                lsvFilterTags.setVisibility(View.GONE);

                showSort = false;
                showFilter = false;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the media grid to share content with this member. When sharing finishes, the list is
     * reloaded from the first page.
     */
    private void viewMemberShare(MemberItem memberItem) {
        MediaGridFragment fragment = MediaGridFragment.newInstance("1", null,
                LocStringUtil.getString(activity, R.string.SHARE_LBL_TAG),
                LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG), memberItem, true);
        // Reloads from the first page once sharing finishes; pages accumulate, so the list is
        // cleared first.
        fragment.setListener(() -> {
            memberList.clear();
            lazyModel.setStartIndex(0);
            getMembersMessage(true, lazyModel);
        });
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * Opens the detail/edit screen with data cached from the latest list response. The keyboard
     * listener is removed while that screen is on top, and both back callbacks re-register it
     * through handleKeyboard before removing the screen.
     */
    private void showMemberHandlerDetailEditMember(MemberItem member) {
        detailMember = member;

        if (parentView != null) {
            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        handlerDetailEditMemberFragment = HandlerDetailEditMemberFragment.newInstance(detailMember, addHistories, languagesArray,
                countriesArray, flagBaseUrl, showProspectTransparency, this.customTags);
        handlerDetailEditMemberFragment.setListener(new HandlerDetailEditMemberFragmentListener() {
            @Override
            public void onback(MemberItem memberItem) {
                handleKeyboard();
                FragmentUtil.remove(activity);
                handlerDetailEditMemberFragment = null;
            }

            // Edits made in the detail screen go through the same modify request as the list's own
            // changes.
            @Override
            public void onMemberUpdate(MemberItem memberItem) {
                modifyMember(memberItem);
            }

            @Override
            public void onMemberUpdatedReminder(int prospectId, Calendar date) {
                onMemberChangedReminder(prospectId, date);
            }

            @Override
            public void onMemberDeleted(MemberItem memberItem) {
                onDeletedMember(memberItem);
            }

            // Stores the new tag set and removes deleted tag ids from every loaded member.
            // retainAll keeps only ids still present, so a member tagged [3, 8] keeps [3] if tag 8
            // was deleted.
            @Override
            public void onCustomTagsUpdated(CustomTags customTags) {
                MemberListFragment.this.customTags = customTags;
                ArrayList<Integer> ids = new ArrayList<>(customTags.getTags().stream().map(TagItem::getTagId).collect(Collectors.toList()));
                for (MemberItem member : memberList) {
                    member.getCustomTags().retainAll(ids);
                }
            }

            @Override
            public void onBack() {
                handleKeyboard();
                FragmentUtil.remove(activity);
                handlerDetailEditMemberFragment = null;
            }
        });
        FragmentUtil.add(activity, handlerDetailEditMemberFragment, true);
    }

    /**
     * Shows the congratulations screen only while the stored first-state-change flag is false.
     */
    private void showCongratulationsFirstChangeStatusProspect(MemberItem item) {
        boolean firstChangeStateProspect = Globals.getFirstChangeStateProspect(activity);
        if (!firstChangeStateProspect) {
            detailMember = item;
            CongratulationProspectFragment fragment =
                    CongratulationProspectFragment.newInstance(item);
            FragmentUtil.add(activity, fragment, true);
        }
    }

    /**
     * Builds the row's bottom sheet menu. Call and text get click handlers only when the member
     * has a non-empty telephone, and email only when it has an email; otherwise their icons and
     * labels get the disabled colour. The share row is shown only when
     * Globals.displayShareInMembers is set.
     */
    private void showShareDialog(MemberItem memberItem) {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_member_popup_menu, null);
        Button callButton = view.findViewById(R.id.memberListMoreCallB);
        Button textButton = view.findViewById(R.id.memberListMoreTextB);
        Button emailButton = view.findViewById(R.id.memberListMoreEmailB);

        ImageViewCompat.setImageTintList(view.findViewById(R.id.memberListMoreShareIV), ColorStateList.valueOf(Branding.clientColor));
        ImageViewCompat.setImageTintList(view.findViewById(R.id.memberListMoreDetailIV), ColorStateList.valueOf(Branding.clientColor));
        ImageViewCompat.setImageTintList(view.findViewById(R.id.memberListMoreReminderIV), ColorStateList.valueOf(Branding.clientColor));
        ImageViewCompat.setImageTintList(view.findViewById(R.id.memberListMoreDeleteIV), ColorStateList.valueOf(Branding.clientColor));

        int disabledColor = ContextCompat.getColor(activity, R.color.color_state_1);
        int callIconColor = ContextCompat.getColor(activity, R.color.green1);
        int textIconColor = ContextCompat.getColor(activity, R.color.green2);
        int emailIconColor = ContextCompat.getColor(activity, R.color.blue);

        //Check if have contact fields to display the options
        if (memberItem.getTelephone() != null && memberItem.getTelephone().length() > 0) {
            ImageView callImage = view.findViewById(R.id.memberDetailHeaderCallIV);
            TextView textLabel = view.findViewById(R.id.memberDetailHeaderTextTV);

            textLabel.setText(LocStringUtil.getString(activity, R.string.TEXT_LBL2_TAG));
            ImageViewCompat.setImageTintList(callImage, ColorStateList.valueOf(callIconColor));
            textLabel.setTextColor(ContextCompat.getColor(activity, R.color.black_common));

            ImageView textImage = view.findViewById(R.id.memberDetailHeaderTextIV);
            TextView callLabel = view.findViewById(R.id.memberDetailHeaderCallTV);

            callLabel.setText(LocStringUtil.getString(activity, R.string.CALL_LBL));
            ImageViewCompat.setImageTintList(textImage, ColorStateList.valueOf(textIconColor));
            callLabel.setTextColor(ContextCompat.getColor(activity, R.color.black_common));

            //Click options
            callButton.setOnClickListener(v -> {
                Lib.callPhoneIntent(activity, memberItem.getTelephone());

                // bottomSheetDialog is assigned at the end of this method, before any click can
                // run, so dismiss acts on this sheet.
                bottomSheetDialog.dismiss();
            });
            textButton.setOnClickListener(v -> {
                Lib.sendTextIntent(activity, memberItem.getTelephone());

                bottomSheetDialog.dismiss();
            });

        } else {
            ImageView callImage = view.findViewById(R.id.memberDetailHeaderCallIV);
            TextView textLabel = view.findViewById(R.id.memberDetailHeaderTextTV);

            textLabel.setText(LocStringUtil.getString(activity, R.string.TEXT_LBL2_TAG));
            ImageViewCompat.setImageTintList(callImage, ColorStateList.valueOf(disabledColor));
            textLabel.setTextColor(disabledColor);

            ImageView textImage = view.findViewById(R.id.memberDetailHeaderTextIV);
            TextView callLabel = view.findViewById(R.id.memberDetailHeaderCallTV);

            callLabel.setText(LocStringUtil.getString(activity, R.string.CALL_LBL));
            ImageViewCompat.setImageTintList(textImage, ColorStateList.valueOf(disabledColor));
            callLabel.setTextColor(disabledColor);
        }

        if (memberItem.getEmail() != null && memberItem.getEmail().length() > 0) {
            ImageView emailImage = view.findViewById(R.id.memberDetailHeaderEmailIV);
            TextView emailText = view.findViewById(R.id.memberDetailHeaderEmailTV);

            emailText.setText(LocStringUtil.getString(activity,
                    R.string.EMAIL_LBL_TAG));
            ImageViewCompat.setImageTintList(emailImage, ColorStateList.valueOf(emailIconColor));
            emailText.setTextColor(ContextCompat.getColor(activity, R.color.black_common));

            //Click options
            emailButton.setOnClickListener(v -> {
                Lib.sendEmailIntent(activity, memberItem.getEmail());

                bottomSheetDialog.dismiss();
            });
        } else {
            ImageView emailImage = view.findViewById(R.id.memberDetailHeaderEmailIV);
            TextView emailText = view.findViewById(R.id.memberDetailHeaderEmailTV);

            emailText.setText(LocStringUtil.getString(activity,
                    R.string.EMAIL_LBL_TAG));
            ImageViewCompat.setImageTintList(emailImage, ColorStateList.valueOf(disabledColor));
            emailText.setTextColor(disabledColor);
        }

        RelativeLayout memberListMoreShareRL = view.findViewById(R.id.memberListMoreShareRL);
        TextView memberListMoreShareTV = view.findViewById(R.id.memberListMoreShareTV);

        memberListMoreShareTV.setText(LocStringUtil.getString(activity, R.string.SHARE_CONTENT_LBL));

        Lib.setDarkModeBackgroundColor(activity, memberListMoreShareRL);
        Lib.setDarkModeTextColor(activity, memberListMoreShareTV);

        memberListMoreShareRL.setOnClickListener(v -> {
            viewMemberShare(memberItem);

            bottomSheetDialog.dismiss();
        });

        if (Globals.displayShareInMembers) {
            memberListMoreShareRL.setVisibility(View.VISIBLE);
        } else {
            memberListMoreShareRL.setVisibility(View.GONE);
        }

        RelativeLayout memberListMoreDetailRL = view.findViewById(R.id.memberListMoreDetailRL);
        TextView memberListMoreDetailTV = view.findViewById(R.id.memberListMoreDetailTV);

        memberListMoreDetailTV.setText(LocStringUtil.getString(activity, R.string.PROSPECT_DETAILS_LBL));

        Lib.setDarkModeBackgroundColor(activity, memberListMoreDetailRL);
        Lib.setDarkModeTextColor(activity, memberListMoreDetailTV);

        memberListMoreDetailRL.setOnClickListener(v -> {
            showMemberHandlerDetailEditMember(memberItem);

            bottomSheetDialog.dismiss();
        });

        RelativeLayout memberListMoreReminderRL = view.findViewById(R.id.memberListMoreReminderRL);
        TextView memberListMoreReminderTV = view.findViewById(R.id.memberListMoreReminderTV);

        Lib.setDarkModeBackgroundColor(activity, memberListMoreReminderRL);
        Lib.setDarkModeTextColor(activity, memberListMoreReminderTV);

        memberListMoreReminderTV.setText(LocStringUtil.getString(activity,
                R.string.SET_REMINDER_LBL));

        memberListMoreReminderRL.setOnClickListener(v -> {
            showDateTimeSliderDialog(memberItem);

            bottomSheetDialog.dismiss();
        });

        RelativeLayout memberListMoreDeleteRL = view.findViewById(R.id.memberListMoreDeleteRL);
        TextView memberListMoreDeleteTV = view.findViewById(R.id.memberListMoreDeleteTV);

        memberListMoreDeleteTV.setText(LocStringUtil.getString(activity, R.string.DELETE_PROSPECT_LBL));

        Lib.setDarkModeBackgroundColor(activity, memberListMoreDeleteRL);
        Lib.setDarkModeTextColor(activity, memberListMoreDeleteTV);

        memberListMoreDeleteRL.setOnClickListener(v -> {
            deleteMember(memberItem);

            bottomSheetDialog.dismiss();
        });

        StartupActivity.setColorToImages((ViewGroup) view);

        // The sheet title is the member's first and last name separated by a space.
        String title = memberItem.getFirstName() + " " + memberItem.getLastName();
        bottomSheetDialog = new CustomBottomSheetGenericView(activity, title, view);
        bottomSheetDialog.show();
    }

    /**
     * Handles one page: appends its members and replaces the response-wide data (total, tags,
     * transparency flag, flag URL, countries, languages, histories) with the newest values.
     * Prospect states are reinitialised only when the response has some. It then opens a pending
     * member and redraws the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showMembersList(@NonNull MembersResponse membersResponse) {
        totalItems = membersResponse.getTotalMembers();
        memberList.addAll(membersResponse.getMembers());
        customTags = membersResponse.getCustomTags();
        showProspectTransparency = false;

        // Transparency is on only when the response value is exactly 1.
        if (membersResponse.getShowProspectTransparency() == 1) {
            showProspectTransparency = true;
        }

        flagBaseUrl = membersResponse.getFlagBaseUrl();
        ArrayList<ProspectState> prospectStates = membersResponse.getProspectStates();
        if (prospectStates != null && prospectStates.size() > 0) {
            ProspectStateHelper.init(prospectStates);
        }

        // it may not provide country array
        try {
            countriesArray = membersResponse.getCountries();
        } catch (Exception e) {
            countriesArray = null;
        }

        // it may not provide language array
        try {
            languagesArray = membersResponse.getLanguages();
        } catch (Exception e) {
            languagesArray = null;
        }

        addHistories = null;

        // A missing history list makes the ArrayList copy throw, and the catch leaves addHistories
        // null. Otherwise entries are sorted ascending by sequence, so 3, 1, 2 becomes 1, 2, 3.
        try {
            List<HistoryItemAdd> histories = membersResponse.getAddHistories();
            addHistories = new ArrayList<>(histories);
            Collections.sort(addHistories, (o1, o2) -> o1.sequence - o2.sequence);
        } catch (Exception e) {
            addHistories = null;
        }

        displayMemberDetails(memberId);
        applyFilterWithoutRequestToServer();
    }

    /**
     * With an id, opens that member's detail screen if it is among the loaded rows; otherwise it
     * asks the server for that single member. With -1 it only removes progress and marks the
     * fragment ready.
     */
    public void displayMemberDetails(int memberId) {
        if (memberId != -1) {
            this.memberId = memberId;
            detailMember = null;

            for (MemberItem member : memberList) {
                if (member.getMemberId() == memberId) {
                    detailMember = member;

                    break;
                }
            }

            Lib.RemoveProgress();

            // update detailed/edit fragment if member was found in the list
            if (detailMember != null) {
                showMemberHandlerDetailEditMember(detailMember);

                Lib.RemoveProgress();

                onReady();

                return;
            }

            getMemberByIdMessage(false, memberId);
        } else {
            Lib.RemoveProgress();

            onReady();
        }
    }

    /**
     * Handles the single-member response. The detail screen opens only when the response holds a
     * member with the requested id.
     */
    public void displayMemberDetailsInCustomListById(MembersResponse membersResponse, int memberId) {
        ArrayList<MemberItem> memberItems = new ArrayList<>(membersResponse.getMembers());
        if (memberId != -1) {
            this.memberId = memberId;

            for (MemberItem member : memberItems) {
                if (member.getMemberId() == memberId) {
                    detailMember = member;

                    break;
                }
            }

            Lib.RemoveProgress();

            // update detailed/edit fragment if member was found in the list
            if (detailMember != null) {
                showMemberHandlerDetailEditMember(detailMember);
                Lib.RemoveProgress();
                onReady();
            }
        } else {
            Lib.RemoveProgress();

            onReady();
        }
    }

    /**
     * Offers a date picker that starts at the member's current reminder or, without one, at the
     * next full hour; for example 14:37 becomes 15:00. A past choice only shows an alert. A future
     * one is stored on the member as a Calendar and as printable text, then sent to the server.
     */
    private void showDateTimeSliderDialog(MemberItem member) {
        Calendar initialDate = Calendar.getInstance();
        if (member.getReminderScheduleDateTime() != null) {
            initialDate = member.getReminderScheduleDateTime();
        } else {
            initialDate.add(Calendar.HOUR, 1);
            initialDate.set(Calendar.MINUTE, 0);
            initialDate.set(Calendar.SECOND, 0);
            initialDate.set(Calendar.MILLISECOND, 0);
        }

        Lib.showDateTimePicker(activity, initialDate, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    Calendar dateSelected = date;

                    if (dateSelected.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity,
                                LocStringUtil.getString(activity,
                                        R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        String dateString = Lib.DateTimeCalendarToLocalPrintable3(dateSelected)
                                + " " + Lib.DateTimeCalendarToLocalTime2(dateSelected);

                        member.setReminderScheduleDateTime(dateSelected);
                        member.setReminderScheduleDateTimeStr(dateString);

                        modifyMember(member);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Lists the available states and preselects the member's current state; statePos starts at the
     * row position and is replaced when a state matches. The dialog returns an index into
     * availableStates, and a request is sent only when the chosen state differs from the member's.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showChangeProspectStateDialog(MemberItem item, int pos) {
        int statePos = pos;
        ArrayList<String> stateItems = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> stateImages = new ArrayList<>();

        ArrayList<ProspectState> availableStates = ProspectStateHelper.getInstance().getAvailableStates();
        for (int i = 0; i < availableStates.size(); i++) {
            ProspectState state = availableStates.get(i);

            stateItems.add(state.getLabel());

            if (state.getImage() != null) {
                stateImages.add(new SelectableListAdapter.ListItemIcons(state.getImage()));
            } else if (state.getImageDrawable() != -1) {
                stateImages.add(new SelectableListAdapter.ListItemIcons(state.getImageDrawable(), false));
            }

            if (item.getState() == state.getValue()) {
                statePos = i;
            }
        }

        ChangeStatusProspectDialog changeStatusProspectDialog = new ChangeStatusProspectDialog();
        changeStatusProspectDialog.setListener(i -> {
            ProspectState state = availableStates.get(i);

            if (item.getState() != state.getValue()) {
                item.setState(state.getValue());
                modifyMember(item);

                showCongratulationsFirstChangeStatusProspect(item);
            }
        });
        changeStatusProspectDialog.setProspectStates(stateItems, stateImages, statePos);
        changeStatusProspectDialog.show(getChildFragmentManager(), ChangeStatusProspectDialog.class.getSimpleName());
    }

    /**
     * On a successful modify, parses the returned "Member" object into detailMember, broadcasts
     * MSG_CONTENT_CHANGED locally, and forwards the result to the open detail screen. The list
     * entry with the same id is then replaced by the item that was sent, and the list is redrawn.
     */
    private void onMemberChanged(MemberItem item, JSONObject result) {
        try {
            Gson gson = new Gson();
            detailMember = gson.fromJson(result.getJSONObject("Member").toString(), MemberItem.class);

            Intent intent = new Intent("MSG_CONTENT_CHANGED");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            if (handlerDetailEditMemberFragment != null) {
                handlerDetailEditMemberFragment.onMemberUpdated(item, result);
            }

            // refresh memberItem in list
            for (int i = 0; i < memberList.size(); i++) {
                if (memberList.get(i).getMemberId() == item.getMemberId()) {
                    memberList.set(i, item);

                    break;
                }
            }

            applyFilterWithoutRequestToServer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates only the local row's reminder and redraws, with no request of its own, after
     * broadcasting the change.
     */
    public void onMemberChangedReminder(int prospectId, Calendar date) {
        Intent intent = new Intent("MSG_CONTENT_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        // refresh memberItem in list
        for (int i = 0; i < memberList.size(); i++) {
            if (memberList.get(i).getMemberId() == prospectId) {
                MemberItem member = memberList.get(i);
                member.setReminderScheduleDateTime(date);
                memberList.set(i, member);

                break;
            }
        }

        applyFilterWithoutRequestToServer();
    }

    /**
     * Removes the member by object equality, redraws, and pops fragments until this list is back
     * on top.
     */
    private void onDeletedMember(MemberItem item) {
        Intent intent = new Intent("MSG_CONTENT_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        memberList.remove(item);
        applyFilterWithoutRequestToServer();

        FragmentUtil.removeUntilClassName(activity, MemberListFragment.class.getSimpleName());
    }

    /**
     * After a bulk delete, removes each member and lowers the prospect count of every tag it
     * carried by one. Example: a deleted member tagged [2, 5] lowers both tag counts by one.
     */
    private void onDeletedMembers(ArrayList<MemberItem> items) {
        Intent intent = new Intent("MSG_CONTENT_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        for (MemberItem item : items) {
            memberList.remove(item);
            for (Integer id : item.getCustomTags()) {
                customTags.getTags().stream()
                        .filter(t -> t.getTagId() == (id))
                        .findAny()
                        .ifPresent(t -> t.setProspectCount(t.getProspectCount() - 1));
            }
        }
        applyFilterWithoutRequestToServer();
    }

    /**
     * Shows the error dialog only while the activity is visible; otherwise it sets pendingPop
     * instead. Exceptions from these UI calls are caught and printed.
     */
    private void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady();

                Lib.RemoveProgress();

                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the OK button and dismissing the dialog lead to backBtnCB.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity, null,
                LocStringUtil.getString(activity, R.string.ERROR_MSG),
                LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        ((Dialog) view.getTag()).cancel();

                        backBtnCB();
                    }
                }, dialog -> backBtnCB());
    }

    /**
     * Sends the current lazyModel and committed tags as a list request. On success the page is
     * shown before loadMoreItems reopens paging. Each call replaces the helper field, so
     * onDestroyView stops only the latest list request.
     */
    private void getMembersMessage(boolean canShowProgress, LazyModel lazyModel) {
        RequestObject requestObject =
                new RequestObject(MembersMessage.create(lazyModel, tagsIdsSelected), 9);
        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetMembersList.enqueue(requestObject, !canShowProgress, new ServiceApiHelper.CallBack<MembersResponse>() {

            @Override
            public void onMsgReceive(MembersResponse membersResponse) {
                showMembersList(membersResponse);
                loadMoreItems = true;
                Lib.RemoveProgress();
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailureResponse();
                loadMoreItems = true;
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
                loadMoreItems = true;
            }
        });
    }

    /**
     * Fetches one member through the same list message, using a fresh model with only the id set,
     * so the shared lazyModel paging is untouched. It reuses the list helper field, replacing its
     * reference.
     */
    private void getMemberByIdMessage(boolean canShowProgress, int memberId) {
        LazyModel lazyModel = new LazyModel();
        lazyModel.setId(memberId);
        RequestObject requestObject =
                new RequestObject(MembersMessage.create(lazyModel, tagsIdsSelected), 9);
        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetMembersList.enqueue(requestObject, !canShowProgress, new ServiceApiHelper.CallBack<MembersResponse>() {

            @Override
            public void onMsgReceive(MembersResponse membersResponse) {
                displayMemberDetailsInCustomListById(membersResponse, memberId);
                Lib.RemoveProgress();
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailureResponse();
                loadMoreItems = true;
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
                loadMoreItems = true;
            }
        });
    }

    /**
     * Sends one delete request for all given ids; local removal happens only after the server
     * accepts it.
     */
    private void deleteMembers(ArrayList<MemberItem> items) {
        List<Integer> memberIds = new ArrayList<>();
        for (MemberItem item : items) {
            memberIds.add(item.getMemberId());
        }

        RequestObject requestObject =
                new RequestObject(MemberDeleteMessage.create(memberIds), 63);
        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onMsgReceive(JSONObject result) {
                onDeletedMembers(items);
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
     * Sends the whole member. onMemberChanged updates the list and the detail screen after a
     * successful response.
     */
    private void modifyMember(MemberItem item) {
        RequestObject requestObject = new RequestObject(MemberModifyMessage.create(item), 42);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                onMemberChanged(item, result);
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
     * Asks for confirmation with the member's full name in the message; Yes deletes through the
     * bulk path with a one-member list and then cancels the dialog held in the view's tag.
     */
    private void deleteMember(MemberItem memberItem) {
        String memberName = memberItem.getFirstName() + " "
                + memberItem.getLastName();

        String msg = String.format(LocStringUtil.getString(activity,
                R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), memberName);

        Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity,
                        R.string.DELETE_LBL_TAG), msg,
                LocStringUtil.getString(activity,
                        R.string.YES_LBL_TAG), LocStringUtil.getString(activity,
                        R.string.NO_LBL_TAG), view -> {
                    ArrayList<MemberItem> items = new ArrayList<>();
                    items.add(memberItem);
                    deleteMembers(items);

                    ((Dialog) view.getTag()).cancel();
                },
                null);
    }

    /**
     * Rotates the view 180 degrees about its centre over 200 ms. fillAfter keeps the final angle,
     * so animateCollapse can start from it and turn the view back.
     */
    private void animateExpand(View view) {
        RotateAnimation rotate = new RotateAnimation(360F, 180F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        view.startAnimation(rotate);
    }

    private void animateCollapse(View view) {
        RotateAnimation rotate = new RotateAnimation(180F, 360F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        view.startAnimation(rotate);
    }

    /**
     * After the superclass applies branding, the refresh spinner is recoloured and the list
     * reloaded.
     */
    @Override
    public void updateBranding() {
        super.updateBranding();

        initBranding();
    }

    /**
     * Recolours the refresh spinner and reloads the list from the first page so rows pick up the
     * new branding; pages accumulate, so the list is cleared first.
     */
    private void initBranding() {
        swipeRefreshLayout.setColorSchemeColors(Branding.clientColor, Branding.clientColor, Branding.clientColor);
        memberList.clear();
        lazyModel.setStartIndex(0);
        updateList(true, false);
    }

    /**
     * Loads contacts at once when READ_CONTACTS is granted. Otherwise it asks through Dexter,
     * continues past the rationale prompt, and loads only when every requested permission is
     * granted.
     */
    final void checkContactPermission() {
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(activity)
                    .withPermissions(
                            Manifest.permission.READ_CONTACTS
                    ).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                asyncContactList();

                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        } else {
            asyncContactList();
        }
    }

    /**
     * The Handler belongs to the looper of the calling thread. The contact query runs on a new
     * thread, and the dialog is posted back through the handler with the result.
     */
    private void asyncContactList() {
        Handler handler = new Handler();

        new Thread(() -> {
            Lib.ShowProgress(activity);

            ArrayList<Contact> contactList = getContactList();

            handler.post(() -> {
                Lib.RemoveProgress();

                ContacBulkDialog contactDialog = new ContacBulkDialog(activity, this, true);
                contactDialog.displayNewChatDialog(contactList);
            });
        }).start();
    }

    /**
     * Reads every device contact ordered by display name. For each, the first structured-name row
     * ordered by given name supplies the first and last name. A contact without such a row keeps
     * only its local id, which addContacts later uses to read phones and emails.
     */
    private ArrayList<Contact> getContactList() {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // structured name row of this contact
                Cursor nameCursor = activity.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId},
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                Contact contact = new Contact();
                contact.setIdLocal(contactId);

                // Only the first structured-name row is read when a contact has several.
                if (nameCursor.moveToNext()) {
                    String firstName = nameCursor.getString((nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    String lastName = nameCursor.getString((nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));

                    contact.setName(firstName);
                    contact.setLastName(lastName);
                }
                nameCursor.close();

                contacts.add(contact);
            }
        }
        cursor.close();

        return contacts;
    }

    private void setDarkModeColors() {
    }

    /**
     * Names the panel section passed to showOnlyOneOptionFilter.
     */
    private enum ActiveOption {
        FILTER,
        SORT,
        TAGS
    }
}

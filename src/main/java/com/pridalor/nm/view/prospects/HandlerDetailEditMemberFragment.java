/*
 * Hosts a member's details screen and edit screen in one container, swapping between them through
 * the child fragment manager and forwarding their callbacks to its own listener. The screen on
 * show is tracked by which of memberDetailsFragment and memberEditFragment is non-null.
 * showMemberDetail clears the edit reference, and the details screen's onMemberEdit callback
 * clears the details reference before showEditMember runs. A back press goes to the edit screen if
 * one is present, otherwise to the listener, and server updates go to whichever screen is current.
 * The latest custom tag set is kept so that a details screen rebuilt after editing shows it.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.R;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.CustomTags;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.view.ExtFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.prospects.listener.HandlerDetailEditMemberFragmentListener;
import com.pridalor.nm.view.prospects.listener.MemberDetailsFragmentListener;
import com.pridalor.nm.view.prospects.listener.MemberEditFragmentListener;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class HandlerDetailEditMemberFragment extends ExtFragment  {
    private FragmentActivity activity;
    private MemberItem detailMember;
    private MemberDetailsFragment memberDetailsFragment;
    private MemberEditFragment memberEditFragment;
    private String flagBaseUrl;
    private ArrayList<HistoryItemAdd> addHistories;
    private ArrayList<Language> languagesArray;
    private ArrayList<Countries> countriesArray;
    private boolean showProspectTransparency;
    private CustomTags customTags;

    private HandlerDetailEditMemberFragmentListener listener;

    public HandlerDetailEditMemberFragment() {
    }

    /**
     * All data travels in the arguments bundle, which the framework keeps across recreation, and
     * the keys must match those read in onCreate. The listener is not in the bundle and must be
     * set again through setListener.
     */
    public static HandlerDetailEditMemberFragment newInstance(MemberItem detailMember, ArrayList<HistoryItemAdd> addHistories, ArrayList<Language> languagesArray, ArrayList<Countries> countriesArray, String flagBaseURL, boolean showProspectTransparency, CustomTags customTags) {
        HandlerDetailEditMemberFragment frag = new HandlerDetailEditMemberFragment();
        Bundle args = new Bundle();
        args.putParcelable("MemberItem", detailMember);
        args.putString("FlagBaseURL", flagBaseURL);
        args.putParcelableArrayList("AddHistories", addHistories);
        args.putBoolean("ShowProspectTransparency", showProspectTransparency);
        args.putParcelableArrayList("Languages", languagesArray);
        args.putParcelableArrayList("Countries", countriesArray);
        args.putParcelable("CustomTags", customTags);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            detailMember = args.getParcelable("MemberItem");
            flagBaseUrl = args.getString("FlagBaseURL");
            addHistories = args.getParcelableArrayList("AddHistories");
            showProspectTransparency = args.getBoolean("ShowProspectTransparency");
            languagesArray = args.getParcelableArrayList("Languages");
            countriesArray = args.getParcelableArrayList("Countries");
            customTags=args.getParcelable("CustomTags");

        }
    }
    /**
     * Must be set before any child raises a callback, because every callback is forwarded without
     * a null check.
     */
    public void setListener(HandlerDetailEditMemberFragmentListener listener) {
        this.listener = listener;
    }
    @Override
    public void onBackPressed() {
        // The edit screen handles back itself. From the details screen, the host is told to leave.
        // With neither screen set, nothing happens.
        if(memberEditFragment!=null){
            memberEditFragment.onBackPressed();
        }else if(memberDetailsFragment!=null){
            listener.onBack();
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parentView is inherited from ExtFragment. The details screen is shown as soon as the
        // container is inflated.
        parentView = inflater.inflate(R.layout.fragment_handler_detail_edit_member, container, false);
        showMemberDetail(detailMember);
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }
    @Override
    public void onDestroyView() {
        // Releases the data, the listener and both child references when the view is destroyed.
        activity = null;
        detailMember = null;
        flagBaseUrl = null;
        addHistories = null;
        languagesArray = null;
        countriesArray = null;
        customTags=null;
        memberDetailsFragment = null;
        memberEditFragment = null;
        listener=null;
        super.onDestroyView();
    }
    private void showMemberDetail(final MemberItem detailMember){
       this.detailMember=detailMember;
       // A new details screen is built on every call, using the current histories, lists and the
       // latest tag set.
       memberDetailsFragment = MemberDetailsFragment.newInstance(detailMember,addHistories,languagesArray,countriesArray,flagBaseUrl,showProspectTransparency,this.customTags);
       memberDetailsFragment.setListener(new MemberDetailsFragmentListener() {
           @Override
           public void onMemberUpdate(MemberItem itemProspectUpdated) {
               listener.onMemberUpdate(itemProspectUpdated);
           }

           @Override
           public void onMemberUpdatedReminder(int memberId, Calendar date) {
               listener.onMemberUpdatedReminder(memberId,date);
           }

           @Override
           public void onMemberDeleted(MemberItem deletedMemberItem) {
               listener.onMemberDeleted(deletedMemberItem);
           }

           @Override
           public void onCustomTagsUpdated(CustomTags customTags) {
               listener.onCustomTagsUpdated(customTags);

               // Stored after forwarding so that the next details screen built by showMemberDetail
               // receives the updated tags.
               HandlerDetailEditMemberFragment.this.customTags=customTags;

           }

           @Override
           public void onMemberEdit(MemberItem detailMember) {
               // Cleared before switching so that back presses and updates are routed to the edit
               // screen.
               memberDetailsFragment=null;
               showEditMember(detailMember);
           }

           @Override
           public void onBack() {
               listener.onBack();
           }
       });
       // Coming from edit, or over a child that the system restored (it has no listener), replace
       // clears the child back stack. The first display has nothing to replace, so it is added.
       if(memberEditFragment!=null || getChildFragmentManager().findFragmentById(R.id.fragment_container)!=null){
           replace(memberDetailsFragment,true);
           // Cleared after the replace so that routing returns to the details screen.
           memberEditFragment=null;
       }else{
           add(memberDetailsFragment,true);
       }
    }
    private void showEditMember(MemberItem detailMember){
        this.detailMember=detailMember;
        // The edit screen receives only the member, the flag URL and the language and country
        // lists, not histories, transparency or tags.
        memberEditFragment=MemberEditFragment.newInstance(detailMember,flagBaseUrl,languagesArray,countriesArray);
        memberEditFragment.setListener(new MemberEditFragmentListener() {
            @Override
            public void onMemberUpdate(MemberItem itemProspectUpdated) {
                listener.onMemberUpdate(itemProspectUpdated);
            }

            @Override
            public void onMemberUpdatedReminder(int memberId, Calendar date) {
                listener.onMemberUpdatedReminder(memberId,date);
            }

            @Override
            public void onMemberDeleted(MemberItem deletedMemberItem) {
                listener.onMemberDeleted(deletedMemberItem);
            }
            @Override
            public void onMemberDetail(MemberItem detailMember) {
                showMemberDetail(detailMember);
            }

            @Override
            public void onback(MemberItem itemProspect) {
                // Going back from edit rebuilds the details screen for the member the edit screen
                // passes back, by the same path as onMemberDetail.
                onMemberDetail(itemProspect);
            }
        });
        replace(memberEditFragment,true);
    }

    /**
     * Server updates go to the current screen: the edit screen gets only the raw response, while
     * the details screen also gets the item.
     */
    public void onMemberUpdated(MemberItem item,JSONObject resModified){
        if(memberEditFragment!=null){
            memberEditFragment.onMemberModified(resModified);
        }else if(memberDetailsFragment!=null){
            memberDetailsFragment.onMemberUpdated(item,resModified);
        }
    }
    /**
     * Adds the screen on top without removing anything. The class's simple name serves as both the
     * fragment tag and the back stack name. A commit failure, such as committing after the state
     * is saved, is printed rather than thrown.
     */
    private void add(Fragment frag, @NonNull Boolean addStackPreFrag) {
        try {
            String backStateName = frag.getClass().getSimpleName();

            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.fragment_container, frag, backStateName);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (addStackPreFrag) {
                ft.addToBackStack(backStateName);
            }
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    private void replace(Fragment frag, @NonNull Boolean addStackPreFrag) {
        try {
            // Empties the whole child back stack first. The pop is queued ahead of this
            // transaction, so afterwards the stack holds only the new screen's entry and back
            // never returns to the previous screen.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            String backStateName = frag.getClass().getSimpleName();
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, frag, backStateName);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (addStackPreFrag) {
                ft.addToBackStack(backStateName);
            }
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Pops the top child entry synchronously, then tells the host that the view was removed if the
     * host is a StartupActivity.
     */
    public void remove(FragmentActivity activity) {
        try {
            getChildFragmentManager().popBackStackImmediate();
            if (activity instanceof StartupActivity) {
                ((StartupActivity) activity).onViewRemoved();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

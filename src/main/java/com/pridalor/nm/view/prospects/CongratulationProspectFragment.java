/*
 * Full-screen congratulation for a prospect, naming the prospect in a formatted message. The
 * member travels in the arguments built by memberArgs and is read back in onCreate. onCreateView
 * formats the text, colours the title and button with the client colour, and records the shown
 * flag. getMessageId and setShownFlag are protected hooks, so a subclass can show another message
 * and set another flag with the same layout.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.ExtFragment;

/**
 * Shown once, after the first change of a prospect's state. Showing it sets the stored flag, so
 * it does not come back.
 */
public class CongratulationProspectFragment extends ExtFragment {

    private FragmentActivity activity;
    private MemberItem member;

    public CongratulationProspectFragment() {
    }

    /**
     * The member is carried by the arguments, not a field, so it survives the fragment being
     * recreated.
     */
    public static CongratulationProspectFragment newInstance(MemberItem member) {
        CongratulationProspectFragment fragment = new CongratulationProspectFragment();
        fragment.setArguments(memberArgs(member));
        return fragment;
    }

    /**
     * Static and package-visible, so other screens in this package can build the same bundle.
     */
    static Bundle memberArgs(MemberItem member) {
        Bundle args = new Bundle();
        args.putParcelable("MemberItem", member);
        return args;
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
        if (getArguments() != null) {
            member = getArguments().getParcelable("MemberItem");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_congratulation, container, false);
        TextView tvTitle = parentView.findViewById(R.id.tv_congratulation_title);
        TextView tvMessage = parentView.findViewById(R.id.tv_congratulation_message);
        Button btnClose = parentView.findViewById(R.id.btn_congratulation_close);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.CONGRATULATIONS_LBL));
        tvTitle.setTextColor(Branding.clientColor);
        tvMessage.setText(String.format(LocStringUtil.getString(activity, getMessageId()), getMemberName()));
        btnClose.setText(LocStringUtil.getString(activity, R.string.CLOSE2_LBL_TAG));
        ViewCompat.setBackgroundTintList(btnClose, ColorStateList.valueOf(Branding.clientColor));
        // The default Back pops this screen.
        btnClose.setOnClickListener(v -> onBackPressed());

        // Runs on every view creation, including after recreation, and before the user closes the
        // screen, so the flag is set even if the user leaves without tapping Close.
        setShownFlag(activity);
        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Dropped along with the view so the fragment does not hold the old view hierarchy while
        // the fragment itself lives on.
        parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared so the destroyed fragment keeps no activity or member alive.
        activity = null;
        member = null;
        super.onDestroy();
    }

    /**
     * The message format, with one %s for the prospect's name.
     */
    protected int getMessageId() {
        return R.string.CONGRATULATIONS_FIRST_CHANGE_STATE_MSG;
    }

    protected void setShownFlag(Context context) {
        Globals.setFirstChangeStateProspect(context, true);
    }

    /**
     * First and last name joined by a space, leaving out a missing part.
     */
    private String getMemberName() {
        if (member == null) {
            return "";
        }
        String first = member.getFirstName() == null ? "" : member.getFirstName();
        String last = member.getLastName() == null ? "" : member.getLastName();
        // Example: a null first name and a set last name give " Last".trim(), which is the last
        // name alone; with both missing the result is an empty string.
        return (first + " " + last).trim();
    }
}

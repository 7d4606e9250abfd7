/*
 * Dialog that lists prospect states with their icons and reports the picked row. The caller sets
 * the listener and calls setProspectStates before show(). The data lives only in fields, so
 * onCreate closes a dialog that was recreated without it. onCreateView removes the window's
 * default frame, fills the title and cancel label, and builds a SelectableListAdapter with the
 * current state marked. A pick moves the marker, passes the row's position to the listener and
 * dismisses; Cancel only dismisses, and onDestroy drops every reference so nothing is reported
 * afterwards.
 */
package com.pridalor.nm.view.prospects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;
import com.pridalor.nm.view.prospects.listener.ChangeProspectStatusDialogListener;

import java.util.ArrayList;

/**
 * Lists the prospect states, each with its icon, with the current one selected. Picking a row
 * reports its index to the listener and closes the dialog.
 */
public class ChangeStatusProspectDialog extends DialogFragment {

    /**
     * Taken from onAttach when the host is a FragmentActivity; used for the strings, the colours
     * and the list's layout manager.
     */
    private FragmentActivity activity;
    private ChangeProspectStatusDialogListener listener;
    private ArrayList<String> labels;
    private ArrayList<SelectableListAdapter.ListItemIcons> icons;
    /**
     * Passed to the adapter as the row that is marked when the dialog opens.
     */
    private int selectedIndex;

    public ChangeStatusProspectDialog() {
    }

    public void setListener(ChangeProspectStatusDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before show(). The icons line up with the labels by index.
     */
    public void setProspectStates(ArrayList<String> labels, ArrayList<SelectableListAdapter.ListItemIcons> icons, int selectedIndex) {
        // The lists are kept by reference, not copied.
        this.labels = labels;
        this.icons = icons;
        this.selectedIndex = selectedIndex;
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
        // The states and the listener are plain fields, so a dialog recreated by the system has
        // nothing to show and closes.
        if (labels == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_status, container, false);

        // The dialog already exists when onCreateView runs, and requestFeature must come before
        // the window gets its content, so both calls happen here. The transparent drawable
        // replaces the window's default background behind the layout.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        TextView tvTitle = view.findViewById(R.id.tv_title_change_status);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_change_status);
        RecyclerView rvStates = view.findViewById(R.id.rv_states);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.CHANGE_STATUS_LBL));
        tvCancel.setText(LocStringUtil.getString(activity, R.string.CANCEL_LBL2_TAG));
        tvCancel.setTextColor(Branding.clientColor);
        tvCancel.setOnClickListener(v -> dismiss());

        // labels is null only when onCreate has already dismissed, so no list is built in that
        // case.
        if (labels != null) {
            SelectableListAdapter adapter = new SelectableListAdapter(labels, null, icons, selectedIndex);
            adapter.setNewColors(
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor,
                    -1,
                    -1,
                    Branding.clientColor,
                    ContextCompat.getColor(activity, R.color.black_common),
                    Branding.clientColor);
            // Order of steps: the marker moves first, then the listener gets pos, and the dialog
            // closes even when no listener is set.
            adapter.setListener((pos, selected) -> {
                adapter.setSelectedPos(selected);
                if (listener != null) {
                    listener.onStatusSelected(pos);
                }
                dismiss();
            });
            rvStates.setLayoutManager(new LinearLayoutManager(activity));
            rvStates.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cleared so a late click after destruction finds no listener, and the dialog holds no
        // activity.
        activity = null;
        listener = null;
        labels = null;
        icons = null;
        super.onDestroy();
    }
}

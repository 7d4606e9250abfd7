package com.pridalor.nm.view.commons.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;

import java.util.ArrayList;

/**
 * A bottom sheet with an optional header view and title above a single-choice list. A tap selects
 * the row and reports its index (the index into items).
 */
public class CustomBottomSheetListView extends CustomBottomSheetGenericView {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * @param header             a view shown above the list, or null
     * @param title              the sheet title, or null for none
     * @param items              the row labels
     * @param subItems           optional second lines of the rows, or null
     * @param icons              optional row icons by index, or null
     * @param allCaps            shows the labels in capitals
     * @param dismissOnItemClick closes the sheet after a row is tapped
     * @param expanded           opens the sheet fully expanded
     * @param selectedPos        the row shown as selected, -1 for none
     * @param listener           called with the tapped row's index
     */
    public CustomBottomSheetListView(FragmentActivity activity, View header, String title, ArrayList<String> items,
                                     ArrayList<String> subItems, ArrayList<SelectableListAdapter.ListItemIcons> icons,
                                     boolean allCaps, boolean dismissOnItemClick, boolean expanded, int selectedPos,
                                     OnItemClickListener listener) {
        super(activity, title, false, expanded,
                LayoutInflater.from(activity).inflate(R.layout.commons_bottom_sheet_list, null));

        FrameLayout headerFrame = findViewById(R.id.commons_list_header);
        if (header != null) {
            Lib.setFrameContent(headerFrame, header, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerFrame.setVisibility(View.VISIBLE);
        }

        SelectableListAdapter adapter = new SelectableListAdapter(items, subItems, icons, selectedPos);
        adapter.setAllCaps(allCaps);
        adapter.setListener((position, newSelectedPos) -> {
            adapter.setSelectedPos(newSelectedPos);
            if (listener != null) {
                listener.onItemClicked(position);
            }
            if (dismissOnItemClick) {
                dismiss();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.commons_list_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        if (selectedPos >= 0 && selectedPos < adapter.getItemCount()) {
            layoutManager.scrollToPosition(selectedPos);
        }
    }
}

package com.pridalor.nm.view.commons.custom;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.view.commons.adapter.SelectableListAdapter;

import java.util.ArrayList;

/**
 * The list sheet for adding a history entry: the header (the caller's date and custom-text row)
 * comes with a Save button, and the list offers the predefined entries. Save closes the sheet; a
 * row closes it when dismissOnItemClick is true.
 */
public class CustomBottomSheetAddHistory extends CustomBottomSheetListView {

    public interface OnCustomBottomSheetListDialogFragmentListener extends OnItemClickListener {
        void onSaveClicked();
    }

    /**
     * The parameters are those of CustomBottomSheetListView; the listener also hears the Save
     * button.
     */
    public CustomBottomSheetAddHistory(FragmentActivity activity, View header, String title, ArrayList<String> items,
                                       ArrayList<String> subItems, ArrayList<SelectableListAdapter.ListItemIcons> icons,
                                       boolean allCaps, boolean dismissOnItemClick, boolean expanded, int selectedPos,
                                       OnCustomBottomSheetListDialogFragmentListener listener) {
        super(activity, header, title, items, subItems, icons, allCaps, dismissOnItemClick, expanded, selectedPos,
                listener);

        Button btnSave = findViewById(R.id.commons_list_save);
        ViewCompat.setBackgroundTintList(btnSave, ColorStateList.valueOf(Branding.clientColor));
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSaveClicked();
            }
            dismiss();
        });
    }
}

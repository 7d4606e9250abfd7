/*
 * Binds server JSON rows to a RecyclerView, one inflated row per entry showing its Label and Value
 * texts. The list is held as given, not copied, so whoever changes it must notify the adapter.
 */
package com.pridalor.nm.view.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The profile's data rows, each a "Label" and a "Value" from the server.
 */
public class ProfileDateListAdapter extends RecyclerView.Adapter<ProfileDateListAdapter.ViewHolderProfileData> {

    private final ArrayList<JSONObject> rows;

    public ProfileDateListAdapter(ArrayList<JSONObject> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public ViewHolderProfileData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_data, parent, false);
        return new ViewHolderProfileData(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderProfileData holder, int position) {
        JSONObject row = rows.get(position);
        // Example: {"Label":"Email","Value":null} shows Email and an empty value; a row without
        // Label shows an empty label.
        holder.tvLabel.setText(getText(row, "Label"));
        holder.tvValue.setText(getText(row, "Value"));
    }

    /**
     * A missing key or a JSON null gives "" (optString alone would give "null" for a JSON null).
     */
    private static String getText(JSONObject row, String key) {
        return row.isNull(key) ? "" : row.optString(key);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it changes as soon as the list does.
        return rows.size();
    }

    static class ViewHolderProfileData extends RecyclerView.ViewHolder {
        TextView tvLabel, tvValue;

        ViewHolderProfileData(@NonNull View itemView) {
            super(itemView);
            // Both TextViews are looked up once per holder and reused for every row that holder
            // binds.
            tvLabel = itemView.findViewById(R.id.tv_profile_data_label);
            tvValue = itemView.findViewById(R.id.tv_profile_data_value);
        }
    }
}

/*
 * Draws each tag colour as a filled circle parsed from its colour string, and outlines the entry
 * whose selected flag is set. A tap clears the flag on every entry, sets it on the tapped one,
 * rebinds all rows and passes the colour id to the listener. After any tap, at most one swatch is
 * outlined.
 */
package com.pridalor.nm.view.prospects.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.rest.response.ColorTag;

import java.util.ArrayList;

/**
 * Round colour swatches of the tag palette. The selected one is outlined. A tap selects the colour
 * and reports its id.
 */
public class ColorTagListAdapter extends RecyclerView.Adapter<ColorTagListAdapter.ViewHolderColor> {

    private final ArrayList<ColorTag> colors;
    private final FragmentActivity activity;
    private final ColorTagListAdapterListener listener;

    public ColorTagListAdapter(ArrayList<ColorTag> colors, FragmentActivity activity, ColorTagListAdapterListener listener) {
        // Keeps the caller's list, so the selection flags are set on the caller's ColorTag objects.
        this.colors = colors;
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderColor onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_tag, parent, false);
        return new ViewHolderColor(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderColor holder, int position) {
        ColorTag colorTag = colors.get(position);

        // A new drawable on every bind, so an outline from an earlier selection never carries over
        // to a reused row.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading hash.
        circle.setColor(Color.parseColor(colorTag.getColor()));
        if (colorTag.isSelected()) {
            // The outline is 3 dp converted to pixels, so it looks the same width on any screen
            // density.
            circle.setStroke(Lib.convertDpToPixel(activity, 3), ContextCompat.getColor(activity, R.color.black_common3));
        }
        holder.swatch.setBackground(circle);

        holder.itemView.setOnClickListener(v -> {
            // Read at tap time instead of using the bound position, because rows may have moved
            // since binding. NO_POSITION means the row is being removed or is waiting for layout.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            for (ColorTag item : colors) {
                item.setSelected(false);
            }
            ColorTag picked = colors.get(pos);
            picked.setSelected(true);
            // Every row is rebound, so the old outline is dropped and the new one is drawn.
            notifyDataSetChanged();
            if (listener != null) {
                listener.clickColor(picked.getColorId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return colors == null ? 0 : colors.size();
    }

    static class ViewHolderColor extends RecyclerView.ViewHolder {
        View swatch;

        ViewHolderColor(@NonNull View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.view_color_swatch);
        }
    }

    public interface ColorTagListAdapterListener {
        void clickColor(int colorId);
    }
}

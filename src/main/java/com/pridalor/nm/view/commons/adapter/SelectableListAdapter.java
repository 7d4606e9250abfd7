package com.pridalor.nm.view.commons.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Lib;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Single-choice list: each row has a label, an optional second line, an optional icon and a check
 * mark on the selected row. A tap does not move the selection by itself; the listener decides and
 * calls setSelectedPos.
 */
public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.ViewHolder> {
    /**
     * A colour of -1 in setNewColors means "not set": the row keeps its default for that part.
     */
    public static final int NO_COLOR = -1;

    /**
     * position is the tapped row, which is also the index into the items. selectedPos is the row
     * that should show as selected after the tap (the tapped row); pass it to setSelectedPos to
     * accept the choice.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position, int selectedPos);
    }

    /**
     * The icon of one row: a remote image, or a drawable resource that is either drawn as it is,
     * tinted like the row's text, or tinted with a fixed colour.
     */
    public static class ListItemIcons {
        final String imageUrl;
        final int drawableRes;
        final boolean tintLikeText;
        final boolean hasFixedColor;
        final int fixedColor;

        public ListItemIcons(String imageUrl) {
            this.imageUrl = imageUrl;
            this.drawableRes = 0;
            this.tintLikeText = false;
            this.hasFixedColor = false;
            this.fixedColor = 0;
        }

        /**
         * @param tintLikeText true tints the drawable with the row's icon colour (see setNewColors),
         *                     false draws it with its own colours
         */
        public ListItemIcons(int drawableRes, boolean tintLikeText) {
            this.imageUrl = null;
            this.drawableRes = drawableRes;
            this.tintLikeText = tintLikeText;
            this.hasFixedColor = false;
            this.fixedColor = 0;
        }

        public ListItemIcons(int drawableRes, int color) {
            this.imageUrl = null;
            this.drawableRes = drawableRes;
            this.tintLikeText = false;
            this.hasFixedColor = true;
            this.fixedColor = color;
        }
    }

    private final ArrayList<String> items;
    private final ArrayList<String> subItems;
    private final ArrayList<ListItemIcons> icons;
    private int selectedPos;
    private boolean allCaps;
    private OnItemSelectedListener listener;

    private int textColor = NO_COLOR;
    private int selectedTextColor = NO_COLOR;
    private int backgroundColor = NO_COLOR;
    private int selectedBackgroundColor = NO_COLOR;
    private int checkColor = NO_COLOR;
    private int iconColor = NO_COLOR;
    private int selectedIconColor = NO_COLOR;

    /**
     * @param items       the row labels
     * @param subItems    optional second lines, by row index (null for none)
     * @param icons       optional icons, by row index; rows past its end have no icon
     * @param selectedPos the selected row, -1 for none
     */
    public SelectableListAdapter(ArrayList<String> items, ArrayList<String> subItems,
                                 ArrayList<ListItemIcons> icons, int selectedPos) {
        this.items = items != null ? items : new ArrayList<>();
        this.subItems = subItems;
        this.icons = icons;
        this.selectedPos = selectedPos;
    }

    /**
     * Sets the row colours. Any argument may be -1 to keep the default: the layout's text colour,
     * the client colour for the selected text and the check mark, no background, and the text
     * colours for tinted icons.
     */
    public void setNewColors(int textColor, int selectedTextColor, int backgroundColor,
                             int selectedBackgroundColor, int checkColor, int iconColor,
                             int selectedIconColor) {
        this.textColor = textColor;
        this.selectedTextColor = selectedTextColor;
        this.backgroundColor = backgroundColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.checkColor = checkColor;
        this.iconColor = iconColor;
        this.selectedIconColor = selectedIconColor;
        notifyDataSetChanged();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.commons_row_selectable, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        holder.content.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemSelected(position, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean selected = position == selectedPos;

        int defaultText = ContextCompat.getColor(holder.itemView.getContext(), R.color.commons_text);
        int rowTextColor = selected ? pick(selectedTextColor, Branding.clientColor) : pick(textColor, defaultText);

        holder.label.setText(items.get(position));
        holder.label.setAllCaps(allCaps);
        holder.label.setTextColor(rowTextColor);

        String subText = subItems != null && position < subItems.size() ? subItems.get(position) : null;
        if (subText != null && !subText.isEmpty()) {
            holder.subLabel.setText(subText);
            holder.subLabel.setVisibility(View.VISIBLE);
        } else {
            holder.subLabel.setText("");
            holder.subLabel.setVisibility(View.GONE);
        }

        int rowBackground = selected ? selectedBackgroundColor : backgroundColor;
        if (rowBackground != NO_COLOR) {
            holder.itemView.setBackgroundColor(rowBackground);
        } else {
            holder.itemView.setBackground(null);
        }

        holder.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        ImageViewCompat.setImageTintList(holder.check, ColorStateList.valueOf(pick(checkColor, Branding.clientColor)));

        bindIcon(holder, position, selected, rowTextColor);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindIcon(ViewHolder holder, int position, boolean selected, int rowTextColor) {
        ListItemIcons icon = icons != null && position < icons.size() ? icons.get(position) : null;

        // A recycled row may still be waiting for a remote image meant for its previous item.
        if (holder.iconFromUrl) {
            Picasso.get().cancelRequest(holder.icon);
            holder.iconFromUrl = false;
        }

        if (icon == null || (icon.imageUrl == null && icon.drawableRes == 0)) {
            holder.icon.setImageDrawable(null);
            holder.icon.setVisibility(View.GONE);
            return;
        }

        holder.icon.setVisibility(View.VISIBLE);
        if (icon.imageUrl != null) {
            ImageViewCompat.setImageTintList(holder.icon, null);
            holder.icon.setImageDrawable(null);
            holder.iconFromUrl = true;
            Lib.loadImage(holder.icon, icon.imageUrl);
        } else {
            holder.icon.setImageResource(icon.drawableRes);
            if (icon.hasFixedColor) {
                ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(icon.fixedColor));
            } else if (icon.tintLikeText) {
                int tint = selected ? pick(selectedIconColor, rowTextColor) : pick(iconColor, rowTextColor);
                ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(tint));
            } else {
                ImageViewCompat.setImageTintList(holder.icon, null);
            }
        }
    }

    private static int pick(int color, int fallback) {
        return color != NO_COLOR ? color : fallback;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View content;
        final ImageView icon;
        final TextView label;
        final TextView subLabel;
        final ImageView check;
        boolean iconFromUrl;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.commons_row_content);
            icon = itemView.findViewById(R.id.commons_row_icon);
            label = itemView.findViewById(R.id.commons_row_label);
            subLabel = itemView.findViewById(R.id.commons_row_sub_label);
            check = itemView.findViewById(R.id.commons_row_check);
        }
    }
}

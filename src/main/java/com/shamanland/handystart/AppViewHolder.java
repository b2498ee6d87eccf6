/*
 * Holds one result item's label and icon views and forwards clicks to the adapter's listener with
 * the bound entry. The icon view's tag records which entry the shown icon belongs to. Because of
 * that tag, rebinding the same entry skips a new icon request, and icons that arrive for an
 * earlier entry are dropped.
 */
package com.shamanland.handystart;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class AppViewHolder extends RecyclerView.ViewHolder implements IconLoader.IconListener {
    private final TextView labelView;
    private final ImageView iconView;
    private final AppListAdapter adapter;

    private AppEntry entry;

    public AppViewHolder(View view, AppListAdapter adapter) {
        super(view);

        this.adapter = adapter;

        labelView = view.findViewById(R.id.text_view);
        iconView = view.findViewById(R.id.image_view);

        view.setOnClickListener(v -> {
            if ((adapter.getItemListener() != null) && (entry != null)) {
                adapter.getItemListener().onItemClick(v, entry);
            }
        });

        // Returns true only when the listener handled the press, consuming it; otherwise the view
        // treats the long press as unhandled.
        view.setOnLongClickListener(v -> {
            if ((adapter.getItemListener() != null) && (entry != null)) {
                adapter.getItemListener().onItemLongClick(v, entry);
                return true;
            }
            return false;
        });
    }

    public void bind(AppEntry entry) {
        this.entry = entry;

        if (this.entry == null) {
            labelView.setText(null);
            iconView.setImageDrawable(null);
            iconView.setTag(null);
        } else {
            labelView.setText(entry.getAlias());

            // Clearing the drawable before the request keeps the previous entry's icon from
            // showing until onIconLoaded supplies the new one.
            if (!entry.equals(iconView.getTag())) {
                iconView.setTag(entry);
                iconView.setImageDrawable(null);
                adapter.getIconLoader().loadIcon(entry, this);
            }
        }
    }

    @Override
    public void onIconLoaded(AppEntry entry, Drawable icon) {
        // Ignores the icon if the holder was rebound to another entry since the request.
        if (entry.equals(iconView.getTag())) {
            iconView.setImageDrawable(icon);
        }
    }
}

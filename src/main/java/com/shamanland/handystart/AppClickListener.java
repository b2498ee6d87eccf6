/*
 * Receives click and long-click on a result item with its entry.
 */
package com.shamanland.handystart;

import android.view.View;

public interface AppClickListener {

    void onItemClick(View item, AppEntry entry);

    void onItemLongClick(View item, AppEntry entry);
}

/*
 * Compares an old and a new list for DiffUtil, position by position, using equals.
 */
package com.shamanland.handystart;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

public class ListDiffCallback<T> extends DiffUtil.Callback {

    private final List<T> oldList;
    private final List<T> newList;

    public ListDiffCallback(List<T> oldList, List<T> newList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        // A null list reports size 0, so get is never called on it.
        return (oldList == null) ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return (newList == null) ? 0 : newList.size();
    }

    /**
     * Both checks use equals, so an item whose content changed counts as a removal plus an
     * insertion rather than an update; with AppEntry, editing only the alias does this.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = (oldList != null) ? oldList.get(oldItemPosition) : null;
        final Object newItem = (newList != null) ? newList.get(newItemPosition) : null;
        return Objects.equals(oldItem, newItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = (oldList != null) ? oldList.get(oldItemPosition) : null;
        final Object newItem = (newList != null) ? newList.get(newItemPosition) : null;
        return Objects.equals(oldItem, newItem);
    }
}

/*
 * Feeds a RecyclerView a list of AppEntry items, with updates diffed off the main thread.
 * submitItems snapshots the current list and a generation number, runs DiffUtil on the executor,
 * and posts the result to the handler. There only the newest submission is applied, and every
 * attached RecyclerView is scrolled to the top. The attach and detach callbacks track which views
 * that scroll reaches. Each holder gets the adapter itself, and through it reaches getItem, the
 * icon loader and the click listener.
 */
package com.shamanland.handystart;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

@SuppressLint({"NotifyDataSetChanged"})
public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
    private final Handler handler;
    private final Executor executor;
    private final IconLoader iconLoader;
    private final List<RecyclerView> recyclerViews;
    private List<AppEntry> items;
    private AppClickListener itemListener;
    private int layoutId;
    // Incremented on each submitItems call, and a posted diff is discarded when its captured value
    // no longer matches. With submissions A then B, A's result is dropped even if it finishes
    // last.
    private int generation;

    public AppListAdapter(Handler handler, Executor executor, IconLoader iconLoader, int layoutId) {
        this.recyclerViews = new LinkedList<>();
        this.handler = handler;
        this.executor = executor;
        this.iconLoader = iconLoader;
        this.layoutId = layoutId;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new AppViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        List<AppEntry> list = this.items;
        return list != null ? list.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so after setLayoutId the holders inflated with
        // the old layout are not reused for the new one.
        return this.layoutId;
    }

    public void submitItems(List<AppEntry> newItems) {
        // Captured before the background work, so the diff compares against the list that is
        // current when submitItems is called; a diff that a later call outdates is dropped.
        List<AppEntry> oldItems = this.items;
        int generation = ++this.generation;
        // the diff is computed in the background and applied on the handler's thread
        this.executor.execute(() -> {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback<>(oldItems, newItems), false);
            this.handler.post(() -> {
                if (generation != this.generation) {
                    return;
                }

                this.items = newItems;
                // items is swapped before dispatching, so the bind calls caused by the dispatched
                // updates read the new list.
                diffResult.dispatchUpdatesTo(this);
                for (RecyclerView recyclerView : this.recyclerViews) {
                    recyclerView.scrollToPosition(0);
                }
            });
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerViews.remove(recyclerView);
    }

    public IconLoader getIconLoader() {
        return this.iconLoader;
    }

    public AppEntry getItem(int position) {
        List<AppEntry> list = this.items;
        // A position out of range, or no list submitted yet, gives null instead of throwing;
        // getItemCount likewise reports 0 until the first diff is applied.
        return (list != null && position >= 0 && position < list.size()) ? this.items.get(position) : null;
    }

    public AppClickListener getItemListener() {
        return this.itemListener;
    }

    public void setItemListener(AppClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        // A full refresh is needed because every existing holder was inflated with the old layout.
        notifyDataSetChanged();
    }
}

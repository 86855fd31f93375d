/*
 * Swaps visibility between itself and a TextView empty view. An observer on the current adapter
 * re-checks the item count on change, insert and remove, and setAdapter moves that observer from
 * the old adapter to the new one. Nothing happens until both an empty view and an adapter are set.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that shows its empty view instead of itself while its adapter has no items. */
public class CustomRecyclerview extends RecyclerView {
    private TextView emptyView;

    /**
     * Item-range changes and moves are not overridden, so only full changes, inserts and removals
     * trigger a re-check.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public CustomRecyclerview(Context context) {
        super(context);
    }

    public CustomRecyclerview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerview(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The old adapter is read before super.setAdapter replaces it, so its observer can be
        // removed and it stops driving this view.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Without both an empty view and an adapter, visibility is left as it is.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}

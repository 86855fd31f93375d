/*
 * Keeps a tile list endless in circular mode. On every scroll it reads the layout manager's child
 * count, item count and first fully visible position. Once the top or bottom is reached, it
 * doubles the item list at that end and tells the adapter exactly which range was inserted.
 */
package com.beldevio.android.appexe.UIParts;

import androidx.recyclerview.widget.RecyclerView;

class MobTileListCircularScrollListener extends RecyclerView.OnScrollListener {
    MobTileList tileList;

    MobTileListCircularScrollListener(MobTileList tileList) {
        super();
        this.tileList = tileList;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = MobTileList.getLayoutManager(tileList).getChildCount();
        int totalItemCount = MobTileList.getLayoutManager(tileList).getItemCount();
        // RecyclerView returns -1 here when no item is fully visible, so the top branch is skipped
        // in that case.
        int firstVisibleItemPosition = MobTileList.getLayoutManager(tileList).findFirstCompletelyVisibleItemPosition();

        // In circular mode, duplicate the items at whichever end has been reached
        if (this.tileList.circular) {
            // In circular mode the list grows at whichever end is reached. With 5 items it becomes
            // 10, then 20, and so on.
            if (firstVisibleItemPosition == 0) {
                // The count is read before addAll, because the list is doubled afterwards; with 5
                // items the inserted range is positions 0 to 4.
                int nextItemCount = this.tileList.items.size();

                this.tileList.items.addAll(0, this.tileList.items);
                // The prepended block starts at position 0 and holds the previous item count.
                this.tileList.textAdapter.notifyItemRangeInserted(0, nextItemCount);
            } else if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                // With 5 items, the block appended after this call occupies positions 5 to 9.
                int nextItemCount = this.tileList.items.size();

                this.tileList.items.addAll(this.tileList.items.size(), this.tileList.items);
                // The appended block starts at the old size and has the same length.
                this.tileList.textAdapter.notifyItemRangeInserted(nextItemCount, nextItemCount);
            }
        }
    }
}

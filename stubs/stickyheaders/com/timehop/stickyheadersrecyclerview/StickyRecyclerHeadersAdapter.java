// Stand-in for timehop's sticky-headers-recyclerview, whose only served build is made for the old
// support library and not for AndroidX: the two types that the app uses. Each group of rows that
// shares a header id gets its header drawn above its first row, and the top group's header stays
// at the top of the list.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
    /** Rows with the same id share one header; a negative id means no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}

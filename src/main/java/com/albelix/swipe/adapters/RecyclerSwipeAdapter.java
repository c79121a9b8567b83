package com.albelix.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.swipe.SwipeLayout;

/** An adapter whose rows hold a SwipeLayout; one row at a time is open. */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl();

    /** The id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Remembers the open row by position: opening a row closes the one open before. */
    public class SwipeItemMangerImpl {
        private int openPosition = RecyclerView.NO_POSITION;
        private SwipeLayout openLayout;

        /** Closes the open row and forgets its position, as when the rows move. */
        public void closeAllItems() {
            if (openLayout != null) {
                openLayout.close(false);
            }
            openLayout = null;
            openPosition = RecyclerView.NO_POSITION;
        }

        /** Shows the row bound at this position open or closed, as it was left. */
        public void bindView(View view, final int position) {
            SwipeLayout layout = view.findViewById(getSwipeLayoutResourceId(position));
            layout.setSwipeListener(null);
            if (position == openPosition) {
                layout.open(false);
                openLayout = layout;
            } else {
                layout.close(false);
                if (openLayout == layout) {
                    openLayout = null;
                }
            }
            layout.setSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout opened) {
                    if (openLayout != null && openLayout != opened) {
                        openLayout.close(true);
                    }
                    openLayout = opened;
                    openPosition = position;
                }

                @Override
                public void onClose(SwipeLayout closed) {
                    if (openLayout == closed) {
                        openLayout = null;
                        openPosition = RecyclerView.NO_POSITION;
                    }
                }
            });
        }
    }
}

/*
 * Supplies the Paginate library's loading row for a RecyclerView by inflating
 * custom_loading_list_item into a bare holder.
 */
package com.albelix.legend.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.point.R;
import com.paginate.recycler.LoadingListItemCreator;

public class CustomLoadingListItemCreator implements LoadingListItemCreator {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_loading_list_item, parent, false);
        return new VH(view);
    }

    /**
     * Left empty because the loading row is a fixed layout with no data to bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing needs to happen here.
    }

    /**
     * A plain holder, since the loading row keeps no view references.
     */
    static class VH extends RecyclerView.ViewHolder {
        public VH(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Binds a list of shop front rows, one cell each, holding the list by reference; a null list
 * counts as empty.
 */
package com.albelix.shopFront.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.shopFront.modal.PlayListHeader;

import java.util.ArrayList;

/** The items of a tag, or of a filter on it. */
public class TagListAdapter extends RecyclerView.Adapter<ShopFrontCell> {
    private ArrayList<PlayListHeader> items;

    public TagListAdapter(Context context, ArrayList<PlayListHeader> items) {
        this.items = items;
    }

    public void setData(ArrayList<PlayListHeader> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Must tolerate null because both the constructor and setData accept it, for example from
        // PlayListViewAllAdapter when there is no section.
        return items != null ? items.size() : 0;
    }

    @Override
    public ShopFrontCell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShopFrontCell(parent);
    }

    @Override
    public void onBindViewHolder(ShopFrontCell cell, int position) {
        // Only reached while getItemCount is positive, so items is not null here.
        cell.bind(items.get(position));
    }
}

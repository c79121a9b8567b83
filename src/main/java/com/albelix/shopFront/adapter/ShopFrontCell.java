/*
 * Inflates the shared cell layout and fills it from a PlayListHeader. The shop front's list
 * adapters create and bind it, and PlayListAdapter restyles the cells it uses for headers.
 */
package com.albelix.shopFront.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.albelix.point.R;
import com.albelix.shopFront.modal.PlayListHeader;

/** A row of the shop front's lists: its image (when it has one), title and subtitle. */
class ShopFrontCell extends RecyclerView.ViewHolder {
    final ImageView image;
    final TextView title;
    final TextView subTitle;

    ShopFrontCell(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_front_cell, parent, false));
        image = itemView.findViewById(R.id.cell_image);
        title = itemView.findViewById(R.id.cell_title);
        subTitle = itemView.findViewById(R.id.cell_subtitle);
    }

    void bind(PlayListHeader row) {
        title.setText(row.title);
        subTitle.setText(row.subTitle);
        // GONE rather than INVISIBLE, so an empty subtitle takes no space in the cell.
        subTitle.setVisibility(row.subTitle == null || row.subTitle.isEmpty() ? View.GONE : View.VISIBLE);
        // A string of five characters or fewer is treated as no image; any longer one is handed to
        // Glide.
        if (row.image != null && row.image.length() > 5) {
            image.setVisibility(View.VISIBLE);
            Glide.with(image).load(row.image).into(image);
        } else {
            // Hidden explicitly because a recycled cell may still show the previous row's image.
            image.setVisibility(View.GONE);
        }
    }
}

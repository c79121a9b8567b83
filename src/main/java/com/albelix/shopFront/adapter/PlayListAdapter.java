/*
 * Flattens the sections into two parallel lists, with one entry per visible row and the section it
 * belongs to, so a position maps to both in constant time. The view type is chosen by identity
 * with the section's header. Header cells get bold titles and a tall image, and every tap builds
 * its intent from the row and its section.
 */
package com.albelix.shopFront.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.shopFront.PlayListViewAllActivity;
import com.albelix.shopFront.TagListActivity;
import com.albelix.shopFront.modal.PlayListHeader;
import com.albelix.shopFront.modal.PlayListSection;

import java.util.ArrayList;

/**
 * The shop front's sections, each its header and then its rows. A tag row opens the tag in
 * TagListActivity, filtered within the section's collection; the header and the other rows open
 * the section's collection in PlayListViewAllActivity.
 */
public class PlayListAdapter extends RecyclerView.Adapter<ShopFrontCell> {
    private static final int HEADER = 0;
    private static final int ROW = 1;
    private final Context context;
    private final int screenWidth;
    /**
     * rows and sectionOfRow always have the same length, and index i of one belongs with index i
     * of the other.
     */
    private final ArrayList<PlayListHeader> rows = new ArrayList<>();
    private final ArrayList<PlayListSection> sectionOfRow = new ArrayList<>();

    public PlayListAdapter(Context context, ArrayList<PlayListSection> sections, int screenWidth) {
        this.context = context;
        this.screenWidth = screenWidth;
        setData(sections);
    }

    public void setData(ArrayList<PlayListSection> sections) {
        rows.clear();
        sectionOfRow.clear();
        // A null list shows nothing. For example, sections with 2 and 3 rows give 7 positions: a
        // header, 2 rows, a header, 3 rows.
        for (PlayListSection section : sections != null ? sections : new ArrayList<PlayListSection>()) {
            rows.add(section.header);
            sectionOfRow.add(section);
            for (PlayListHeader row : section.rows) {
                rows.add(row);
                sectionOfRow.add(section);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares references, not equals, so a row whose content matches its header still counts
        // as a row; only the header object itself gives HEADER.
        return rows.get(position) == sectionOfRow.get(position).header ? HEADER : ROW;
    }

    @Override
    public ShopFrontCell onCreateViewHolder(ViewGroup parent, int viewType) {
        ShopFrontCell cell = new ShopFrontCell(parent);
        if (viewType == HEADER) {
            cell.title.setTypeface(null, Typeface.BOLD);
            // Header images are 56% of the screen width tall. For example, a width of 1080 gives
            // 604, since 604.8 is truncated.
            cell.image.getLayoutParams().height = (int) (screenWidth * 0.56);
        }
        return cell;
    }

    @Override
    public void onBindViewHolder(ShopFrontCell cell, int position) {
        PlayListHeader row = rows.get(position);
        PlayListSection section = sectionOfRow.get(position);
        cell.bind(row);
        // The listener is set on every bind so it captures this position's row and section, not
        // those of a row the cell showed earlier.
        cell.itemView.setOnClickListener(v -> {
            Intent intent;
            if ("tag".equals(row.type)) {
                // The tag's own id goes under the detail key. The section header's id becomes the
                // shop front id, and the section's filter config id is passed along for the tag
                // screen's filter.
                intent = new Intent(context, TagListActivity.class).putExtra("detail_view_article_id", row.id)
                        .putExtra(TagListActivity.SHOPFRONT__ID, section.header.id)
                        .putExtra(TagListActivity.FILTER_CONFIG_ID, section.filterConfigId);
            } else {
                // Headers and non-tag rows both open the whole section, keyed by the header's id
                // rather than the row's.
                intent = new Intent(context, PlayListViewAllActivity.class).putExtra("detail_view_article_id", section.header.id);
            }
            context.startActivity(intent);
        });
    }
}

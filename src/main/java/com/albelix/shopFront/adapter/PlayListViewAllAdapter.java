/*
 * Reuses TagListAdapter's cells and binding for the rows of one section; a null section gives an
 * empty list.
 */
package com.albelix.shopFront.adapter;

import android.content.Context;

import com.albelix.shopFront.modal.PlayListSection;

/** The rows of one collection. */
public class PlayListViewAllAdapter extends TagListAdapter {

    public PlayListViewAllAdapter(Context context, PlayListSection section) {
        super(context, section != null ? section.rows : null);
    }

    public void setData(PlayListSection section) {
        setData(section != null ? section.rows : null);
    }
}

package com.albelix.shopFront;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.module.ShopFrontModule;
import com.albelix.point.R;
import com.albelix.shopFront.modal.TagGroupListItem;
import com.albelix.shopFront.modal.TagGroupSection;
import com.albelix.shopFront.modal.TagInfo;

import java.util.ArrayList;

/**
 * The filter of a tag's items: the tag groups of the filter configuration (from the tag's answer,
 * or the rows of an earlier filter), a tick box for each tag. Apply hands the rows, with what is
 * ticked, to {@link TagListActivity#applyFilter}; Cancel leaves them as they were.
 */
public class FilterBottomSheetFragment extends BottomSheetDialogFragment {
    TagInfo tagInfo;
    String shopfrontId;
    ShopFrontModule module;
    ArrayList<TagGroupSection> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_bottom_sheet, container, false);
        if (rows == null) {
            rows = tagInfo.tagGroups;
        }
        LinearLayout groups = view.findViewById(R.id.filter_groups);
        ArrayList<CheckBox> boxes = new ArrayList<>();
        for (TagGroupSection row : rows) {
            TextView title = new TextView(getContext());
            title.setText(row.title);
            title.setTypeface(null, Typeface.BOLD);
            groups.addView(title);
            for (TagGroupListItem tag : row.items) {
                CheckBox box = new CheckBox(getContext());
                box.setText(tag.title);
                box.setChecked(tag.isSelected);
                box.setTag(tag);
                groups.addView(box);
                boxes.add(box);
            }
        }
        view.findViewById(R.id.filter_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.filter_apply).setOnClickListener(v -> {
            for (CheckBox box : boxes) {
                ((TagGroupListItem) box.getTag()).isSelected = box.isChecked();
            }
            ((TagListActivity) requireActivity()).applyFilter(rows);
            dismiss();
        });
        return view;
    }
}

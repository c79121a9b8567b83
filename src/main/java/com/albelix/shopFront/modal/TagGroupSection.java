package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A group of tags in the filter (such as level or time of day), with its tags. */
public class TagGroupSection {
    public String id;
    public String title;
    public ArrayList<TagGroupListItem> items = new ArrayList<>();

    public TagGroupSection(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        JSONArray tags = json.optJSONArray("items");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            items.add(new TagGroupListItem(tags.optJSONObject(i)));
        }
    }
}

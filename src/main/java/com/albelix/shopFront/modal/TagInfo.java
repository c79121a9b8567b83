/*
 * Parses a tag reply. The shared fields come from reading the same JSON as a PlayListHeader, and
 * tagGroupId is read directly. The items array becomes rows, and each tagGroups entry becomes a
 * TagGroupSection, so both lists stay empty when the reply has neither.
 */
package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A tag with its items, and the tag groups of the filter configuration that it was asked with. */
public class TagInfo {
    public String id;
    public String tagGroupId;
    public String title;
    public String subTitle;
    public String description;
    public String image;
    public ArrayList<PlayListHeader> items;
    public ArrayList<TagGroupSection> tagGroups = new ArrayList<>();

    public TagInfo(JSONObject json) {
        // Reusing PlayListHeader reads the top-level fields the same way as collection rows; its
        // type is parsed but not kept.
        PlayListHeader header = new PlayListHeader(json);
        id = header.id;
        tagGroupId = json.optString("tagGroupId", null);
        title = header.title;
        subTitle = header.subTitle;
        description = header.description;
        image = header.image;
        items = PlayListHeader.list(json.optJSONArray("items"));
        JSONArray groups = json.optJSONArray("tagGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            tagGroups.add(new TagGroupSection(groups.optJSONObject(i)));
        }
    }
}

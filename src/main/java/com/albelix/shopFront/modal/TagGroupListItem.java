/*
 * Reads one filter tag from JSON: a missing id or title stays null, and isSelected starts false
 * and is never set here.
 */
package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A tag of the filter; choosing it also asks for its relative tags. */
public class TagGroupListItem {
    public String id;
    public String title;
    public boolean isSelected;
    public ArrayList<String> relativeTagIds = new ArrayList<>();

    public TagGroupListItem(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        // With no relativeTagIds array the list stays empty, never null.
        JSONArray relatives = json.optJSONArray("relativeTagIds");
        for (int i = 0; relatives != null && i < relatives.length(); i++) {
            relativeTagIds.add(relatives.optString(i));
        }
    }
}

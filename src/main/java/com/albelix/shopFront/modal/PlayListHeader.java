package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The head of a shop-front collection, and each row under it: an item, or a tag ("type": "tag"). */
public class PlayListHeader {
    public String id;
    public String type;
    public String title;
    public String subTitle;
    public String description;
    public String image;

    public PlayListHeader(JSONObject json) {
        id = json.optString("id", null);
        type = json.optString("type", null);
        title = json.optString("title", null);
        subTitle = json.optString("subTitle", null);
        description = json.optString("description", null);
        image = json.optString("image", null);
    }

    /** The rows of a JSON array. */
    public static ArrayList<PlayListHeader> list(JSONArray array) {
        ArrayList<PlayListHeader> rows = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            rows.add(new PlayListHeader(array.optJSONObject(i)));
        }
        return rows;
    }
}

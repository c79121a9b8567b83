package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONObject;

/** A collection of the shop front: its header and its rows; its tags filter with filterConfigId. */
public class PlayListSection {
    public PlayListHeader header;
    public ArrayList<PlayListHeader> rows;
    public String filterConfigId;

    public PlayListSection(JSONObject json) {
        // a section without a header gets an empty one
        JSONObject head = json.optJSONObject("header");
        header = new PlayListHeader(head != null ? head : new JSONObject());
        rows = PlayListHeader.list(json.optJSONArray("rows"));
        filterConfigId = json.optString("filterConfigId", null);
    }
}

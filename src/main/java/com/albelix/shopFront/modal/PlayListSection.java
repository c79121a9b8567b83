package com.albelix.shopFront.modal;

import java.util.ArrayList;

import org.json.JSONObject;

/** A collection of the shop front: its header and its rows; its tags filter with filterConfigId. */
public class PlayListSection {
    public PlayListHeader header;
    public ArrayList<PlayListHeader> rows;
    public String filterConfigId;

    public PlayListSection(JSONObject json) {
        header = new PlayListHeader(json.optJSONObject("header"));
        rows = PlayListHeader.list(json.optJSONArray("rows"));
        filterConfigId = json.optString("filterConfigId", null);
    }
}

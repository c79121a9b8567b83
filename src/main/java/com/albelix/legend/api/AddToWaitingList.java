package com.albelix.legend.api;

import org.json.JSONObject;

/** POST /items/{itemId}/waiting-list: puts the member on a full class's waiting list. */
public class AddToWaitingList extends LegendBaseRequest {
    private final String itemId;
    /** The waiting-list booking's identifier. */
    public String id;

    public AddToWaitingList(String baseUrl, String itemId, Listener<AddToWaitingList> listener) {
        super(baseUrl, listener);
        this.itemId = itemId;
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "/items/" + segment(itemId) + "/waiting-list";
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        id = response.optString("identifier", null);
        return this;
    }
}

package com.albelix.legend.api;

import org.json.JSONObject;

/**
 * POST {host}{path}, the path being "/legend/createDeepLink" (a class) or
 * "/legend/createActivitySlotDeepLink" (an activity slot): a link into the app to the item, for
 * sharing it or putting it in a calendar. The listener gets this request, with {@link #url}.
 */
public class LegendDeepLinkRequest extends LegendBaseRequest {
    private final String path;
    public String url;

    public LegendDeepLinkRequest(String host, String path, Listener<LegendDeepLinkRequest> listener) {
        super(host, listener);
        this.path = path;
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        url = response.optString("url", null);
        return this;
    }
}

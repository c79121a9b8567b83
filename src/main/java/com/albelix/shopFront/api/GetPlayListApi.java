/*
 * Requests the sections of a shop front by its id and parses the answer into PlayListSection
 * objects. It keeps the three feature flags on the request object, so the caller can read them
 * from the client passed back with the sections.
 */
package com.albelix.shopFront.api;

import com.albelix.aws.SLApiClient;
import com.albelix.shopFront.modal.PlayListSection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The sections of a shop front, and which of its history features are on. */
public class GetPlayListApi extends SLApiClient {
    public boolean completedWorkoutsEnabled;
    public boolean favouritesEnabled;
    public boolean recentlyViewedEnabled;

    public GetPlayListApi(String shopFrontId, ResultListener listener) {
        super(listener);
        addQueryParam("shopFrontId", shopFrontId);
    }

    @Override
    public String getPath() {
        return "shopfront/sections";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        // Set before the listener is called, so they are ready when it reads them; a missing flag
        // reads as false.
        completedWorkoutsEnabled = response.optBoolean("completedWorkoutsEnabled");
        favouritesEnabled = response.optBoolean("favouritesEnabled");
        recentlyViewedEnabled = response.optBoolean("recentlyViewedEnabled");
        ArrayList<PlayListSection> sections = new ArrayList<>();
        JSONArray array = response.optJSONArray("sections");
        // A missing sections array gives an empty list rather than null.
        for (int i = 0; array != null && i < array.length(); i++) {
            sections.add(new PlayListSection(array.optJSONObject(i)));
        }
        listener.onSuccessResponse(this, sections);
    }
}

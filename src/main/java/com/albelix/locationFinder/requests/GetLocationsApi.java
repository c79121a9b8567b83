/*
 * Requests the club's locations and turns the response's "locations" array into Location objects
 * for the listener passed to the constructor. The club is fixed when the request is built, from
 * the configured default club id.
 */
package com.albelix.locationFinder.requests;

import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.locationFinder.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** GET locations: the club's locations. */
public class GetLocationsApi extends SLApiClient {

    public GetLocationsApi(ResultListener<ArrayList<Location>> listener) {
        super(listener);
        addParam("clubId", Config.getInstance().getDefaultClubId());
    }

    @Override
    public String getPath() {
        return "locations";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        ArrayList<Location> locations = new ArrayList<>();
        JSONArray array = response.optJSONArray("locations");
        // A missing array leaves the list empty, so the listener still gets a success, with no
        // locations.
        for (int i = 0; array != null && i < array.length(); i++) {
            locations.add(new Location(array.optJSONObject(i)));
        }
        listener.onSuccessResponse(this, locations);
    }
}

/*
 * Asks the "shopfront/collection" path for one collection, sent as the collectionId query
 * parameter, and gives the listener a PlayListSection parsed from the JSON reply.
 */
package com.albelix.shopFront.api;

import com.albelix.aws.SLApiClient;
import com.albelix.shopFront.modal.PlayListSection;

import org.json.JSONObject;

/** One collection of the shop front: its header and all its items. */
public class GetPlayListCollectionApi extends SLApiClient {

    public GetPlayListCollectionApi(String collectionId, ResultListener listener) {
        super(listener);
        addQueryParam("collectionId", collectionId);
    }

    @Override
    public String getPath() {
        return "shopfront/collection";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        // The listener gets the request itself along with the parsed result.
        listener.onSuccessResponse(this, new PlayListSection(response));
    }
}

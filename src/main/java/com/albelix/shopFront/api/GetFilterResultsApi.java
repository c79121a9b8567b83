package com.albelix.shopFront.api;

import com.albelix.aws.SLApiClient;
import com.albelix.shopFront.modal.PlayListHeader;

import org.json.JSONObject;

/**
 * The items of a collection that carry every tag chosen in the filter; the body holds the chosen
 * tag ids as an array under each tag group's id.
 */
public class GetFilterResultsApi extends SLApiClient {

    public GetFilterResultsApi(String collectionId, ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
        addBodyParam("collectionId", collectionId);
    }

    @Override
    public String getPath() {
        return "shopfront/filter";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        listener.onSuccessResponse(this, PlayListHeader.list(response.optJSONArray("items")));
    }
}

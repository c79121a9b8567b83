package com.albelix.shopFront.api;

import com.albelix.aws.SLApiClient;
import com.albelix.shopFront.modal.TagInfo;

import org.json.JSONObject;

/** A tag with its items; with a filterConfigId, also that filter configuration's tag groups. */
public class GetTagInfo extends SLApiClient {

    public GetTagInfo(String tagId, ResultListener listener) {
        super(listener);
        addQueryParam("tagId", tagId);
    }

    @Override
    public String getPath() {
        return "shopfront/tag";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        listener.onSuccessResponse(this, new TagInfo(response));
    }
}

package com.albelix.deepAction;

import com.albelix.aws.SLApiClient;

/**
 * Runs an action on the SL API (body: "action", its "params" and the "messageTemplates" for the
 * answer's text); the listener gets the answer's JSONObject.
 */
public class DeepActionRequest extends SLApiClient {
    public DeepActionRequest(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "deepAction";
    }
}

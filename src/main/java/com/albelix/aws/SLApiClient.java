package com.albelix.aws;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;

import org.json.JSONObject;

/**
 * A request to the SL API: the URL is the API's base and the request's {@link #getPath()}, and the
 * result goes to a {@link ResultListener}.
 */
public abstract class SLApiClient extends BaseApiClient {

    public interface ResultListener<T> {
        void onSuccessResponse(SLApiClient client, T response);

        void onErrorResponse(SLApiClient client, MFResponseError error);
    }

    protected ResultListener listener;

    public SLApiClient(ResultListener listener) {
        this.listener = listener;
    }

    public abstract String getPath();

    /** A parameter of a GET request's query, sent as text. */
    public void addQueryParam(String name, Object value) {
        addParam(name, value);
    }

    @Override
    public String getUrl() {
        return Config.getInstance().getSLApi() + getPath();
    }

    @Override
    public void willSendRequest() {
        addHeader("sessionId", Config.getInstance().getSessionGUID());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        if (listener != null) {
            listener.onSuccessResponse(this, response);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}

/*
 * Fetches the default club's configuration from the SL API with the session id as a header. A
 * successful answer is stored as the active club's configuration, and then the listener is told.
 */
package com.albelix.config;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;

import org.json.JSONObject;

/** Fetches the club's configuration and keeps it as the active club's until it expires. */
public class ConfigSync extends BaseApiClient {
    private final Listener<Config> listener;

    public ConfigSync(Listener<Config> listener) {
        this.listener = listener;
        addParam("clubId", Config.getInstance().getDefaultClubId());
    }

    @Override
    public String getUrl() {
        return Config.getInstance().getSLApi() + "club/config";
    }

    @Override
    public void willSendRequest() {
        addHeader("sessionId", Config.getInstance().getSessionGUID());
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // Stored before the listener runs, so the listener sees the new club and a fresh sync time
        // through Config.
        Config.getInstance().setClubConfig(response);
        if (listener != null) {
            listener.onSuccessResponse(this, Config.getInstance());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}

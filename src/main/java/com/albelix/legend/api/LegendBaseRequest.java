package com.albelix.legend.api;

import android.net.Uri;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the Legend (bookings) API: the URL is the API's base and the request's
 * {@link #getPath()}. It names the provider ({@link #providerId}) and, once the member has signed
 * in to that provider, carries their token; the answer goes to a {@link BaseApiClient.Listener},
 * as {@link #parseResponse} reads it. An error 1013 means that the server no longer knows the
 * sign-in: it is removed before the listener hears of the error.
 */
public abstract class LegendBaseRequest extends BaseApiClient {
    /** The server's code for a sign-in that it no longer accepts. */
    public static final int ERROR_USER_REMOVED = 1013;

    public String providerId;
    private final String baseUrl;
    @SuppressWarnings("rawtypes")
    private final Listener listener;

    protected LegendBaseRequest(String baseUrl, Listener<?> listener) {
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /** The path under the API's base, starting with a slash. */
    public abstract String getPath();

    /** What the listener gets for the server's answer. */
    protected abstract Object parseResponse(JSONObject response) throws JSONException;

    @Override
    public String getUrl() {
        return baseUrl + getPath();
    }

    /** One segment of a path, escaped. */
    protected static String segment(String value) {
        return Uri.encode(String.valueOf(value));
    }

    @Override
    public void willSendRequest() {
        addHeader("sessionId", Config.getInstance().getSessionGUID());
        if (providerId != null) {
            addHeader("X-Provider-Id", providerId);
            AppUser user = AppUser.getUserByProviderId(providerId);
            if (user != null && user.getPassword() != null && !user.getPassword().isEmpty()) {
                addHeader("Authorization", "Bearer " + user.getPassword());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        Object result;
        try {
            result = parseResponse(response);
        } catch (JSONException e) {
            fail(ERROR_RESPONSE, null, null);
            return;
        }
        if (listener != null) {
            listener.onSuccessResponse(this, result);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (error.getCode() == ERROR_USER_REMOVED && providerId != null) {
            AppUser.removeUserByProvider(providerId);
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}

/*
 * Sends a POST to "user/logout" with the provider id and reports the outcome once through the
 * listener.
 */
package com.albelix.utils;

import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;

/** Ends the member's session with a provider on the server. */
public class LogoutManager {

    public interface Listener {
        void onLogoutCompletionHandler(Boolean isSuccess, MFResponseError error);
    }

    /**
     * Success ignores the response body and reports true with a null error; failure reports false
     * with the client's error. The listener runs on whichever thread the client calls back on.
     */
    public static void logout(String providerId, Listener listener) {
        SLApiClient request = new SLApiClient(new SLApiClient.ResultListener<Object>() {
            @Override
            public void onSuccessResponse(SLApiClient client, Object response) {
                listener.onLogoutCompletionHandler(true, null);
            }

            @Override
            public void onErrorResponse(SLApiClient client, MFResponseError error) {
                listener.onLogoutCompletionHandler(false, error);
            }
        }) {
            {
                httpMethodName = "POST";
            }

            @Override
            public String getPath() {
                return "user/logout";
            }
        };
        request.addBodyParam("providerId", providerId);
        request.fire();
    }
}

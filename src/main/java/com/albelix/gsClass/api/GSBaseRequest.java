package com.albelix.gsClass.api;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;

/**
 * A request to the GS (bookings and check-in) API at the given URL, under Config.getGSApi(). With
 * isRequiredCredentials it names the signed-in member, for whom the server answers. Subclasses read
 * the answer and hand it to the listener; errors go to the listener as they are.
 */
public class GSBaseRequest extends BaseApiClient {
    protected String url;
    protected boolean isRequiredCredentials;
    @SuppressWarnings("rawtypes")
    protected BaseApiClient.Listener listener;

    @SuppressWarnings("rawtypes")
    public GSBaseRequest(String url, BaseApiClient.Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void willSendRequest() {
        addHeader("sessionId", Config.getInstance().getSessionGUID());
        AppUser user = Config.getInstance().getCurrentUser();
        if (isRequiredCredentials && user != null) {
            addHeader("memberId", user.getMemberId());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}

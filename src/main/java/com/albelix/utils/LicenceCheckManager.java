/*
 * Runs a licence check as one POST to "licence/check" and turns the answer into a single listener
 * call. The listener's loader is shown before the request and hidden again on both the success and
 * the error path, on the activity's UI thread, before the outcome is reported. The body carries
 * the action, the source id, the session id from Config and any extra params.
 */
package com.albelix.utils;

import android.app.Activity;

import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Asks the licence server whether the member may take an action (open a module, book a class) and
 * tells the listener, on the UI thread, what to do.
 */
public class LicenceCheckManager {
    /**
     * Created on the first getInstance call; the class holds no other state.
     */
    private static LicenceCheckManager instance;

    public interface LicenceListener {
        void onGrantActionSuccess(LicenceResponse response);

        void onLicenceCancel();

        void showUserMessage(String title, String message);

        void onGrantAction(String link);

        void openPayWall(String link);

        void showLoader(boolean showHide);
    }

    public static synchronized LicenceCheckManager getInstance() {
        if (instance == null) {
            instance = new LicenceCheckManager();
        }
        return instance;
    }

    public void licenceCheck(Activity activity, String action, String sourceId, JSONObject params, LicenceListener listener) {
        listener.showLoader(true);
        SLApiClient request = new SLApiClient(new SLApiClient.ResultListener<JSONObject>() {
            @Override
            public void onSuccessResponse(SLApiClient client, JSONObject response) {
                LicenceResponse licence = new LicenceResponse(response);
                // The listener is called on the UI thread, whatever thread the client answers on.
                activity.runOnUiThread(() -> {
                    listener.showLoader(false);
                    // Statuses are tried in this order; any other status, for example "DENIED",
                    // becomes onLicenceCancel when the message is empty and showUserMessage
                    // otherwise.
                    if (LicenceResponse.GRANTED.equals(licence.status)) {
                        listener.onGrantActionSuccess(licence);
                    } else if (LicenceResponse.GRANTED_WITH_LINK.equals(licence.status)) {
                        listener.onGrantAction(licence.link);
                    } else if (LicenceResponse.PAYWALL.equals(licence.status)) {
                        listener.openPayWall(licence.link);
                    } else if (licence.message.isEmpty()) {
                        listener.onLicenceCancel();
                    } else {
                        listener.showUserMessage(licence.title, licence.message);
                    }
                });
            }

            @Override
            public void onErrorResponse(SLApiClient client, MFResponseError error) {
                activity.runOnUiThread(() -> {
                    listener.showLoader(false);
                    listener.showUserMessage(error.getTitle(), error.getDescription());
                });
            }
        }) {
            {
                // The anonymous subclass's initializer makes the call a POST.
                httpMethodName = "POST";
            }

            @Override
            public String getPath() {
                return "licence/check";
            }
        };
        request.addBodyParam("action", action);
        request.addBodyParam("sourceId", sourceId);
        request.addBodyParam("sessionId", Config.getInstance().getSessionGUID());
        // Extra params go in after the fixed keys; a null params adds nothing, and opt passes each
        // value as stored.
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.addBodyParam(key, params.opt(key));
            }
        }
        request.fire();
    }
}

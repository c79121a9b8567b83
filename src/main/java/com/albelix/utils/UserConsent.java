/*
 * A POST to "user/consent" carrying the notification consent state from Config.
 */
package com.albelix.utils;

import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;

/** Sends the member's answer to the notification question. */
public class UserConsent extends SLApiClient {
    public UserConsent(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
        // Both values are read when the request is built, so a later Config change needs a new
        // UserConsent.
        addBodyParam("notificationConsent", Config.getInstance().getNotificationUserConsent());
        addBodyParam("consentGiven", Config.getInstance().isNotificationUserConsentGiven());
    }

    @Override
    public String getPath() {
        return "user/consent";
    }
}

/*
 * Holds the four text fields of a licence check answer for LicenceCheckManager to branch on.
 */
package com.albelix.utils;

import org.json.JSONObject;

/** The licence server's answer to a check. */
public class LicenceResponse {
    public static final String GRANTED = "GRANTED";
    public static final String GRANTED_WITH_LINK = "GRANTED_WITH_LINK";
    public static final String PAYWALL = "PAYWALL";

    public final String status;
    public final String link;
    public final String title;
    public final String message;

    /**
     * optString yields "" for a missing key, so no field is ever null; an empty message is what
     * the caller treats as a silent cancel.
     */
    public LicenceResponse(JSONObject response) {
        status = response.optString("status");
        link = response.optString("link");
        title = response.optString("title");
        message = response.optString("message");
    }
}

package com.albelix.splash;

/** A link into the app, and where it came from. */
public class DeepLinkInfo {
    public final String deeplink;
    /** The link was handed out by a licence check. */
    public boolean isLicenceCheck;

    public DeepLinkInfo(String deeplink) {
        this.deeplink = deeplink;
    }
}

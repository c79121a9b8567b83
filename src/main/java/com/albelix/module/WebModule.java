package com.albelix.module;

import org.parceler.Parcel;

/** A web page shown in the app. */
@Parcel
public class WebModule extends Module {
    public String webViewUrl;

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }
}

package com.albelix.myfitapplib;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelix.module.WebModule;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

/** Shows the web page of a WebModule, with the module's name as title. */
public class ActivityWebView extends BaseActivity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        ActionBarUtils.setActionBar(this, true);
        if (module instanceof WebModule) {
            setTitle(module.getName());
            webView.loadUrl(((WebModule) module).webViewUrl);
        }
    }
}

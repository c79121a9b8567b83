package com.albelix.myfitapplib;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelix.module.WebModule;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.Utils;

/**
 * Shows the web page of a WebModule, with the module's name as title. A link of the app's own
 * scheme (an app hook, such as a sign-in page's "clubpoint://oauth-callback?…") is not loaded but
 * handed to {@link #processLegendAppHook}.
 */
public class ActivityWebView extends BaseActivity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleAppHook(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleAppHook(url);
            }
        });
        setContentView(webView);
        ActionBarUtils.setActionBar(this, true);
        if (module instanceof WebModule) {
            setTitle(module.getName());
            webView.loadUrl(((WebModule) module).webViewUrl);
        }
    }

    private boolean handleAppHook(String url) {
        if (!Utils.isADeepLink(url)) {
            return false;
        }
        processLegendAppHook(url);
        return true;
    }

    /** A link of the app's scheme that the page opened: by default, opened as an app link. */
    public void processLegendAppHook(String result) {
        openDeepLink(result);
    }
}

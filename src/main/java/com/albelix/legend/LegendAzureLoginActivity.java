/*
 * Login web view that keeps the provider id from the launching intent and handles app-hook
 * callback URLs. For the oauth-callback host, an ErrorMessage parameter opens a dialog titled with
 * the invalid-credentials string. Otherwise, when both AuthToken and Code are present, they are
 * returned to the caller with RESULT_OK and the screen closes.
 */
package com.albelix.legend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.point.R;

public class LegendAzureLoginActivity extends ActivityWebView {

    String providerId;
    public static final int LOGIN_AZURE__REQUEST_FLAG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providerId = getIntent().getStringExtra("providerId");
    }

    /**
     * Any host other than oauth-callback is ignored, and the comparison ignores case.
     */
    public void processLegendAppHook(String result) {
        Uri data = Uri.parse(result);
        String controller = data.getHost();
        if (controller.equalsIgnoreCase("oauth-callback")) {
            String message = data.getQueryParameter("ErrorMessage");
            if (message != null) {
                String msg = getString(R.string.legend_login_invalid_credentials_title);
                showDialog(msg, message);
            }else {
                String oAuth = data.getQueryParameter("AuthToken");
                String  code=data.getQueryParameter("Code");
                // If either value is missing, nothing is returned and the screen stays open.
                if (oAuth != null && code!= null) {
                    Intent intent = new Intent();
                    intent.putExtra("AuthToken", oAuth);
                    intent.putExtra("Code", code);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

}

package com.albelix.utils;

import android.content.Context;

import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient;
import com.albelix.config.Config;

/** The one client of the messages API, made again when the API's host changes. */
public class AppSyncClientFactory {
    private static AWSAppSyncClient client;
    private static String clientUrl;

    public static synchronized AWSAppSyncClient getInstance(Context context) {
        String url = Config.getInstance().getMessagesApi();
        if (client == null || !url.equals(clientUrl)) {
            client = AWSAppSyncClient.builder().context(context.getApplicationContext()).serverUrl(url).build();
            clientUrl = url;
        }
        return client;
    }
}

// Stand-in for AWS AppSync's Android client, which no registry here serves: only the members that
// the app calls. It posts each operation by name, with its variables, to the app's messages API
// and hands the answer to the callback on a background thread.
package com.amazonaws.mobileconnectors.appsync.fetcher;

import com.apollographql.apollo.fetcher.ResponseFetcher;

/** This client keeps no cache, so both fetchers ask the server. */
public final class AppSyncResponseFetchers {
    public static final ResponseFetcher CACHE_AND_NETWORK = new ResponseFetcher() { };
    public static final ResponseFetcher NETWORK_ONLY = new ResponseFetcher() { };

    private AppSyncResponseFetchers() {
    }
}

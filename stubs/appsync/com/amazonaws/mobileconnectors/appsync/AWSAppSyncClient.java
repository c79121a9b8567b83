// Stand-in for AWS AppSync's Android client, which no registry here serves: only the members that
// the app calls. It posts each operation by name, with its variables, to the app's messages API
// and hands the answer to the callback on a background thread.
package com.amazonaws.mobileconnectors.appsync;

import android.content.Context;

import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;
import com.apollographql.apollo.fetcher.ResponseFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSAppSyncClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final String serverUrl;

    private AWSAppSyncClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <D extends Operation.Data> QueryCall<D> query(Query<D> query) {
        return new QueryCall<>(query);
    }

    public <D extends Operation.Data> GraphQLCall<D> mutate(Mutation<D> mutation) {
        return new QueryCall<>(mutation);
    }

    public static class Builder {
        private String serverUrl;

        public Builder context(Context context) {
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public AWSAppSyncClient build() {
            return new AWSAppSyncClient(serverUrl);
        }
    }

    public class QueryCall<D extends Operation.Data> implements GraphQLCall<D> {
        private final Operation<D> operation;

        QueryCall(Operation<D> operation) {
            this.operation = operation;
        }

        /**
         * The fetcher is ignored and every call goes to the server once, whereas AppSync's
         * cache-and-network fetcher can answer twice, first from the cache and then from the
         * network.
         */
        public QueryCall<D> responseFetcher(ResponseFetcher fetcher) {
            return this;
        }

        @Override
        public void enqueue(final Callback<D> callback) {
            EXECUTOR.execute(() -> {
                Response<D> response;
                try {
                    response = send();
                } catch (IOException e) {
                    callback.onNetworkError(new ApolloNetworkException("Failed to execute http call", e));
                    return;
                } catch (JSONException e) {
                    callback.onFailure(new ApolloException("Failed to parse http response", e));
                    return;
                }
                callback.onResponse(response);
            });
        }

        private Response<D> send() throws IOException, JSONException {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Only the operation's name and variables are sent in this stub, while Apollo also
            // posts the query text itself.
            JSONObject body = new JSONObject()
                    .put("operationName", operation.name())
                    .put("variables", operation.variables());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // An error status's body is still read as a GraphQL answer here, whereas Apollo
            // reports a non-2xx status to the callback as an HTTP failure.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(text);
                }
            }
            JSONObject answer = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
            List<Error> errors = new ArrayList<>();
            JSONArray errorList = answer.optJSONArray("errors");
            for (int i = 0; errorList != null && i < errorList.length(); i++) {
                errors.add(new Error(errorList.getJSONObject(i).optString("message")));
            }
            JSONObject data = answer.optJSONObject("data");
            return new Response<>(data == null ? null : operation.wrapData(data), errors);
        }
    }
}

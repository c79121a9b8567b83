/*
 * Sends JSON requests over HttpURLConnection and turns each answer into one callback. fire() runs
 * the willSendRequest hook on the caller's thread, then send() runs on a shared pool thread. For
 * GET it adds the params to the URL as a query; for other methods it writes them as a JSON body. A
 * status below 400 goes to handleSuccessResponse; a higher status, a network failure or an
 * unreadable answer goes through fail(), which fills the client's one MFResponseError and calls
 * handleErrorResponse.
 */
package com.albelix.api;

import com.albelix.myfitapplib.App;
import com.albelix.point.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to one of the app's servers. {@link #fire()} sends it on a background thread and
 * hands the result to {@link #handleSuccessResponse} or {@link #handleErrorResponse}, still on that
 * thread; listeners move to the UI thread themselves.
 */
public abstract class BaseApiClient {
    /** No answer could be had from the server. */
    public static final int ERROR_NETWORK = 1002;
    /** The server answered with an error of its own. */
    public static final int ERROR_SERVER = 1003;
    /** The server's answer could not be read. */
    public static final int ERROR_RESPONSE = 1004;

    /**
     * A cached pool gives each fire() an idle thread or a new one, so requests run side by side
     * with no order between them.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface Listener<T> {
        void onSuccessResponse(BaseApiClient client, T response);

        void onErrorResponse(BaseApiClient client, MFResponseError error);
    }

    /**
     * Subclasses may set this directly; send() chooses between the URL query and the JSON body by
     * whether it equals "GET".
     */
    protected String httpMethodName = "GET";
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Holds every param: the JSON body for non-GET methods, or the URL query for GET.
     */
    private final JSONObject body = new JSONObject();
    private final MFResponseError error = new MFResponseError();
    /**
     * Milliseconds from the start of send() to the answer or failure; it is set before either
     * handler runs, so handlers can read it.
     */
    private long executionTime;

    public abstract String getUrl();

    public void willSendRequest() {
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addBodyParam(String name, Object value) {
        try {
            body.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The HTTP method by Volley's numbers (Request.Method): 0 GET, 1 POST, 2 PUT, 3 DELETE, 7 PATCH;
     * any other number leaves the method as it was.
     */
    public void setRequestMethod(int method) {
        switch (method) {
            case 0:
                httpMethodName = "GET";
                break;
            case 1:
                httpMethodName = "POST";
                break;
            case 2:
                httpMethodName = "PUT";
                break;
            case 3:
                httpMethodName = "DELETE";
                break;
            case 7:
                httpMethodName = "PATCH";
                break;
            default:
                break;
        }
    }

    /** A request parameter: in the query of a GET, in the JSON body otherwise. */
    public void addParam(String name, Object value) {
        addBodyParam(name, value);
    }

    public MFResponseError getError() {
        return error;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void fire() {
        // Runs on the caller's thread before the request is queued, so any headers and params it
        // adds are in place when send() reads them.
        willSendRequest();
        EXECUTOR.execute(this::send);
    }

    private void send() {
        long start = System.currentTimeMillis();
        JSONObject response;
        int status;
        try {
            boolean get = "GET".equals(httpMethodName);
            // For GET the params become a query: a body of {"clubId":7} gives getUrl() +
            // "?clubId=7", and an empty body adds nothing.
            HttpURLConnection connection = (HttpURLConnection) new URL(get ? getUrl() + query() : getUrl()).openConnection();
            connection.setRequestMethod(httpMethodName);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!get) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Throws IOException when there is no connection or a connect or read timeout (15 s
            // and 30 s) runs out; that ends as ERROR_NETWORK.
            status = connection.getResponseCode();
            // An error status has its body on the error stream, which can be null; then the text
            // is empty and the answer is an empty JSONObject.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            // An empty success answer still reaches handleSuccessResponse, as an empty object;
            // text that is not a JSON object throws JSONException and becomes ERROR_RESPONSE.
            response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException e) {
            executionTime = System.currentTimeMillis() - start;
            fail(ERROR_NETWORK, null, null);
            return;
        } catch (JSONException e) {
            executionTime = System.currentTimeMillis() - start;
            fail(ERROR_RESPONSE, null, null);
            return;
        }
        executionTime = System.currentTimeMillis() - start;
        if (status < 400) {
            handleSuccessResponse(response);
        } else {
            // The server's own fields win when present: a 404 with {"errorCode":42,"title":"Gone"}
            // fails with code 42, title "Gone" and the description from getErrorMessageFor(42);
            // with no errorCode the code is ERROR_SERVER.
            fail(response.optInt("errorCode", ERROR_SERVER), response.optString("title", null), response.optString("description", null));
        }
    }

    /**
     * Subclasses call this too, e.g. when a success answer lacks what they need; a null title or
     * description is replaced by the per-code defaults.
     */
    protected void fail(int code, String title, String description) {
        error.setCode(code);
        error.setTitle(title != null ? title : getErrorTitleFor(code));
        error.setDescription(description != null ? description : getErrorMessageFor(code));
        handleErrorResponse(error);
    }

    private String query() throws IOException {
        StringBuilder query = new StringBuilder();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Puts '?' before the first pair and '&' before the rest; keys and values are
            // form-encoded as UTF-8, so a space becomes '+'.
            query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(body.opt(key)), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public void handleSuccessResponse(JSONObject response) {
    }

    public void handleErrorResponse(MFResponseError error) {
    }

    /**
     * The default ignores the code and gives the generic text; override it to word errors by code.
     */
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}

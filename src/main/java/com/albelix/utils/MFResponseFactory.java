package com.albelix.utils;

import com.albelix.api.MFResponseError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an API's answer: its kind ({@link #getResponseType}: 0 is a good answer, any other value an
 * error of that kind), then the model of a good answer, or the error's title and text.
 */
public abstract class MFResponseFactory {
    public static final int RESPONSE_OK = 0;

    public interface Listener {
        void onSuccessResponse(MFResponseFactory responseFactory, Object modal);

        void onErrorResponse(MFResponseFactory responseFactory, MFResponseError error);
    }

    private final Listener listener;
    private final MFResponseError error = new MFResponseError();

    public MFResponseFactory(Listener listener) {
        this.listener = listener;
    }

    public MFResponseError getError() {
        return error;
    }

    /** Reads the answer and tells the listener of its model or its error. */
    public void readResponse(JSONObject response) {
        int type = getResponseType(response);
        try {
            if (type == RESPONSE_OK) {
                readIO(response);
                listener.onSuccessResponse(this, getModal(response));
                return;
            }
        } catch (IOException | JSONException e) {
            type = 101;
        }
        error.setCode(type);
        error.setTitle(getErrorTitleFor(type));
        if (!error.hasErrorDescription()) {
            error.setErrorSummary(getErrorMessageFor(type));
        }
        listener.onErrorResponse(this, error);
    }

    public abstract int getResponseType(JSONObject response);

    public abstract Object getModal(JSONObject response);

    public abstract void readIO(JSONObject response) throws IOException, JSONException;

    public abstract String getErrorMessageFor(int responseType);

    public abstract String getErrorTitleFor(int responseType);
}

package com.albelix.utils;

import com.albelix.aws.SLApiClient;

import org.json.JSONArray;

/** Sends saved event-log entries to the SL API. */
public class ServerLogRequest extends SLApiClient {

    /** What a screen logs when it opens. */
    public enum EventType {
        MODULE_OPEN
    }

    public ServerLogRequest(JSONArray events) {
        super(null);
        this.httpMethodName = "POST";
        addBodyParam("events", events);
    }

    @Override
    public String getPath() {
        return "log/events";
    }
}

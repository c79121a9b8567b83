/*
 * Builds analytics events and batches them for sending. Each instance fills three JSON objects,
 * header, body and api, through the add and set methods. save wraps them with the current time
 * into one event and appends it to a static queue shared by all instances. submit hands the whole
 * queue, whichever instances saved it, to one ServerLogRequest. Both queue steps lock on the class
 * so saves and submits from different threads don't lose events.
 */
package com.albelix.utils;

import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: header (what happened, where), body (its details) and the API call that it
 * reports. {@link #save()} queues the event; {@link #submit()} sends everything queued.
 */
public class KinesisEventLog {
    /**
     * Events saved but not yet sent; submit replaces it with a new empty array rather than
     * clearing it.
     */
    private static JSONArray pending = new JSONArray();

    public enum ServerLogEventType {
        MF_MEMBER_CARD_SUCCESS,
        MF_MEMBER_CARD_FAILURE,
        MF_SHOPFRONT_LOAD_SUCCESS,
        MF_SHOPFRONT_LOAD_FAILED,
        MF_WIDGET_LIST_SUCCESS,
        MF_WIDGET_LIST_FAILURE,
        MF_TAG_DETAIL_LOAD_SUCCESS,
        MF_TAG_DETAIL_LOAD_FAILED,
        MF_OPEN_TAG_FILTER_PAGE,
        APP_OPEN,
        HOME_SCREEN_API_SUCCESS,
        HOME_SCREEN_API_FAILURE,
        PC_MESSAGE_LIST_SUCCESS,
        PC_MESSAGE_LIST_FAILURE,
        PC_MESSAGE_RECEIVED,
        PC_MESSAGE_VIEWED,
        PC_MESSAGE_ACTION_SUCCESS,
        PC_MESSAGE_ACTION_FAILED,
        PC_MESSAGE_DISMISSED,
        MF_PROFILE_SUCCESS,
        MF_PROFILE_FAILURE,
        FAMILY_ACCESS_SCAN_CLICKED,
        APP_RATING_TRIGGER,
        LEGEND_GET_ITEM_SUCCESS,
        LEGEND_GET_ITEM__ERROR,
        LEGEND_ACTIVITY_SLOT_ITEM_SUCCESS,
        LEGEND_ACTIVITY_SLOT_ITEM_FAILURE,
        LEGEND_GET_CONTACT_GROUP_MEMBERS_SUCCESS,
        LEGEND_GET_CONTACT_GROUP_MEMBERS_FAILURE,
        LEGEND_GET_CONTACTS_GUESTS_SUCCESS,
        LEGEND_GET_CONTACTS_GUESTS_FAILURE,
        LEGEND_GET_CURRENT_CONTACT_SUCCESS,
        LEGEND_GET_CURRENT_CONTACT_FAILURE,
        LEGEND_CREATE_CART_SUCCESS,
        LEGEND_CREATE_CART_FAILURE,
        LEGEND_ADD_CLASS_TO_CART_SUCCESS,
        LEGEND_ADD_CLASS_TO_CART_FAILURE,
        LEGEND_ADD_ACTIVITY_TO_CART_SUCCESS,
        LEGEND_ADD_ACTIVITY_TO_CART_FAILURE,
        LEGEND_RESERVE_ITEM_SUCCESS,
        LEGEND_RESERVE_ITEM_FAILURE,
        LEGEND_ORDER_CONFIRM_SUCCESS,
        LEGEND_ORDER_CONFIRM_FAILURE,
        LEGEND_ADD_TO_WAITLIST_SUCCESS,
        LEGEND_ADD_TO_WAITLIST_FAILURE,
        LEGEND_REMOVE_FROM_WAITLIST_SUCCESS,
        LEGEND_REMOVE_FROM_WAITLIST_FAILURE,
        LEGEND_ORDER_CANCEL_SUCCESS,
        LEGEND_ORDER_CANCEL_FAILURE,
        LEGEND_MY_BOOKINGS_API_SUCCESS,
        LEGEND_MY_BOOKINGS_API_FAILURE,
        LEGEND_CONTACTS_RESERVATIONS_API_SUCCESS,
        LEGEND_CONTACTS_RESERVATIONS_API_FAILURE,
        LEGEND_GET_RESERVATION_DETAILS_SUCCESS,
        LEGEND_GET_RESERVATION_DETAILS_FAILURE,
        LEGEND_CANCELLATION_USER_MESSAGE_SUCCESS,
        LEGEND_CANCELLATION_USER_MESSAGE_FAILURE,
        LEGEND_GET_DEBTS_SUCCESS,
        LEGEND_GET_DEBTS_FAILURE,
        LEGEND_FAVOURITE_ADDED,
        LEGEND_FAVOURITE_REMOVED,
        LEGEND_SHARE_SUCCESS,
        LEGEND_ADD_TO_CALENDAR_SUCCESS;

        /**
         * The event's wire name is the constant's own name, such as "APP_OPEN".
         */
        public String getValue() {
            return name();
        }
    }

    private final JSONObject header = new JSONObject();
    private final JSONObject body = new JSONObject();
    private final JSONObject api = new JSONObject();

    public void addHeaderParam(String name, Object value) {
        put(header, name, value);
    }

    public void addBodyParam(String name, Object value) {
        put(body, name, value);
    }

    /** A detail of the API call that the event reports (its URL, duration, outcome). */
    public void addApiParam(String name, Object value) {
        put(api, name, value);
    }

    /**
     * Copies the code, title and description of a failed call into api; error must not be null.
     */
    public void setApiError(MFResponseError error) {
        put(api, "errorCode", error.getCode());
        put(api, "errorTitle", error.getTitle());
        put(api, "errorDescription", error.getDescription());
    }

    /**
     * Records the client's URL and execution time together with the caller's success flag.
     */
    public void setSLApiDetails(SLApiClient client, boolean success) {
        put(api, "url", client.getUrl());
        put(api, "executionTime", client.getExecutionTime());
        put(api, "success", success);
    }

    public void save() {
        JSONObject event = new JSONObject();
        put(event, "header", header);
        put(event, "body", body);
        put(event, "api", api);
        // Milliseconds since the epoch at save time, not at submit time.
        put(event, "time", System.currentTimeMillis());
        synchronized (KinesisEventLog.class) {
            pending.put(event);
        }
    }

    public void submit() {
        JSONArray events;
        // The queue is swapped under the lock and sent outside it, so events saved while the
        // request goes out land in the new array; an empty queue sends nothing.
        synchronized (KinesisEventLog.class) {
            if (pending.length() == 0) {
                return;
            }
            events = pending;
            pending = new JSONArray();
        }
        new ServerLogRequest(events).fire();
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            // A null value is stored as JSONObject.NULL, because org.json's put with null would
            // remove the key instead of sending it as null.
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // A rejected value, such as a NaN number, is only logged and its key left out, so one
            // bad field does not stop the event.
            e.printStackTrace();
        }
    }
}

/*
 * Builds the listNewMessagesByTime query's variables from a conversation-member id and a creation
 * time, and turns the JSON answer into typed objects. A caller sets both values on Builder and
 * calls build. The query hands variables() to whatever sends it, and the reply's data object comes
 * back through wrapData. wrapData parses it once into Data, then into ListNewMessagesByTime and
 * its Items. Each Item keeps its JSON object and reads a field on every call, rather than copying
 * the values out.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** listNewMessagesByTime(convUserId, createdTime): a member's messages of one conversation created after that time. */
public final class ListNewMessagesByTimeQuery implements Query<ListNewMessagesByTimeQuery.Data> {
    private final String convUserId;
    private final String createdTime;

    /**
     * Private, so instances come only from Builder.build; neither value is checked, so either may
     * be null.
     */
    private ListNewMessagesByTimeQuery(String convUserId, String createdTime) {
        this.convUserId = convUserId;
        this.createdTime = createdTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return "ListNewMessagesByTime";
    }

    @Override
    public JSONObject variables() {
        // JSONObject.put with a null value stores no key, so an unset convUserId or createdTime is
        // simply absent from the variables; the checked JSONException is rethrown unchecked so
        // callers need not catch it.
        try {
            return new JSONObject().put("convUserId", convUserId).put("createdTime", createdTime);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Data wrapData(JSONObject data) throws JSONException {
        return new Data(data);
    }

    public static final class Builder {
        private String convUserId;
        private String createdTime;

        public Builder convUserId(String convUserId) {
            this.convUserId = convUserId;
            return this;
        }

        public Builder createdTime(String createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public ListNewMessagesByTimeQuery build() {
            return new ListNewMessagesByTimeQuery(convUserId, createdTime);
        }
    }

    public static class Data implements Operation.Data {
        private final ListNewMessagesByTime listNewMessagesByTime;

        Data(JSONObject data) throws JSONException {
            // optJSONObject gives null when the field is absent or is not an object, so Data then
            // holds null instead of throwing.
            JSONObject list = data.optJSONObject("listNewMessagesByTime");
            listNewMessagesByTime = list == null ? null : new ListNewMessagesByTime(list);
        }

        public ListNewMessagesByTime listNewMessagesByTime() {
            return listNewMessagesByTime;
        }
    }

    public static class ListNewMessagesByTime {
        private final List<Item> items = new ArrayList<>();

        ListNewMessagesByTime(JSONObject list) throws JSONException {
            // A missing items array leaves the list empty; an element that is not an object makes
            // getJSONObject throw JSONException, which ends the whole parse.
            JSONArray array = list.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new Item(array.getJSONObject(i)));
            }
        }

        /**
         * Returns the backing list itself, so a caller's changes show in later calls.
         */
        public List<Item> items() {
            return items;
        }
    }

    /** One message; its parts are JSON text. */
    public static class Item {
        private final JSONObject item;

        Item(JSONObject item) {
            this.item = item;
        }

        /**
         * An absent key gives null rather than an empty string; a non-string value such as a
         * number comes back as its text form.
         */
        private String text(String key) {
            return item.optString(key, null);
        }

        public String id() {
            return text("id");
        }

        public String conversationId() {
            return text("conversationId");
        }

        public String from() {
            return text("from");
        }

        public String to() {
            return text("to");
        }

        public String createdTime() {
            return text("createdTime");
        }

        public String receivedTime() {
            return text("receivedTime");
        }

        public String readTime() {
            return text("readTime");
        }

        public String messageParts() {
            return text("messageParts");
        }

        public String campaignId() {
            return text("campaignId");
        }

        public String extCampaignId() {
            return text("extCampaignId");
        }

        public String extMessageId() {
            return text("extMessageId");
        }

        /** IN_APP_BANNER or IN_APP_CUSTOM for a message that the app shows over its screen as it arrives, else null. */
        public String inAppType() {
            return text("inAppType");
        }
    }
}

/*
 * An Apollo query for a member's conversations: the builder sets the user id, variables sends it
 * as JSON, and wrapData parses the reply into Data, then a list of Items, each with an optional
 * Conversation. Parsing tolerates missing parts: an absent list yields null, absent items an empty
 * list, and absent fields null or defaults.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** getUserConversations(userId): the conversations that a member takes part in. */
public final class GetUserConversationsQuery implements Query<GetUserConversationsQuery.Data> {
    /**
     * Null when the builder's userId was never called.
     */
    private final String userId;

    private GetUserConversationsQuery(String userId) {
        this.userId = userId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return "GetUserConversations";
    }

    @Override
    public JSONObject variables() {
        try {
            // With a null userId org.json's put drops the key, giving empty variables; the checked
            // exception cannot arise with a fixed name and a String value, so it is rethrown
            // unchecked.
            return new JSONObject().put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Data wrapData(JSONObject data) throws JSONException {
        return new Data(data);
    }

    /**
     * Collects the user id; build also works with none set.
     */
    public static final class Builder {
        private String userId;

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public GetUserConversationsQuery build() {
            return new GetUserConversationsQuery(userId);
        }
    }

    public static class Data implements Operation.Data {
        private final GetUserConversations getUserConversations;

        Data(JSONObject data) throws JSONException {
            // Null when the key is missing or is not an object, so callers must check
            // getUserConversations() for null.
            JSONObject list = data.optJSONObject("getUserConversations");
            getUserConversations = list == null ? null : new GetUserConversations(list);
        }

        public GetUserConversations getUserConversations() {
            return getUserConversations;
        }
    }

    public static class GetUserConversations {
        private final List<Item> items = new ArrayList<>();

        GetUserConversations(JSONObject list) throws JSONException {
            JSONArray array = list.optJSONArray("items");
            // A missing items array gives an empty list; an element that is not an object throws a
            // JSONException out of wrapData.
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new Item(array.getJSONObject(i)));
            }
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<Item> items() {
            return items;
        }
    }

    /** A member's place in one conversation. */
    public static class Item {
        private final String conversationId;
        private final String userId;
        private final int unreadCount;
        private final boolean notificationStatus;
        private final Conversation conversation;

        Item(JSONObject item) {
            // The null fallback keeps an absent id null instead of an empty string.
            conversationId = item.optString("conversationId", null);
            userId = item.optString("userId", null);
            unreadCount = item.optInt("unreadCount");
            // A missing notificationStatus means on; a missing unreadCount is 0.
            notificationStatus = item.optBoolean("notificationStatus", true);
            JSONObject conv = item.optJSONObject("conversation");
            conversation = conv == null ? null : new Conversation(conv);
        }

        public String conversationId() {
            return conversationId;
        }

        public String userId() {
            return userId;
        }

        public int unreadCount() {
            return unreadCount;
        }

        public boolean notificationStatus() {
            return notificationStatus;
        }

        public Conversation conversation() {
            return conversation;
        }
    }

    public static class Conversation {
        private final String name;
        private final String displayPictureUrl;
        private final boolean deleted;

        Conversation(JSONObject conversation) {
            name = conversation.optString("name", null);
            displayPictureUrl = conversation.optString("displayPictureUrl", null);
            // A missing deleted flag means false.
            deleted = conversation.optBoolean("deleted");
        }

        public String name() {
            return name;
        }

        public String displayPictureUrl() {
            return displayPictureUrl;
        }

        public boolean deleted() {
            return deleted;
        }
    }
}

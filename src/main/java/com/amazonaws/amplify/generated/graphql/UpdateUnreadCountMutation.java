/*
 * Carries a conversation id, a user id and an unread count to the updateUnreadCount mutation and
 * ignores what comes back. Builder collects the three values, build fixes them in the mutation,
 * and variables() turns them into a fresh JSONObject on each call.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;

import org.json.JSONException;
import org.json.JSONObject;

/** updateUnreadCount(conversationId, userId, unreadCount): sets a member's unread count in a conversation. */
public final class UpdateUnreadCountMutation implements Mutation<UpdateUnreadCountMutation.Data> {
    private final String conversationId;
    private final String userId;
    /**
     * Primitive, so it cannot be absent: a count never set on the builder is sent as 0.
     */
    private final int unreadCount;

    private UpdateUnreadCountMutation(String conversationId, String userId, int unreadCount) {
        this.conversationId = conversationId;
        this.userId = userId;
        this.unreadCount = unreadCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return "UpdateUnreadCount";
    }

    @Override
    public JSONObject variables() {
        try {
            // A null id leaves its key out, as put with null stores nothing; unreadCount is always
            // present.
            return new JSONObject().put("conversationId", conversationId).put("userId", userId)
                    .put("unreadCount", unreadCount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Data wrapData(JSONObject data) {
        // The reply is not read; Data has no fields, so callers learn only that the call finished.
        return new Data();
    }

    public static final class Builder {
        private String conversationId;
        private String userId;
        private int unreadCount;

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder unreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
            return this;
        }

        public UpdateUnreadCountMutation build() {
            return new UpdateUnreadCountMutation(conversationId, userId, unreadCount);
        }
    }

    public static class Data implements Operation.Data {
    }
}

/*
 * Builds the updateReceivedAndReadTimeInMessage mutation from values set one by one on Builder,
 * which writes each into a JSONObject as it arrives, and reads the reply down to the updated
 * message's id. build passes that same JSONObject to the mutation, and variables() returns it
 * directly, so the object the builder filled is the very one sent.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;

import org.json.JSONException;
import org.json.JSONObject;

/** updateReceivedAndReadTimeInMessage: records when a member received and read a message. */
public final class UpdateReceivedAndReadTimeInMessageMutation implements Mutation<UpdateReceivedAndReadTimeInMessageMutation.Data> {
    private final JSONObject variables;

    /**
     * Keeps the caller's object as it is, not a copy.
     */
    private UpdateReceivedAndReadTimeInMessageMutation(JSONObject variables) {
        this.variables = variables;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return "UpdateReceivedAndReadTimeInMessage";
    }

    @Override
    public JSONObject variables() {
        return variables;
    }

    @Override
    public Data wrapData(JSONObject data) {
        return new Data(data);
    }

    /** receivedTime is optional: a null one is left out. */
    public static final class Builder {
        /**
         * Shared with every mutation this builder builds: setting a value after build changes the
         * variables of a mutation already built.
         */
        private final JSONObject variables = new JSONObject();

        /**
         * Every setter goes through here; because put with null removes the key, null also clears
         * a value set earlier, e.g. receivedTime("t") then receivedTime(null) sends no
         * receivedTime at all.
         */
        private Builder put(String key, String value) {
            try {
                variables.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Builder conversationIdUserId(String conversationIdUserId) {
            return put("conversationIdUserId", conversationIdUserId);
        }

        public Builder msgCreatedTime(String msgCreatedTime) {
            return put("msgCreatedTime", msgCreatedTime);
        }

        public Builder id(String id) {
            return put("id", id);
        }

        public Builder from(String from) {
            return put("from", from);
        }

        public Builder to(String to) {
            return put("to", to);
        }

        public Builder receivedTime(String receivedTime) {
            return put("receivedTime", receivedTime);
        }

        public Builder readTime(String readTime) {
            return put("readTime", readTime);
        }

        public UpdateReceivedAndReadTimeInMessageMutation build() {
            return new UpdateReceivedAndReadTimeInMessageMutation(variables);
        }
    }

    public static class Data implements Operation.Data {
        private final UpdateReceivedAndReadTimeInMessage updateReceivedAndReadTimeInMessage;

        Data(JSONObject data) {
            // A missing or non-object field leaves the result null rather than failing.
            JSONObject message = data.optJSONObject("updateReceivedAndReadTimeInMessage");
            updateReceivedAndReadTimeInMessage = message == null ? null : new UpdateReceivedAndReadTimeInMessage(message);
        }

        public UpdateReceivedAndReadTimeInMessage updateReceivedAndReadTimeInMessage() {
            return updateReceivedAndReadTimeInMessage;
        }
    }

    public static class UpdateReceivedAndReadTimeInMessage {
        private final String id;

        UpdateReceivedAndReadTimeInMessage(JSONObject message) {
            // Null when the reply carries no id.
            id = message.optString("id", null);
        }

        public String id() {
            return id;
        }
    }
}

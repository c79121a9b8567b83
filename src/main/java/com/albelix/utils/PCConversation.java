/*
 * A Realm row, also parcelable through Parceler, for one member's place in a conversation, built
 * from a GetUserConversations item. Its key joins the conversation and user ids, so each member
 * keeps a separate row per conversation with its own unread count and notification setting, the
 * two fields that have setters.
 */
package com.albelix.utils;

import com.amazonaws.amplify.generated.graphql.GetUserConversationsQuery;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.parceler.Parcel;

/** A member's place in one conversation, stored on the device for each member. */
@Parcel
public class PCConversation extends RealmObject {
    /** "conversationId_userId" */
    @PrimaryKey
    String id;
    String conversationId;
    String userId;
    String name;
    String displayPictureUrl;
    boolean notificationStatus;
    int unreadCount;

    /**
     * The no-argument constructor that Realm and Parceler need.
     */
    public PCConversation() {
    }

    public PCConversation(GetUserConversationsQuery.Item item) {
        conversationId = item.conversationId();
        userId = item.userId();
        // For conversation "c1" and user "u7" the key is "c1_u7"; a missing id becomes the text
        // "null" within it.
        id = conversationId + "_" + userId;
        notificationStatus = item.notificationStatus();
        unreadCount = item.unreadCount();
        // Name and picture stay null when the item has no conversation object.
        if (item.conversation() != null) {
            name = item.conversation().name();
            displayPictureUrl = item.conversation().displayPictureUrl();
        }
    }

    public String realmGet$conversationId() {
        return conversationId;
    }

    public String realmGet$userId() {
        return userId;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$displayPictureUrl() {
        return displayPictureUrl;
    }

    public boolean realmGet$notificationStatus() {
        return notificationStatus;
    }

    public void realmSet$notificationStatus(boolean notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public int realmGet$unreadCount() {
        return unreadCount;
    }

    public void realmSet$unreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}

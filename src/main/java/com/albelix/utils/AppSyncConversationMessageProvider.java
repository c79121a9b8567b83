/*
 * Runs two chained GraphQL queries through the shared client, both network only. updateUnreadCount
 * loads the current member's conversations, skips deleted ones, sums their unread counts, stores
 * them in Realm and publishes the total. For each conversation that has unread messages and a
 * stored last-message time, it calls fetchNewMessages. That query passes the stored time as
 * createdTime, stores the messages it gets, moves the stored time to the newest, then emits each
 * message and starts InAppMessageActivity for those with an in-app type.
 */
package com.albelix.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.amplify.generated.graphql.GetUserConversationsQuery;
import com.amazonaws.amplify.generated.graphql.ListNewMessagesByTimeQuery;
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.albelix.config.Config;
import com.albelix.inappMessage.InAppMessageActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.personalComm.PCMessage;

import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The member's conversations as the server last told them: the total unread count, and each new
 * message of a conversation already loaded on this device, which it stores and hands to
 * {@link #userMessage}, and shows over the screen when the message is marked for in-app display.
 */
public class AppSyncConversationMessageProvider {
    /**
     * Name of the private shared-preferences file holding one last-message time per
     * conversation-and-member key.
     */
    private static final String PREFERENCES = "PCLastMessageTime";
    private static AppSyncConversationMessageProvider instance;

    /**
     * Both subjects emit on the thread that runs the query callback, and a subscriber that joins
     * late misses earlier values.
     */
    public final PublishSubject<PCMessage> userMessage = PublishSubject.create();
    public final PublishSubject<Integer> totalUnreadCount = PublishSubject.create();
    /**
     * Keeps the last published total for readers that arrive after it was emitted, since the
     * subject does not replay it.
     */
    public int lastUpdatedTotalUnreadCount;

    public static synchronized AppSyncConversationMessageProvider getInstance() {
        if (instance == null) {
            instance = new AppSyncConversationMessageProvider();
        }
        return instance;
    }

    /** Asks the server for the member's conversations, stores them and fetches their new messages. */
    public void updateUnreadCount() {
        AppUser user = Config.getInstance().getCurrentUser();
        final String userId = user != null ? user.getMemberId() : null;
        // With no signed-in member, or no member id, nothing is asked.
        if (userId == null) {
            return;
        }
        AppSyncClientFactory.getInstance(App.instance())
                .query(GetUserConversationsQuery.builder().userId(userId).build())
                .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                .enqueue(new GraphQLCall.Callback<GetUserConversationsQuery.Data>() {
                    @Override
                    public void onResponse(Response<GetUserConversationsQuery.Data> response) {
                        // A reply with errors or without a list changes nothing: the counts and
                        // stored conversations stay as they were.
                        if (response.hasErrors() || response.data() == null || response.data().getUserConversations() == null) {
                            return;
                        }
                        List<PCConversation> conversations = new ArrayList<>();
                        int total = 0;
                        for (GetUserConversationsQuery.Item item : response.data().getUserConversations().items()) {
                            // Deleted conversations count toward neither the store nor the total.
                            if (item.conversation() == null || item.conversation().deleted()) {
                                continue;
                            }
                            PCConversation conversation = new PCConversation(item);
                            conversations.add(conversation);
                            total += conversation.realmGet$unreadCount();
                            // A conversation with no stored time is counted but gets no fetch, so
                            // its new messages are not emitted here.
                            if (conversation.realmGet$unreadCount() > 0
                                    && getLastMessageTime(conversation.realmGet$conversationId(), userId) != null) {
                                // This only queues the query; its reply arrives later through its
                                // own callback.
                                fetchNewMessages(conversation.realmGet$conversationId(), userId);
                            }
                        }
                        // copyToRealmOrUpdate replaces a stored conversation with the same primary
                        // key, so counts refresh rather than duplicate.
                        Realm.getDefaultInstance().executeTransaction(realm -> {
                            for (PCConversation conversation : conversations) {
                                realm.copyToRealmOrUpdate(conversation);
                            }
                        });
                        // Set before emitting, so a subscriber that reads the field sees the same
                        // total.
                        lastUpdatedTotalUnreadCount = total;
                        totalUnreadCount.onNext(total);
                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        Log.e("updateUnreadCount", "conversations not loaded " + e);
                    }
                });
    }

    /** Stores the messages of the conversation newer than the last one loaded, and emits each. */
    private void fetchNewMessages(final String conversationId, final String userId) {
        ListNewMessagesByTimeQuery query = ListNewMessagesByTimeQuery.builder()
                .convUserId(conversationId + "_" + userId)
                .createdTime(getLastMessageTime(conversationId, userId)).build();
        AppSyncClientFactory.getInstance(App.instance()).query(query)
                .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                .enqueue(new GraphQLCall.Callback<ListNewMessagesByTimeQuery.Data>() {
                    @Override
                    public void onResponse(Response<ListNewMessagesByTimeQuery.Data> response) {
                        if (response.data() == null || response.data().listNewMessagesByTime() == null) {
                            return;
                        }
                        List<PCMessage> messages = new ArrayList<>();
                        List<Intent> inAppMessages = new ArrayList<>();
                        Date latest = null;
                        for (ListNewMessagesByTimeQuery.Item item : response.data().listNewMessagesByTime().items()) {
                            // A NullPointerException while building a message drops that item
                            // alone, and the rest go on.
                            try {
                                PCMessage message = new PCMessage(item);
                                messages.add(message);
                                if (item.inAppType() != null) {
                                    inAppMessages.add(new Intent(App.instance(), InAppMessageActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("PCMessage_PARCEL_KEY", Parcels.wrap(PCMessage.class, message))
                                            .putExtra(InAppMessageActivity.IN_APP_MESSAGE_TYPE_PARCEL_KEY, item.inAppType()));
                                }
                                // Keeps the newest created time in the batch, whatever order the
                                // items arrive in.
                                if (latest == null || latest.before(message.realmGet$createdTime())) {
                                    latest = message.realmGet$createdTime();
                                }
                            } catch (NullPointerException e) {
                                // not a message
                            }
                        }
                        // Stored before the time moves on and before anything is emitted, so
                        // subscribers can find each message in Realm.
                        Realm.getDefaultInstance().executeTransaction(realm -> {
                            for (PCMessage message : messages) {
                                realm.copyToRealmOrUpdate(message);
                            }
                        });
                        // An empty batch keeps the old time, so the next fetch asks from the same
                        // point.
                        if (latest != null) {
                            // The next fetch passes this string as createdTime.
                            setLastMessageTime(conversationId, userId, DateUtils.getISO8601StringFromDateWithMilliSecEn(latest));
                        }
                        for (PCMessage message : messages) {
                            userMessage.onNext(message);
                        }
                        // These screens start only after every message is stored and emitted.
                        for (Intent inAppMessage : inAppMessages) {
                            App.instance().startActivity(inAppMessage);
                        }
                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        Log.e("fetchNewMessages", "messages not loaded " + e);
                    }
                });
    }

    /** The created time of the newest message loaded for the member in the conversation, or null. */
    public String getLastMessageTime(String conversationId, String userId) {
        // Null when this conversation has never been fetched for this member, and that null is
        // what stops updateUnreadCount from calling fetchNewMessages.
        return App.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(conversationId + "_" + userId, null);
    }

    /**
     * apply writes to disk in the background, but getLastMessageTime sees the new value at once.
     */
    public void setLastMessageTime(String conversationId, String userId, String time) {
        App.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(conversationId + "_" + userId, time).apply();
    }
}

/*
 * Lists the signed-in member's conversations, fetched by the member's id with an AppSync GraphQL
 * query each time the screen starts. Results arrive off the main thread, so each callback moves to
 * the UI thread before it touches the conversations list. There it saves the conversations to
 * Realm and refreshes the adapter, which reads that same list. Errors and an empty list appear in
 * a flash message, with a retry button only on errors. Tapping a row passes the conversation,
 * parcelled, to MessageListActivity.
 */
package com.albelix.personalComm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.amplify.generated.graphql.GetUserConversationsQuery;
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.AppSyncClientFactory;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.PCConversation;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/** The member's conversations with the club; a tap opens the conversation's messages. */
public class ConversationsListActivity extends BaseActivity {
    /**
     * The query's response fills this list, only on the UI thread. The adapter reads it for each
     * row, so every change must be followed by notifyDataSetChanged.
     */
    private final List<PCConversation> conversations = new ArrayList<>();
    private RecyclerView recyclerView;
    private FlashMessage flashMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_conversations_list_activity);
        ActionBarUtils.setActionBar(this, true);
        flashMessage = findViewById(R.id.flash_message);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty list, and rows appear once the query returns.
        recyclerView.setAdapter(new ConversationAdapter());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading on every start, not just on create, refreshes names and unread counts when the
        // member comes back from a conversation.
        loadConversations();
    }

    private void loadConversations() {
        AppUser user = Config.getInstance().getCurrentUser();
        // Without a signed-in user or a member id there is nothing to query, so the no-data
        // message is shown with no retry button.
        if (user == null || user.getMemberId() == null) {
            showMessage(getString(R.string.conversations_list_no_data), false);
            return;
        }
        showProgressWheel();
        AppSyncClientFactory.getInstance(this)
                .query(GetUserConversationsQuery.builder().userId(user.getMemberId()).build())
                .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                .enqueue(new GraphQLCall.Callback<GetUserConversationsQuery.Data>() {
                    @Override
                    public void onResponse(final Response<GetUserConversationsQuery.Data> response) {
                        runOnUiThread(() -> {
                            hideProgressWheel(true);
                            // Errors in the response, or a response with no data, count as a
                            // failure that can be retried.
                            if (response.hasErrors() || response.data() == null || response.data().getUserConversations() == null) {
                                showMessage(getString(R.string.message_list_unknown_error_message), true);
                                return;
                            }
                            // Clearing first keeps a reload from adding the same conversations
                            // twice.
                            conversations.clear();
                            for (GetUserConversationsQuery.Item item : response.data().getUserConversations().items()) {
                                // Items with no conversation, or with one marked deleted, are left
                                // out.
                                if (item.conversation() != null && !item.conversation().deleted()) {
                                    conversations.add(new PCConversation(item));
                                }
                            }
                            // kept on the device, where the thread marks a conversation read
                            Realm.getDefaultInstance().executeTransaction(realm -> {
                                for (PCConversation conversation : conversations) {
                                    // copyToRealmOrUpdate overwrites a stored object with the same
                                    // primary key, so a reload updates rows instead of adding new
                                    // ones.
                                    realm.copyToRealmOrUpdate(conversation);
                                }
                            });
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // An empty result is not an error, so its message offers no retry.
                            if (conversations.isEmpty()) {
                                showMessage(getString(R.string.conversations_list_no_data), false);
                            } else {
                                flashMessage.hide(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        runOnUiThread(() -> {
                            hideProgressWheel(true);
                            // A failed call, such as one made without a network, shows the
                            // no-internet message with a retry.
                            showMessage(getString(R.string.message_list_no_internet_message), true);
                        });
                    }
                });
    }

    private void showMessage(String text, boolean canRetry) {
        flashMessage.setTitleText("");
        flashMessage.setSubTitleText(text);
        if (canRetry) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            // This replaces any earlier listener. The button hides the message and runs
            // loadConversations again, which shows the progress wheel again.
            flashMessage.setOnButtonClickListener(message -> {
                message.hide(true);
                loadConversations();
            });
        } else {
            flashMessage.hideButton();
        }
        flashMessage.present();
    }

    private void open(PCConversation conversation) {
        Intent intent = new Intent(this, MessageListActivity.class);
        // This is the same key that ConversationInfoActivity unwraps from its intent.
        intent.putExtra("PCConversation_PARCEL_KEY", Parcels.wrap(PCConversation.class, conversation));
        startActivity(intent);
    }

    private class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass. Each row's views are
            // looked up by id when it is bound.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mf_conversation_list_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PCConversation conversation = conversations.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.conversation_item_name)).setText(conversation.realmGet$name());
            TextView unread = row.findViewById(R.id.conversation_item_unread);
            unread.setText(String.valueOf(conversation.realmGet$unreadCount()));
            // The unread badge is hidden when the count is 0.
            unread.setVisibility(conversation.realmGet$unreadCount() > 0 ? View.VISIBLE : View.GONE);
            String picture = conversation.realmGet$displayPictureUrl();
            // Glide loads the picture only when there is a URL. It is cropped to a circle, with a
            // circle drawable shown while it loads.
            if (picture != null && !picture.isEmpty()) {
                Glide.with(ConversationsListActivity.this).load(Uri.parse(picture)).placeholder(R.drawable.circle)
                        .apply(RequestOptions.circleCropTransform()).into((ImageView) row.findViewById(R.id.conversation_item_photo));
            }
            // The listener captures this position's conversation, so a recycled row opens the
            // conversation it was last bound to.
            row.setOnClickListener(v -> open(conversation));
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }
    }
}

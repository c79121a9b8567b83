/*
 * Shows one conversation's messages and keeps them in step with the AppSync backend, a local Realm
 * store and a live message stream. onStart subscribes to the stream, asks for the user's
 * conversations and starts loading through fetchFromLocalDb. fetchFromLocalDb either fetches new
 * messages from the server or reads the stored ones into the list the adapter renders. Each server
 * batch is written to Realm and advances a last message time kept per conversation and user, and
 * then fetchFromLocalDb runs again. So fetching repeats until a batch has no usable items, and
 * then the stored messages are shown. Viewing messages sends read and received time mutations,
 * resets the unread count and saves analytics events, and taps on message parts open images,
 * links, the dialer, email or web views.
 */
package com.albelix.personalComm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.amplify.generated.graphql.GetUserConversationsQuery;
import com.amazonaws.amplify.generated.graphql.ListNewMessagesByTimeQuery;
import com.amazonaws.amplify.generated.graphql.UpdateReceivedAndReadTimeInMessageMutation;
import com.amazonaws.amplify.generated.graphql.UpdateUnreadCountMutation;
import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient;
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;
import com.apollographql.apollo.fetcher.ResponseFetcher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.AppSyncClientFactory;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.PCConversation;
import com.albelix.utils.ServerLogRequest;
import com.albelix.utils.SourceInfo;
import com.albelix.utils.Utils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Screen for a single conversation that receives taps on message parts through
 * clickOnMessageAction. Most of its state is in fields that the network callbacks, the Realm
 * listener and the stream subscriber all read and write on the UI thread.
 */
public class MessageListActivity extends  BaseActivity implements  MessageListClickListener{

    /**
     * Created on first use by each method that needs it, so any of them can be the first to call
     * the backend.
     */
    private AWSAppSyncClient mAWSAppSyncClient;
    /**
     * Request code used when the conversation settings screen is opened from openSettings.
     */
    public static final int  CONVERSATION_SETTINGS_CHANGE_REQUEST_FLAG = 150 ;
    /**
     * Conversation passed in the intent. It is null when only an id was given, and then
     * conversationsCallback fills it in from the server. Most methods fall back to conversationId
     * while it is null.
     */
    PCConversation userConversation;
    RecyclerView recyclerView;
    MessageListAdapter adapter;
    /**
     * Messages shown on screen. The stream subscriber appends to it, and the local read clears it,
     * refills it and passes it to the adapter again.
     */
    ArrayList <PCMessage> list = new ArrayList<>();
    private FlashMessage flashMessage;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private SourceInfo sourceInfo;
    /**
     * Conversation id from the intent, used whenever userConversation is null.
     */
    private String conversationId = null;
    private String userId;
    /**
     * Ids of messages whose viewed event has already been logged while this activity lives. It
     * keeps sendMessageReadEvent from logging a message twice.
     */
    private ArrayList<String> newViewedMessages = new ArrayList<>();
    /**
     * Steers fetchFromLocalDb. True means the last server batch had items, so fetch again. False
     * means the batch was empty, so read from Realm. It starts true, so the first pass with a
     * stored time goes to the server.
     */
    private Boolean hasRows = true;
    /**
     * Makes only the first local read jump to the newest message, so later reads keep the scroll
     * position.
     */
    private Boolean isFirstLoad = true;
    /**
     * Kept so onActivityResult can show or hide the item after settings return. It is null until
     * the menu is created.
     */
    MenuItem conversation_mute_button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLogEventType( ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_message_list_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        // Either extra may be missing. A null conversation makes later code fall back to the id
        // extra read next.
        userConversation  = Parcels.unwrap(getIntent().getParcelableExtra("PCConversation_PARCEL_KEY"));
        sourceInfo = Parcels.unwrap(getIntent().getParcelableExtra("SourceInfo_PARCEL_KEY"));
        // Id for the path where only an id arrives. It drives fetching and the match in
        // conversationsCallback until the full conversation is known.
        conversationId = getIntent().getStringExtra("detail_view_article_id");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(Color.WHITE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageListAdapter(this);
        recyclerView.setAdapter(adapter);
        // The adapter starts with the empty list, and fetches and the stream fill it later.
        adapter.setData(list);

        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);

        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Fills the toolbar only if a conversation came with the intent. Otherwise
        // conversationsCallback calls this again once it finds one.
        updateNavigationBar();

        // Without a current user, userId stays null, and the fetches and the unread count update
        // return early.
        AppUser currentUser = Config.getInstance().getCurrentUser();
        if(currentUser != null ){
            userId =currentUser.getMemberId();
        }

    }

    /**
     * Puts the conversation's picture and name in the toolbar, and does nothing until
     * userConversation is known.
     */
    private void updateNavigationBar(){

        if(userConversation == null){ return; }
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        final ImageView contactPic = (ImageView) myToolbar.findViewById(R.id.conversation_contact_photo);
        TextView contactName = (TextView) myToolbar.findViewById(R.id.conversation_title);

        try{
            // A missing picture URL ends in the empty catch below, so the toolbar image is left as
            // it is.
            Uri imageUri = Uri.parse(userConversation.realmGet$displayPictureUrl());

            // Glide is not started for a finishing or destroyed activity. This method also runs
            // from a network callback that can arrive after the screen has closed.
            if( !this.isFinishing() && !this.isDestroyed()){
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri)
                        .placeholder(R.drawable.circle)
                        .apply(RequestOptions.circleCropTransform())
                        .into(new CustomTarget<Bitmap>() {
                            // Receives the circle-cropped bitmap and sets it on the toolbar's
                            // photo view.
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if(contactPic!=null) {
                                    contactPic.setImageBitmap(resource);
                                }
                            }
                            // Left empty, so the image view keeps whatever bitmap it last got.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }


        }catch (NullPointerException e){

        }
        try{
            contactName.setText(userConversation.realmGet$name());
        }catch (NullPointerException e){
            contactName.setText("");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversation_detail, menu);

        // The mute item is shown only for a known conversation whose notificationStatus is false.
        // Tapping it opens the same settings screen as the settings item.
        conversation_mute_button = menu.findItem(R.id.conversation_mute_button);
        conversation_mute_button.setVisible(userConversation != null && !userConversation.realmGet$notificationStatus());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the screen, and the settings and mute items both open the conversation
        // settings.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.conversation_settings_button:
            case R.id.conversation_mute_button:
                openSettings();
                break;

        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    /**
     * Does nothing until the conversation is known. The new notification status comes back in
     * onActivityResult.
     */
    public void openSettings(){
        if(userConversation != null){
            Intent intent = new Intent(this,ConversationInfoActivity.class);
            intent.putExtra("PCConversation_PARCEL_KEY",Parcels.wrap(PCConversation.class,userConversation));
            startActivityForResult(intent,CONVERSATION_SETTINGS_CHANGE_REQUEST_FLAG);
        }
    }

    /**
     * Loads all conversations of the current user, so that a screen opened with only an id can
     * find its PCConversation. The results go to conversationsCallback.
     */
    public void fetchConversationDetails(@Nonnull ResponseFetcher responseFetcher){
        if (mAWSAppSyncClient == null) {
            mAWSAppSyncClient = AppSyncClientFactory.getInstance(this);
        }
        if(userId != null){
            GetUserConversationsQuery query = GetUserConversationsQuery.builder().userId(userId).build();
            mAWSAppSyncClient.query(query)
                    .responseFetcher(responseFetcher)
                    .enqueue(conversationsCallback);
        }
    }
    //Quering for Conversation Details
    private GraphQLCall.Callback<GetUserConversationsQuery.Data> conversationsCallback = new GraphQLCall.Callback<GetUserConversationsQuery.Data>() {
        @Override
        public void onResponse(@Nonnull final Response<GetUserConversationsQuery.Data> response) {

            MessageListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the id-only path needs this result. A conversation already known from
                    // the intent or from an earlier answer is kept.
                    if(userConversation != null){
                        return;
                    }

                    // Only an error-free response is used. Otherwise the screen keeps working from
                    // the id fallback.
                    if(response.errors().size() < 1 ) {
                        for (GetUserConversationsQuery.Item conv :
                                response.data().getUserConversations().items()) {
                            PCConversation currentConversation = new PCConversation(conv);
                            // Matches on the intent id and skips deleted conversations. A match
                            // subscribes to the live stream, which onStart could not do while the
                            // conversation was unknown.
                            if(currentConversation.realmGet$conversationId().equals(conversationId) && !conv.conversation().deleted()){
                                userConversation = currentConversation;
                                newMessageListener();
                            }
                        }

                        // Refreshes the toolbar even when nothing matched, in which case
                        // updateNavigationBar returns early.
                        updateNavigationBar();
                        updateActionBar();
                    }
                }
            });
        }

        @Override
        public void onNetworkError(@Nonnull ApolloNetworkException e) {
            super.onNetworkError(e);
        }

        // Failures are ignored, and the screen keeps using conversationId.
        @Override
        public void onFailure(@Nonnull ApolloException e) {

        }
    };


    /**
     * Runs each time the screen becomes visible. It drops conversation notifications, subscribes
     * again to the stream that onStop cleared, and reloads both the conversation details and the
     * messages.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Config.getInstance().clearAllConversationNotification();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also cancels one specific notification by its fixed id.
        notificationManager.cancel(237);
        newMessageListener();
        // Cache and network can each answer, and conversationsCallback ignores any answer once
        // userConversation is set.
        fetchConversationDetails(AppSyncResponseFetchers.CACHE_AND_NETWORK);
        fetchFromLocalDb();
    }

    //Listener for new Messages
    private void newMessageListener(){

        // Nothing is subscribed without a known conversation. conversationsCallback calls this
        // again once it finds one.
        final String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : null;
        if(conversationId == null){ return; }

        // The provider is reached through getInstance. This subscription is added to
        // compositeDisposable so that onStop can end it.
        Disposable disposable = AppSyncConversationMessageProvider.getInstance().userMessage
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Stream errors are only logged here.
                        Log.e("RX","Throwable "+throwable.getMessage());
                    }
                })
                .subscribe(new Consumer<PCMessage>() {
                    @Override
                    public void accept(final PCMessage userMessage) throws Exception {
                        // List and view changes are posted to the UI thread, since stream items
                        // are handled on whatever thread emits them.
                        MessageListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Messages of other conversations are not shown, but the unread
                                // count below is still reset for this one on every emitted
                                // message.
                                if((conversationId != null) && (userMessage.realmGet$conversationId().equals(conversationId)) ){
                                    flashMessage.hide(false);
                                    list.add(userMessage);
                                    // Appends at the end and scrolls there. For example, with 12
                                    // messages shown, the new one lands at index 12.
                                    adapter.notifyItemInserted(list.size()-1);
                                    recyclerView.scrollToPosition(list.size()-1);
                                    // The viewed event is submitted at once, unlike the batched
                                    // events of a full load.
                                    sendMessageReadEvent(userMessage, true);
                                    updateMessageReceivedTime(userMessage);
                                }

                                updateUnreadCount();

                            }
                        });


                    }
                });
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On leaving the screen, the provider is asked to update its unread count. Then the live
        // subscription stops, so nothing is appended while the screen is not visible.
        AppSyncConversationMessageProvider.getInstance().updateUnreadCount();
        compositeDisposable.clear();
    }

    /**
     * Logs a list failure event with the title and text. If messages are already on screen, the
     * title shows as a toast. If the list is empty, a full flash message with a retry button
     * appears instead.
     */
    private void showError(String  flashMessageTitle, String  flashMessageText){
        MFResponseError responseError = new MFResponseError();
        responseError.setTitle(flashMessageTitle);
        responseError.setDescription(flashMessageText);
        sendMessageListEvent(KinesisEventLog.ServerLogEventType.PC_MESSAGE_LIST_FAILURE,responseError);

        if(list.size() > 0) {
            Toast toast = Toast.makeText(App.instance().getApplicationContext(),flashMessageTitle,Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
            toast.show();
        }else{
            flashMessage.setTitleText(flashMessageTitle);
            flashMessage.setSubTitleText(flashMessageText);
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    // Retry hides the message and goes straight to the server, skipping the local
                    // read.
                    MessageListActivity.this.flashMessage.hide(true);
                    fetchData(AppSyncResponseFetchers.NETWORK_ONLY);
                }
            });
            flashMessage.present();
        }
    }


    //Fetch messages from local database.
    private void fetchFromLocalDb(){

        // Default entry, which allows a server fetch after the local decision.
        fetchFromLocalDb(true);
    }
    /**
     * Chooses between the server and Realm. With no stored last message time it fetches from the
     * server. When hasRows is false it reads this conversation's stored messages. When
     * fetchFromBackEnd and hasRows are both true it fetches newer messages from the server
     * instead.
     */
    private void fetchFromLocalDb(Boolean fetchFromBackEnd){

        // Falls back to the intent id, so messages can load before conversationsCallback finds the
        // conversation.
        String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : this.conversationId;
        if( conversationId == null || userId == null){ return;}

        String lastMessageTime = AppSyncConversationMessageProvider.getInstance().getLastMessageTime(conversationId,userId);
        // No stored time means this conversation has not been synced yet, so the first load comes
        // from the server.
        if(lastMessageTime == null){
            fetchData(AppSyncResponseFetchers.NETWORK_ONLY);
            return;
        }
        if(!hasRows){
            showProgressWheelWithText(getString(R.string.fetching_messages));
            // Asynchronous Realm query for messages in this conversation that are addressed to the
            // current user. Results arrive in the change listener.
            final RealmResults<PCMessage> messages = Realm.getDefaultInstance().where(PCMessage.class).equalTo("conversationId",conversationId).equalTo("to",userId).findAllAsync();

            messages.addChangeListener(new RealmChangeListener<RealmResults<PCMessage>>() {
                @Override
                public void onChange(RealmResults<PCMessage> pcMessages) {
                    // Only a loaded result is used.
                    if(messages.isLoaded()){

                        hideProgressWheel(true);
                        // The list is rebuilt from Realm, so messages appended by the stream are
                        // replaced by the stored set.
                        list.clear();
                        for(PCMessage message : pcMessages){
                            list.add(message);
                            // Read events are saved without being submitted, and the single submit
                            // below sends them as one batch. Ids already logged are skipped by
                            // sendMessageReadEvent.
                            if(!message.realmGet$syncReadTime()){
                                sendMessageReadEvent(message, false);
                            }
                            // A message whose received or read time has not been synced gets the
                            // mutation. On a successful answer, updateMessageReceivedTime passes
                            // it to PCMessage.update.
                            if(!message.realmGet$syncReceivedTime() || !message.realmGet$syncReadTime() ){
                                updateMessageReceivedTime(message);
                            }
                        }
                        new KinesisEventLog().submit();
                        adapter.setData(list);
                        updateUnreadCount();
                        if(isFirstLoad){
                            // Only the first load scrolls. For example, with 30 stored messages it
                            // jumps to index 29.
                            recyclerView.scrollToPosition(list.size()-1);
                            isFirstLoad = false;
                        }
                        // The listener is removed after one use, so later changes to these results
                        // do not rebuild the list again.
                        messages.removeAllChangeListeners();

                        // An empty result shows the offline error when there is no connection.
                        // When online, it shows a no-messages notice without a retry button.
                        if(list.size() <= 0){
                            if(!Utils.isOnline(MessageListActivity.this)){
                                showError(getString(R.string.message_list_no_internet_title),getString(R.string.message_list_no_internet_message));
                            }else{
                                flashMessage.setTitleText("");
                                flashMessage.setSubTitleText(getString(R.string.messages_list_no_data));
                                flashMessage.hideButton();
                                flashMessage.present();
                            }
                        }
                    }
                }
            });
        }
        // hasRows is true before any server answer and after a batch with items, so in those cases
        // another server fetch runs instead of the local read.
        if(fetchFromBackEnd && hasRows){
            fetchData(AppSyncResponseFetchers.NETWORK_ONLY);
        }
    }


    //Fetch Messags from Server
    private  GraphQLCall.Callback<ListNewMessagesByTimeQuery.Data> messageCallback = new GraphQLCall.Callback<ListNewMessagesByTimeQuery.Data>() {
        // Handles one batch of new messages. It logs received events, advances the last message
        // time and writes the batch to Realm. Then it calls fetchFromLocalDb, which either fetches
        // the next batch or reads the stored messages.
        @Override
        public void onResponse(@Nonnull final Response<ListNewMessagesByTimeQuery.Data> response) {
            // Resolved before posting to the UI thread, so the batch is keyed by the conversation
            // known when the response arrived.
            final String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : MessageListActivity.this.conversationId;
            MessageListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    hideProgressWheel(true);
                    // A batch is used when it has no errors and has data, or when it has at least
                    // one item despite errors.
                    if((response.errors().size()< 1 && response.data() != null) || (response.data() != null && response.data().listNewMessagesByTime() != null && response.data().listNewMessagesByTime().items()!=null && response.data().listNewMessagesByTime().items().size() > 0 )) {
                        flashMessage.hide(false);
                        // Reset to false, then set back to true by any item that builds into a
                        // PCMessage. A batch with no usable items therefore ends the fetch loop.
                        hasRows = false;
                        Date latestMessageDate = null;
                        for (ListNewMessagesByTimeQuery.Item message:response.data().listNewMessagesByTime().items()) {

                            try{
                                // Items whose PCMessage construction throws NullPointerException
                                // are skipped and do not set hasRows.
                                PCMessage newMessage = new PCMessage(message);
                                hasRows = true;
                                // A message without a received time logs a received event. The
                                // event is saved now and submitted with the batch below.
                                if(message.receivedTime() == null){
                                    messageDidReceived(newMessage,false);
                                }

                                // Keeps the newest creation time. For example, items created at
                                // 10:00, 10:05 and 10:02 leave 10:05.
                                if(latestMessageDate == null || latestMessageDate.before(newMessage.realmGet$createdTime())){
                                    latestMessageDate = newMessage.realmGet$createdTime();
                                }


                            }catch (NullPointerException e){

                            }
                        }
                        // The stored time is the lower bound of the next query in fetchData. With
                        // no usable items it is left alone, or it is seeded with the same fixed
                        // start that fetchData falls back to when none is stored yet.
                        if(latestMessageDate != null){
                            AppSyncConversationMessageProvider.getInstance().setLastMessageTime(conversationId,userId, DateUtils.getISO8601StringFromDateWithMilliSecEn(latestMessageDate));
                        }else if(AppSyncConversationMessageProvider.getInstance().getLastMessageTime(conversationId,userId) == null){
                            AppSyncConversationMessageProvider.getInstance().setLastMessageTime(conversationId,userId,"2019-04-13T07:46:25.721Z");
                        }
                        // Submits the received events saved during the loop.
                        new KinesisEventLog().submit();
                        Realm realm = null;

                        try {
                            realm = Realm.getDefaultInstance();
                            // Writes the batch on this thread. copyToRealmOrUpdate replaces stored
                            // messages that have the same primary key.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    for (ListNewMessagesByTimeQuery.Item message : response.data().listNewMessagesByTime().items()) {
                                        try {
                                        PCMessage newMessage = new PCMessage(message);
                                        realm.copyToRealmOrUpdate(newMessage);
                                        } catch (NullPointerException e) {

                                        }

                                    }

                                }

                            });
                            showProgressWheelWithText(getString(R.string.fetching_messages));
                        } finally {

                            // Runs even if the transaction throws. The progress wheel is hidden,
                            // and once the Realm instance is closed the next load step starts.
                            hideProgressWheel(true);
                            if (realm != null) {
                                realm.close();
                                // Re-enters the fetch loop. If this batch had items, it fetches
                                // again from the new last time. Otherwise it reads Realm.
                                fetchFromLocalDb();

                                // Only a live, empty batch logs list success, which is the final
                                // step of the loop.
                                if(!response.fromCache() && response.data().listNewMessagesByTime().items().size() == 0){
                                    MessageListActivity.this.sendMessageListEvent(KinesisEventLog.ServerLogEventType.PC_MESSAGE_LIST_SUCCESS, null);
                                }


                            }

                        }

                    }else if( list == null || list.size()==0){
                        // A response with errors and no items shows a failure only when nothing is
                        // on screen yet.
                        showError(getString(R.string.message_list_unknown_error_title),getString(R.string.message_list_unknown_error_message));
                    }

                }
            });
        }

        // Any request failure hides the wheel and shows the unknown error. The error appears as a
        // toast if messages are already shown.
        @Override
        public void onFailure(@Nonnull final ApolloException e) {
            MessageListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{

                        hideProgressWheel(true);
                        showError(getString(R.string.message_list_unknown_error_title),getString(R.string.message_list_unknown_error_message));

                    }catch (NullPointerException n){

                    }


                }
            });

        }

        // Network errors show the offline error only when the list is empty. Otherwise the shown
        // messages stay without any notice.
        @Override
        public void onNetworkError(@Nonnull ApolloNetworkException e) {
            super.onNetworkError(e);
            MessageListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{

                        hideProgressWheel(true);
                        if( list == null || list.size()==0){
                            showError(getString(R.string.message_list_no_internet_title),getString(R.string.message_list_no_internet_message));
                        }

                    }catch (NullPointerException n){

                    }


                }
            });

        }
    };

    /**
     * Queries this conversation's messages created after the stored last message time and sends
     * the answer to messageCallback. The query is keyed by conversation and user joined with an
     * underscore, so conversation c1 and user u7 give c1_u7.
     */
    private void fetchData(@Nonnull ResponseFetcher responseFetcher){
        if (mAWSAppSyncClient == null) {
            mAWSAppSyncClient = AppSyncClientFactory.getInstance(this);
        }

        String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : this.conversationId;
        if(conversationId == null || userId == null){return;}

        String conversationUserId = conversationId+"_"+userId;
        Log.d("conversation_userId",conversationUserId);

        if(userId == null || conversationId == null  ){ return;}
        String lastMessageTime = AppSyncConversationMessageProvider.getInstance().getLastMessageTime(conversationId,userId);
        // With no stored time, the query starts from a fixed timestamp.
        if(lastMessageTime == null){
            lastMessageTime = "2019-04-13T07:46:25.721Z";
        }
        ListNewMessagesByTimeQuery query = ListNewMessagesByTimeQuery.builder().convUserId(conversationUserId).createdTime(lastMessageTime).build();
        // The wheel is hidden again in each of messageCallback's response, failure and network
        // error paths.
        showProgressWheelWithText(getString(R.string.fetching_messages));
        mAWSAppSyncClient.query(query)
                .responseFetcher(responseFetcher)
                .enqueue(messageCallback);
    }

    /**
     * Sends the message's received and read times to the server. When the answer carries an id,
     * the local message is passed to PCMessage.update.
     */
    public void updateMessageReceivedTime(final PCMessage message){
        AppUser currentUser = Config.getInstance().getCurrentUser();
        if(currentUser == null){return;}
        // Reads the member id from Config here instead of using the userId field.
        String userId = currentUser.getMemberId();
        String userConvId = "";
        // The key joins conversation and user as in fetchData. Without a member id it stays empty.
        if(userId != null && userId.length() > 0 ){
            userConvId = message.realmGet$conversationId()+"_"+userId;
        }
        if (mAWSAppSyncClient == null) {
            mAWSAppSyncClient = AppSyncClientFactory.getInstance(this);
        }
        // A stored read time is sent as it is. Otherwise the current time, as a millisecond ISO
        // 8601 string, marks the message read now.
        String readTime = (message.realmGet$readTimeString() != null ) ? message.realmGet$readTimeString(): DateUtils.getISO8601StringFromDateWithMilliSecEn(new Date());
        UpdateReceivedAndReadTimeInMessageMutation updateReceivedAndReadTimeInMessageMutation = UpdateReceivedAndReadTimeInMessageMutation.builder().conversationIdUserId(userConvId).msgCreatedTime(message.realmGet$createdTimeString()).id(message.realmGet$id()).from(message.realmGet$from()).to(message.realmGet$to()).receivedTime(message.realmGet$receivedTimeString()).readTime(readTime).build();
        mAWSAppSyncClient.mutate(updateReceivedAndReadTimeInMessageMutation).enqueue(new GraphQLCall.Callback<UpdateReceivedAndReadTimeInMessageMutation.Data>() {
            @Override
            public void onResponse(@Nonnull final Response<UpdateReceivedAndReadTimeInMessageMutation.Data> response) {
                MessageListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!response.hasErrors()){
                            UpdateReceivedAndReadTimeInMessageMutation.Data data = response.data();
                            // Only an answer that returns an id counts as applied. Errors and
                            // empty data leave the local message untouched.
                            if(data == null || data.updateReceivedAndReadTimeInMessage().id() == null){
                                return;
                            }else{
                                PCMessage.update(message);
                            }
                        }

                    }
                });


            }

            @Override
            public void onFailure(@Nonnull ApolloException e) {
                // Failures are only logged.
                Log.e("ReceivedMutation", "Error response for update"+e);

            }
        });
    }

    /**
     * Sets this conversation's unread count to zero on the server, then mirrors it in Realm on
     * success. It is called after each local load and on every stream message.
     */
    public void updateUnreadCount(){
        if(userConversation ==null ){return;}
        if (mAWSAppSyncClient == null) {
            mAWSAppSyncClient = AppSyncClientFactory.getInstance(this);
        }
        final String conversationId = userConversation.realmGet$conversationId();
        if(conversationId == null || userId == null){ return; }

        UpdateUnreadCountMutation updateUnreadCountMutation = UpdateUnreadCountMutation.builder().conversationId(conversationId).userId(userId).unreadCount(0).build();

        mAWSAppSyncClient.mutate(updateUnreadCountMutation).enqueue(new GraphQLCall.Callback<UpdateUnreadCountMutation.Data>() {
            @Override
            public void onResponse(@Nonnull final Response<UpdateUnreadCountMutation.Data> response) {
                MessageListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!response.hasErrors()){
                            UpdateUnreadCountMutation.Data data = response.data();
                            if(data != null){
                                updateUnreadCountInLocalStorage(conversationId);
                            }
                        }
                    }
                });


            }

            @Override
            public void onFailure(@Nonnull ApolloException e) {
                Log.e("updateUreadCount", "Failed to update local database"+e);
            }
        });


    }

    /**
     * Zeroes the stored unread count of the conversation row that matches both ids, in a Realm
     * background transaction.
     */
    public void updateUnreadCountInLocalStorage(final String conversationId){

        if(userId == null || conversationId == null){ return; }
        // This instance is closed in onSuccess. The transaction body receives its own Realm on the
        // background thread.
        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                PCConversation conversation = realm.where(PCConversation.class).equalTo( "conversationId",conversationId).equalTo("userId",userId).findFirst();
                // A conversation that is not stored locally is left alone.
                if(conversation != null){
                    conversation.realmSet$unreadCount(0);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                realm.close();
            }
        });
    }

    /**
     * Handles taps on message parts. Only JSONObject components are acted on, dispatched by their
     * type field. Any exception inside is caught and logged at the end.
     */
    @Override
    public void clickOnMessageAction(PCMessage message, Object component) {

        if(component instanceof  JSONObject ) {
            JSONObject data = (JSONObject) component;
            Log.e("onClick -> MessageItem", "onClick: " + data);

            try {

                // A missing type throws JSONException, which is caught below, so the tap does
                // nothing.
                switch (data.getString("type")) {
                    case "Image":
                        showImage(data);
                        break;

                    case "ActionButton":
                        // optString gives an empty string, not null, for a missing action, so
                        // whether callDeepAction runs depends on parameters and messageTemplates
                        // being objects.
                        String action = data.optString("action");
                        JSONObject parameters = data.optJSONObject("parameters");
                        JSONObject messageTemplates = data.optJSONObject("messageTemplates");
                        if (action != null && parameters != null && messageTemplates != null) {
                            callDeepAction(action, parameters, messageTemplates);
                        }
                        break;

                    case "Button":
                            // Button targets are tried in order: app deep link, phone number, web
                            // URL, email, and otherwise an error dialog. Each handled case logs an
                            // action success event.
                            String actionUrl = data.getString("action");
                            if(actionUrl == null){
                                break;
                            }else if (Utils.isADeepLink(actionUrl)) {
                                openDeepLink(actionUrl);
                                sendMessageActionEvent( KinesisEventLog.ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS,message,data,null);
                            } else if (actionUrl.startsWith("tel:") && actionUrl.length() > 4) {
                                dialThis(actionUrl);
                                sendMessageActionEvent( KinesisEventLog.ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS,message,data,null);
                            } else if (URLUtil.isValidUrl(actionUrl)) {

                                // Web URLs open in the in-app web view, titled with the button
                                // label.
                                openWebModule(actionUrl,data.getString("label"));
                                sendMessageActionEvent( KinesisEventLog.ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS,message,data,null);

                            }else if (actionUrl.startsWith("mailto:") && actionUrl.length() > 7) {
                                String chooserTitle = data.getString("label");
                                MailTo mailto = MailTo.parse(actionUrl);
                                String subject = "";
                                String body = "";
                                // Subject and body are optional in the link. A failure reading
                                // either one leaves it empty.
                                try{
                                    subject =mailto.getSubject();
                                }catch (Exception e){

                                }
                                try{
                                    body = mailto.getBody();
                                }catch (Exception e){

                                }
                                sendEmail(chooserTitle,mailto.getTo(),subject,body);
                                sendMessageActionEvent( KinesisEventLog.ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS,message,data,null);
                            }
                            else{
                                // Anything else shows an OK dialog and logs a failure event that
                                // carries the same title and text.
                                String title = getResources().getString(R.string.DEEP_LINK_API_ERROR_TITLE);
                                String error = getResources().getString(R.string.DEEP_LINK_API_ERROR_DESCRIPTION);
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                alert.setTitle(title).setMessage(error).setNegativeButton(R.string.ok, null).show();
                                MFResponseError  responseError = new MFResponseError();
                                responseError.setTitle(title);
                                responseError.setDescription(error);
                                sendMessageActionEvent( KinesisEventLog.ServerLogEventType.PC_MESSAGE_ACTION_FAILED,message,data,responseError);
                            }
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                Log.e("MessageAction","e = "+e.getLocalizedMessage());
            }
        }


    }

    /**
     * Opens the dialer with the number filled in. ACTION_DIAL does not place the call.
     */
    public void dialThis(String action){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(action));
        startActivity(intent);
    }
    /**
     * Wraps the URL and label in a web view module and opens it in ActivityWebView.
     */
    public void openWebModule(String action, String actionLabel){
        Intent intent = new Intent(this, ActivityWebView.class);
        WebModule webModule = new WebModule();
        webModule.type = Module.ModuleType.WEB_VIEW;
        webModule.setWebViewUrl(action);
        webModule.setName(actionLabel);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, webModule));
        startActivity(intent);
    }
    /**
     * ACTION_SENDTO with a bare mailto: data URI limits the chooser to email apps. The recipient,
     * subject and body go in extras.
     */
    public void sendEmail(String chooserTitle,String to,String subject,String body){
        Intent intent=new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT,body);
        startActivity(Intent.createChooser(intent,chooserTitle));
    }
    /**
     * Opens the image preview with its URL, message id and conversation. A missing url or
     * messageId key drops the tap silently.
     */
    public void showImage(JSONObject data){
        try {
            String imageUrl = data.getString("url");
            String messageId = data.getString("messageId");
            String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : MessageListActivity.this.conversationId;
            Intent imageIntent = new Intent(this,ImagePreviewActivity.class);
            imageIntent.putExtra("mf_message_IMAGE_URL",imageUrl);
            imageIntent.putExtra("mf_message_IMAGE_CONVERSATION_ID",conversationId);
            imageIntent.putExtra("mf_message_IMAGE_MESSAGE_ID",messageId);
            startActivity(imageIntent);
        } catch (JSONException e) {
        }
    }

    /**
     * Applies the notification status returned by the settings screen, keeping the current status
     * when the extra is absent. The mute item is updated to match.
     */
    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            userConversation.realmSet$notificationStatus(data.getBooleanExtra("PCUserConversation_PARCEL_RESULT_KEY",userConversation.realmGet$notificationStatus()));
            if(conversation_mute_button !=null) {
                conversation_mute_button.setVisible(!userConversation.realmGet$notificationStatus());
            }
        }
    }

    /**
     * Base event for this screen. It carries the source type and id from the intent and, when
     * known, the conversation id. Callers add the event type and the message fields.
     */
    @Override
    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLogger = new KinesisEventLog();
        if(sourceInfo != null){
            eventLogger.addHeaderParam("sourceTypeId",sourceInfo.getSourceType());
            eventLogger.addHeaderParam("sourceId",sourceInfo.getSourceId());
        }
        String conversationId = (userConversation != null) ? userConversation.realmGet$conversationId() : MessageListActivity.this.conversationId;
        if(conversationId != null){
            eventLogger.addBodyParam("conversationId",conversationId);
        }
        return eventLogger;
    }
    /**
     * Logs a list event, including the error when one is given, then saves and submits it.
     */
    public void sendMessageListEvent(KinesisEventLog.ServerLogEventType eventType,MFResponseError responseError){
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType",eventType.getValue());
        if(responseError != null){
            eventLogger.setApiError(responseError);
        }
        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Logs a tap on a message action. If a field such as label or id is missing, the fields after
     * it are skipped, but the event is still saved and submitted.
     */
    public void sendMessageActionEvent(KinesisEventLog.ServerLogEventType eventType,PCMessage message,JSONObject data,MFResponseError responseError){
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType",eventType.getValue());

        try {

            eventLogger.addBodyParam("actionLabel",data.getString("label"));
            eventLogger.addBodyParam("action",data.getString("action"));
            eventLogger.addBodyParam("actionId",data.getString("id"));
            eventLogger.addBodyParam("messageId",message.realmGet$id());
            eventLogger.addBodyParam("conversationId",message.realmGet$conversationId());
            eventLogger.addBodyParam("campaignId",message.realmGet$campaignIdString());
            eventLogger.addBodyParam("extCampaignId",message.realmGet$extCampaignIdString());
            eventLogger.addBodyParam("extMessageId",message.realmGet$extMessageIdString());

        }catch (Exception e){
            Log.e("MessageAction","e = "+e.getLocalizedMessage());
        }


        if(responseError != null){
            eventLogger.setApiError(responseError);
        }
        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Logs that a message arrived, overwriting the source fields set by getEventLogger with fixed
     * values. With shouldSubmitNow false the event is only saved, to go out with a later batch
     * submit.
     */
    public void messageDidReceived(PCMessage message,Boolean shouldSubmitNow){
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("sourceTypeId",5);
        eventLogger.addHeaderParam("sourceId","");
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.PC_MESSAGE_RECEIVED.getValue());
        eventLogger.addBodyParam("messageId", message.realmGet$id());
        eventLogger.addBodyParam("conversationId",message.realmGet$conversationId());
        eventLogger.addBodyParam("campaignId",message.realmGet$campaignIdString());
        eventLogger.addBodyParam("extCampaignId",message.realmGet$extCampaignIdString());
        eventLogger.addBodyParam("extMessageId",message.realmGet$extMessageIdString());
        eventLogger.save();
        if(shouldSubmitNow){
            eventLogger.submit();
        }
    }

    /**
     * Logs a viewed event at most once per message id for this activity's lifetime. The id is
     * recorded before logging, so a repeat call returns at once.
     */
    public void sendMessageReadEvent(PCMessage message,Boolean shouldSubmitNow){
        if(newViewedMessages.contains(message.realmGet$id())){
            return;
        }
        newViewedMessages.add(message.realmGet$id());

        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.PC_MESSAGE_VIEWED.getValue());
        eventLogger.addBodyParam("messageId", message.realmGet$id());
        eventLogger.addBodyParam("conversationId",message.realmGet$conversationId());
        eventLogger.addBodyParam("campaignId",message.realmGet$campaignIdString());
        eventLogger.addBodyParam("extCampaignId",message.realmGet$extCampaignIdString());
        eventLogger.addBodyParam("extMessageId",message.realmGet$extMessageIdString());
        eventLogger.save();
        if(shouldSubmitNow){
            eventLogger.submit();
        }
    }


}

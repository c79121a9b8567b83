/*
 * Robolectric tests of the messaging screens (conversation list, thread, conversation settings and
 * the previews and links a message opens) against the stub backend. setUp stores a user with
 * member id "M-1001"; each screen is started through start, which records its controller. tearDown
 * destroys every recorded screen, deletes all users, messages and conversations from Realm, and
 * stops the server. Tests read the server's live seed JSON to check what the app reported, such as
 * read times and unread counts, and add messages through the server. Results arrive
 * asynchronously, so the tests poll with StubBackend.waitFor instead of asserting at once.
 */
package com.albelix.personalComm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.StubBackend;
import com.albelix.modal.AppUser;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.point.R;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.PCConversation;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
    private StubServer server;
    /**
     * Every screen started in a test, in start order; tearDown destroys each one.
     */
    private final java.util.List<ActivityController<?>> controllers = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = realm.createObject(AppUser.class);
            user.setProviderId("7");
            // The same member id the arrival test delivers a message to.
            user.setMemberId("M-1001");
        });
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Deletes every row of all three types, so conversations and messages cached by one test
        // cannot show up in the next.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(AppUser.class).findAll().deleteAllFromRealm();
            realm.where(PCMessage.class).findAll().deleteAllFromRealm();
            realm.where(PCConversation.class).findAll().deleteAllFromRealm();
        });
        server.stop();
    }

    private <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup() runs create, start and resume before the screen is recorded and returned.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The thread of a conversation, opened by its id alone, once its messages are listed. */
    private MessageListActivity openById(String conversationId) throws Exception {
        // Carries the id under "detail_view_article_id", the same extra that the deep-link button
        // sets in the tap test.
        MessageListActivity thread = start(MessageListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
                .putExtra("detail_view_article_id", conversationId));
        FlashMessage flash = thread.findViewById(R.id.flash_message);
        // Returns once messages are listed or the flash message shows, so empty (c-2) and failing
        // (c-9) conversations return too.
        StubBackend.waitFor(() -> thread.list.size() > 0 || flash.getVisibility() == View.VISIBLE);
        return thread;
    }

    /**
     * Scans the seed's conversations for this id and returns its first member, whose unreadCount
     * the server updates; an unknown id fails the test with an AssertionError naming it.
     */
    private JSONObject member(String conversationId) {
        JSONArray conversations = server.seed().optJSONObject("messaging").optJSONArray("conversations");
        for (int i = 0; i < conversations.length(); i++) {
            if (conversations.optJSONObject(i).optString("id").equals(conversationId)) {
                return conversations.optJSONObject(i).optJSONArray("members").optJSONObject(0);
            }
        }
        throw new AssertionError(conversationId);
    }

    /**
     * Depth-first search that returns the first view in child order whose text equals the given
     * text; contentEquals compares the characters of any CharSequence, styled text included.
     * Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void conversationsListOpensTheThreadWithItsMessagesInDateOrder() throws Exception {
        ConversationsListActivity conversations = start(ConversationsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationsListActivity.class));
        RecyclerView rows = conversations.findViewById(R.id.recycler_view);
        StubBackend.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        // The seed holds a deleted conversation, so two rows instead of three.
        assertEquals("the deleted conversation is left out", 2, rows.getAdapter().getItemCount());
        // A RecyclerView creates its row views only in layout, so it is measured and laid out at
        // 1080 by 1920 before find can reach them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        ((View) find(rows, "Front desk").getParent()).performClick();

        // The click only records the intent; the test starts the thread from it by hand.
        Intent opened = shadowOf(conversations).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        MessageListActivity thread = start(MessageListActivity.class, opened);
        // Two messages, m-1 then m-2, in date order, and both saved in Realm under conversation
        // c-1.
        StubBackend.waitFor(() -> thread.list.size() == 2);
        assertEquals("Front desk", ((TextView) thread.findViewById(R.id.conversation_title)).getText().toString());
        assertEquals("m-1", thread.list.get(0).realmGet$id());
        assertEquals("m-2", thread.list.get(1).realmGet$id());
        assertEquals(2, Realm.getDefaultInstance().where(PCMessage.class).equalTo("conversationId", "c-1").findAll().size());
    }

    @Test
    public void shownMessagesAreMarkedReadAndTheUnreadCountGoesToZero() throws Exception {
        // Loading the list first puts both conversations in Realm, which the findFirst lookup
        // below needs.
        start(ConversationsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConversationsListActivity.class));
        StubBackend.waitFor(() -> Realm.getDefaultInstance().where(PCConversation.class).findAll().size() == 2);
        openById("c-1");
        PCConversation stored = Realm.getDefaultInstance().where(PCConversation.class).equalTo("conversationId", "c-1").findFirst();
        // Polled on the stored conversation after the thread opens, because marking messages read
        // happens in the background.
        StubBackend.waitFor(() -> stored.realmGet$unreadCount() == 0);
        assertEquals(0, member("c-1").getInt("unreadCount"));
        JSONArray messages = server.seed().getJSONObject("messaging").getJSONArray("messages");
        // Messages at index 0 and 1 belong to this member in c-1 and get a readTime once shown;
        // index 2 is another member's copy.
        StubBackend.waitFor(() -> messages.optJSONObject(1).has("readTime"));
        assertTrue(messages.getJSONObject(0).has("readTime"));
        assertFalse("another member's copy stays unread", messages.getJSONObject(2).has("readTime"));
    }

    @Test
    public void aMessageArrivingWhileTheThreadIsOpenIsShownAtTheBottom() throws Exception {
        MessageListActivity thread = openById("c-1");
        StubBackend.waitFor(() -> thread.list.size() == 2);
        // The server adds a one-part text message to c-1 for this member.
        server.deliverMessage("c-1", "M-1001", new JSONArray().put(new JSONObject().put("type", "Text").put("text", "Towels are back")));
        // what the home screen's start (or a push) runs
        AppSyncConversationMessageProvider.getInstance().updateUnreadCount();
        // The new message is appended last, making three; once shown, it is marked read and the
        // server's count returns to 0.
        StubBackend.waitFor(() -> thread.list.size() == 3);
        assertTrue(thread.list.get(2).getMessageParts().contains("Towels are back"));
        StubBackend.waitFor(() -> member("c-1").optInt("unreadCount") == 0);
    }

    @Test
    public void settingsTurnNotificationsOffAndTheMuteIconShows() throws Exception {
        MessageListActivity thread = openById("c-1");
        // The mute icon's state is known only once userConversation has loaded.
        StubBackend.waitFor(() -> thread.userConversation != null);
        MenuItem mute = thread.conversation_mute_button;
        // c-1 starts unmuted, so the icon is hidden.
        assertFalse(mute.isVisible());
        // Calls the menu handler directly with a RoboMenuItem carrying the settings id, in place
        // of a toolbar tap.
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.conversation_settings_button));
        Intent settingsIntent = shadowOf(thread).getNextStartedActivityForResult().intent;
        ConversationInfoActivity settings = start(ConversationInfoActivity.class, settingsIntent);
        ((SwitchCompat) settings.findViewById(R.id.conversation_notification_switch)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Hands the settings result back with the same intent, so the request matches and the
        // thread redraws the icon.
        shadowOf(thread).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(thread.conversation_mute_button.isVisible());

        MessageListActivity muted = openById("c-2");
        StubBackend.waitFor(() -> muted.userConversation != null);
        // Runs what the thread posted to the main looper before the icon is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("a muted conversation opened by id shows the icon", muted.conversation_mute_button.isVisible());
    }

    @Test
    public void aTapOnAMessagePartOpensWhatItNames() throws Exception {
        MessageListActivity thread = openById("c-1");
        StubBackend.waitFor(() -> thread.list.size() == 2);
        RecyclerView recycler = thread.recyclerView;
        // A height of 8000 lets every part of both messages be laid out, so each part has a view
        // to tap.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 8000);

        ImageView image = null;
        View card = find(recycler, "Your locker is ready.");
        ViewGroup parts = (ViewGroup) card.getParent();
        // The image is a sibling of the "Your locker is ready." text in the same parent; if there
        // are several images, the last one is kept.
        for (int i = 0; i < parts.getChildCount(); i++) {
            if (parts.getChildAt(i) instanceof ImageView) {
                image = (ImageView) parts.getChildAt(i);
            }
        }
        image.performClick();
        Intent preview = shadowOf(thread).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("https://club.example/locker.png", preview.getStringExtra("mf_message_IMAGE_URL"));
        assertEquals("c-1", preview.getStringExtra("mf_message_IMAGE_CONVERSATION_ID"));
        // The preview is told which message, m-2, the image belongs to, besides its URL and
        // conversation.
        assertEquals("m-2", preview.getStringExtra("mf_message_IMAGE_MESSAGE_ID"));

        ((Button) find(recycler, "Opening hours")).performClick();
        Intent web = shadowOf(thread).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        // A web-link part opens the web view with a WebModule whose URL and name come from the
        // button.
        WebModule module = Parcels.unwrap(web.getParcelableExtra("Module_PARCEL_KEY"));
        assertEquals("https://club.example/hours", module.webViewUrl);
        assertEquals("Opening hours", module.getName());

        ((Button) find(recycler, "Call us")).performClick();
        Intent dial = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4681234567", dial.getDataString());

        ((Button) find(recycler, "Write to us")).performClick();
        // The started intent carries the mail intent inside EXTRA_INTENT, as a chooser does; its
        // recipient and subject come from the part.
        Intent mail = shadowOf(thread).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("desk@club.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Locker", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        ((Button) find(recycler, "Trainer chat")).performClick();
        Intent deepLink = shadowOf(thread).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), deepLink.getComponent().getClassName());
        // An in-app deep link reopens the thread screen for another conversation by id.
        assertEquals("c-2", deepLink.getStringExtra("detail_view_article_id"));

        ((Button) find(recycler, "Extend locker")).performClick();
        Intent action = shadowOf(thread).getNextStartedActivity();
        assertEquals("com.albelix.inappMessage.InAppMessageActivity", action.getComponent().getClassName());
        assertEquals("extendLocker", action.getStringExtra("IN_APP_ACTION_PARCEL_KEY"));
        // An action part passes its name and its parameters as a JSON string to the in-app message
        // screen.
        assertEquals("L-12", new JSONObject(action.getStringExtra("IN_APP_PARAMS_PARCEL_KEY")).getString("lockerId"));

        ((Button) find(recycler, "Old link")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(thread.getString(R.string.DEEP_LINK_API_ERROR_TITLE), shadowOf(dialog).getTitle().toString());
        // A link the app cannot resolve shows an error dialog and starts nothing, so no intent is
        // left after the earlier ones were read.
        assertEquals(null, shadowOf(thread).getNextStartedActivity());
    }

    @Test
    public void anEmptyConversationShowsTheEmptyStateAndAServerErrorOffersRetry() throws Exception {
        // c-2 has no messages: the flash shows the no-data text in child 1 and hides the retry
        // button in child 2.
        MessageListActivity empty = openById("c-2");
        FlashMessage flash = empty.findViewById(R.id.flash_message);
        assertEquals(empty.getString(R.string.messages_list_no_data), ((TextView) flash.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, flash.getChildAt(2).getVisibility());

        // The server refuses c-9: the flash shows the unknown-error title with retry visible, and
        // the failure event is logged.
        MessageListActivity refused = openById("c-9");
        FlashMessage error = refused.findViewById(R.id.flash_message);
        assertEquals(refused.getString(R.string.message_list_unknown_error_title), ((TextView) error.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, error.getChildAt(2).getVisibility());
        StubBackend.waitFor(() -> server.eventLog().contains("PC_MESSAGE_LIST_FAILURE"));
    }
}

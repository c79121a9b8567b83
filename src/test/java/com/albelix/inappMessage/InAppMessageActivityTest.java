/*
 * Robolectric tests of the in-app message screen, each driven through the stub backend rather than
 * by building the screen's data by hand. A test seeds a message, lets the home screen or a message
 * thread ask for InAppMessageActivity, then starts that captured intent itself and inspects the
 * views the screen built from the message parts. setUp starts the server and stores a user with
 * the member id that arrive delivers to. tearDown destroys every activity started through start,
 * empties the Realm tables and preferences the message provider reads, resets the provider
 * singleton's unread count, and stops the server, so no state reaches the next test.
 */
package com.albelix.inappMessage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.StubBackend;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.personalComm.PCMessage;
import com.albelix.point.R;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.PCConversation;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageActivityTest {
    private StubServer server;
    /**
     * Every activity launched through start is recorded here so tearDown can take it down; an
     * activity built any other way is not in this list.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        // The member id stored here is the same one arrive passes to setLastMessageTime and
        // deliverMessage.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(AppUser.class).setMemberId("M-1001"));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // The controllers went through setup and so are resumed, which is why pause and stop
            // come before destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(AppUser.class).findAll().deleteAllFromRealm();
            realm.where(PCMessage.class).findAll().deleteAllFromRealm();
            realm.where(PCConversation.class).findAll().deleteAllFromRealm();
        });
        // commit writes synchronously, so the cleared preferences are in place before the next
        // test's setUp runs.
        app.getSharedPreferences("PCLastMessageTime", Context.MODE_PRIVATE).edit().clear().commit();
        // The provider is a process-wide singleton that outlives each test, so its counter has to
        // be reset by hand.
        AppSyncConversationMessageProvider.getInstance().lastUpdatedTotalUnreadCount = 0;
        server.stop();
    }

    private <A extends android.app.Activity> A start(Class<A> cls, Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist when the
        // caller gets it back.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The home screen starts while a message marked for in-app display waits: what it opens over itself. */
    private InAppMessageActivity arrive(String inAppType, JSONArray parts) throws Exception {
        AppSyncConversationMessageProvider.getInstance().setLastMessageTime("c-1", "M-1001", "2026-12-02T10:30:00.000Z");
        server.deliverMessage("c-1", "M-1001", parts);
        // The seed is read back and edited in place: the entry just appended by deliverMessage is
        // the last one, so inAppType lands on that message before the home screen starts and asks
        // the server for it.
        JSONArray messages = server.seed().getJSONObject("messaging").getJSONArray("messages");
        messages.getJSONObject(messages.length() - 1).put("inAppType", inAppType);
        start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A one-element array lets the lambda below store the intent, since a lambda cannot assign
        // a local variable.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other screens are
        // consumed and dropped while the loop waits for the one naming InAppMessageActivity.
        StubBackend.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(InAppMessageActivity.class.getName()));
        // Robolectric records started intents but does not launch them, so the test starts the
        // captured intent itself.
        return start(InAppMessageActivity.class, opened[0]);
    }

    /** Whether the server's event log holds an event of this type (read while the server may write). */
    private boolean logged(String eventType) {
        return server.eventLog().contains(eventType);
    }

    private static LinearLayout content(InAppMessageActivity activity) {
        return activity.findViewById(R.id.mf_message_list_item_contentArea);
    }

    /**
     * Depth-first search that returns the first view, in child order, whose whole text equals the
     * given string, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition re-checks instanceof, so the body never runs for a view that is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JSONObject part(String type, String key, Object value) throws Exception {
        // Builds one message part as a JSON object with its type and a single attribute; callers
        // chain put to add more.
        return new JSONObject().put("type", type).put(key, value);
    }

    private static JSONObject button(String label, String action) throws Exception {
        return part("Button", "label", label).put("action", action);
    }

    @Test
    public void aBannerShowsItsImagesOnly() throws Exception {
        InAppMessageActivity banner = arrive("IN_APP_BANNER", new JSONArray()
                .put(part("Image", "thumb", "https://club.example/summer.png").put("width", 600).put("height", 900))
                .put(part("Text", "text", "not shown")));
        // The Text part is dropped for a banner, so the content area holds exactly one child.
        assertEquals(1, content(banner).getChildCount());
        assertTrue(content(banner).getChildAt(0) instanceof ImageView);
        // A positive height means it was set from the part's size, not left at WRAP_CONTENT (-2)
        // or MATCH_PARENT (-1).
        assertTrue(content(banner).getChildAt(0).getLayoutParams().height > 0);
    }

    @Test
    public void aCustomMessageShowsItsPartsAndItsButtonsOpenWhatTheyName() throws Exception {
        InAppMessageActivity card = arrive("IN_APP_CUSTOM", new JSONArray()
                .put(part("General", "bgColor", "ffeecc"))
                .put(part("Title", "title", "Summer camp"))
                .put(part("Text", "text", "Places are open."))
                .put(button("Read more", "https://club.example/camp"))
                .put(button("Call us", "tel:+4681234567"))
                .put(button("Write to us", "mailto:camp@club.example?subject=Camp"))
                .put(button("Ask the trainer", "clubpoint://conversation/c-2"))
                .put(button("Old link", "ftp://club.example/camp"))
                .put(part("Status", "value", "success")));
        LinearLayout parts = content(card);
        // The six-digit hex colour is read as RGB with full alpha, so "ffeecc" becomes 0xFFFFEECC.
        assertEquals(0xFFFFEECC, ((CardView) card.findViewById(R.id.mf_message_list_item_cardView)).getCardBackgroundColor().getDefaultColor());
        assertNotNull(find(parts, "Summer camp"));
        assertNotNull(find(parts, "Places are open."));
        // The Status part with value success is rendered last, as an image.
        assertTrue(parts.getChildAt(parts.getChildCount() - 1) instanceof ImageView);

        // Each click starts one intent and getNextStartedActivity takes it off the queue, so every
        // click is followed by its own read before the next click.
        find(parts, "Read more").performClick();
        assertEquals(ActivityWebView.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        find(parts, "Call us").performClick();
        assertEquals("tel:+4681234567", shadowOf(card).getNextStartedActivity().getDataString());
        find(parts, "Write to us").performClick();
        // The mailto button starts a chooser, so the mail intent sits inside EXTRA_INTENT, and the
        // address is read without the subject query.
        Intent mail = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("camp@club.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        find(parts, "Ask the trainer").performClick();
        Intent thread = shadowOf(card).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
        // The conversation id from the link path reaches the thread screen under this extra key.
        assertEquals("c-2", thread.getStringExtra("detail_view_article_id"));
        find(parts, "Old link").performClick();
        // The ftp scheme is not handled, so the screen shows the deep-link error dialog instead of
        // starting an activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(card.getString(R.string.DEEP_LINK_API_ERROR_TITLE), shadowOf(dialog).getTitle().toString());
        // The failure event reaches the server asynchronously, so its log is polled instead of
        // read once.
        StubBackend.waitFor(() -> logged("PC_MESSAGE_ACTION_FAILED"));
    }

    /** The "Extend locker" ActionButton of a message in the thread, tapped: the screen that it opens. */
    private InAppMessageActivity tapExtendLocker() throws Exception {
        MessageListActivity thread = start(MessageListActivity.class,
                new Intent(app, MessageListActivity.class).putExtra("detail_view_article_id", "c-1"));
        RecyclerView recycler = thread.findViewById(R.id.recycler_view);
        // The adapter fills from the server in the background; two items must be present before
        // the thread is laid out.
        StubBackend.waitFor(() -> recycler.getAdapter().getItemCount() == 2);
        // RecyclerView creates item views only during layout, so a large exact size makes both
        // items bind and the button's text become findable.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 8000);
        find(recycler, "Extend locker").performClick();
        InAppMessageActivity answer = start(InAppMessageActivity.class, shadowOf(thread).getNextStartedActivity());
        // The action's answer arrives asynchronously; two children mark it as rendered.
        StubBackend.waitFor(() -> content(answer).getChildCount() == 2);
        return answer;
    }

    @Test
    public void anActionButtonRunsTheActionOnTheServerAndShowsItsAnswer() throws Exception {
        InAppMessageActivity answer = tapExtendLocker();
        assertNotNull(find(content(answer), "Locker extended"));
        // The server applied the action, moving the first locker's paid-until date.
        assertEquals("2027-02-28", server.seed().getJSONArray("lockers").getJSONObject(0).getString("paidUntil"));
    }

    @Test
    public void aServerErrorShowsTheFailureStatusWithTheCommonErrorText() throws Exception {
        // With no locker in the seed, the server fails the extend action.
        server.seed().getJSONArray("lockers").remove(0);
        InAppMessageActivity answer = tapExtendLocker();
        // On failure the status image comes first, followed by the common error text.
        assertTrue(content(answer).getChildAt(0) instanceof ImageView);
        assertNotNull(find(content(answer), answer.getString(R.string.mf_common_error_description)));
    }

    @Test
    public void aColourThatCantBeReadLeavesTheCardAsItIs() throws Exception {
        InAppMessageActivity card = arrive("IN_APP_CUSTOM", new JSONArray()
                .put(part("General", "bgColor", "fec"))
                .put(part("Text", "text", "Towels are back")));
        // The assertion checks only that the Text part still renders, so an unreadable three-digit
        // colour must not stop the parts from being built.
        assertNotNull(find(content(card), "Towels are back"));
    }

    @Test
    public void anUnknownMessageTypeShowsTheUnsupportedText() throws Exception {
        InAppMessageActivity unknown = arrive("IN_APP_POLL", new JSONArray().put(part("Text", "text", "Vote now")));
        assertNotNull(find(content(unknown), unknown.getString(R.string.un_supported_mesage_parts_text)));
    }

    @Test
    public void aTapOutsideOrOnCloseDismisses() throws Exception {
        InAppMessageActivity outside = arrive("IN_APP_CUSTOM", new JSONArray().put(part("Text", "text", "Towels are back")));
        // isFinishing is true only once finish has been called, so it shows the tap closed the
        // screen.
        outside.findViewById(R.id.blurImage).performClick();
        assertTrue(outside.isFinishing());
        // A second instance from the same intent tests the close button separately from the
        // outside tap.
        InAppMessageActivity close = start(InAppMessageActivity.class, outside.getIntent());
        close.findViewById(R.id.inapp_msg_close_button).performClick();
        assertTrue(close.isFinishing());
        StubBackend.waitFor(() -> logged("PC_MESSAGE_DISMISSED"));
    }
}

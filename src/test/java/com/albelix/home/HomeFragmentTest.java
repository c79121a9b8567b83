/*
 * Robolectric tests of MainActivity's home screen against the stub server. They cover the start-up
 * sync and tiles, pull to refresh with success, error and no network, the unread messages badge,
 * the notification consent question, and where each tile leads. start launches the activity
 * through the package's launch intent, waits for tiles or an error, and keeps the controller in a
 * field that tearDown destroys. Tests change the server's seed between refreshes to steer what the
 * next load returns. tearDown also clears the member, messages and conversations from Realm.
 */
package com.albelix.home;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.StubBackend;
import com.albelix.config.Config;
import com.albelix.membership.MFMembershipActivity;
import com.albelix.modal.AppUser;
import com.albelix.module.MembershipCardModule;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.personalComm.ConversationsListActivity;
import com.albelix.personalComm.PCMessage;
import com.albelix.point.R;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.PCConversation;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private StubServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        // Null when no screen was started or a test already destroyed its own, as the quick-leave
        // test does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(AppUser.class).findAll().deleteAllFromRealm();
            realm.where(PCMessage.class).findAll().deleteAllFromRealm();
            realm.where(PCConversation.class).findAll().deleteAllFromRealm();
        });
        server.stop();
    }

    /** The app as Android starts it, once its home screen shows its tiles or an error. */
    private MainActivity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Using the launch intent checks that the package's launcher entry is MainActivity, not
        // only that the class starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        FlashMessage flash = main.findViewById(R.id.flash_message);
        // Either tiles or the flash error means the first load has finished, whichever way it
        // went.
        StubBackend.waitFor(() -> tiles.getChildCount() > 0 || flash.getVisibility() == View.VISIBLE);
        return main;
    }

    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.home_swipe_refresh);
        // Reads the library's private listener field by name and calls it, which runs the app's
        // refresh handler as a swipe would; if the library renames that field, getDeclaredField
        // throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth-first over children in order; the first match wins, and null means no
        // view in the tree shows that text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startSyncsTheClubAndShowsItsNameAndTilesInLayoutOrder() throws Exception {
        MainActivity main = start();
        // After start, the club's configuration counts as fresh.
        assertFalse(Config.getInstance().didExpireConfig());
        assertEquals("Harbour Sports Club", main.getTitle().toString());
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        // Six tiles appear in the layout's order, with the membership card first and messages
        // third.
        assertEquals(6, tiles.getChildCount());
        assertEquals("Membership card", ((TextView) tiles.getChildAt(0)).getText().toString());
        assertEquals("Messages", ((TextView) tiles.getChildAt(2)).getText().toString());
        // The success event reaches the server's log asynchronously, so it is polled for rather
        // than asserted.
        StubBackend.waitFor(() -> server.eventLog().contains("HOME_SCREEN_API_SUCCESS"));
    }

    @Test
    public void leavingWithinASecondOfTheStartLeavesNoLoadBehind() throws Exception {
        // notifications agreed to but off, so a home screen's load asks to turn them on in the settings
        Config.getInstance().setNotificationUserConsentGiven();
        Config.getInstance().setNotificationUserConsent(true);
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        start(); // the club's configuration synced
        // The first screen is shut down by hand and the field cleared, so tearDown does not
        // destroy it again.
        controller.pause().stop().destroy();
        controller = null;
        Context app = RuntimeEnvironment.getApplication();
        // A second screen is started and torn down at once, then two seconds of the looper's clock
        // let any delayed work from it fire; there are no asserts, so the test passes if nothing
        // throws.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void refreshReloadsAnErrorOffersRetryAndOfflineShowsTheSnackbar() throws Exception {
        MainActivity main = start();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        // A layout with one entry makes the next refresh draw one tile.
        server.seed().getJSONObject("home").put("homeLayout", new JSONArray().put(30));
        pullToRefresh(main);
        StubBackend.waitFor(() -> tiles.getChildCount() == 1);

        // Without a home section the load fails, showing the error title, the no-home-screen
        // message and a visible third child, the retry control.
        server.seed().remove("home");
        pullToRefresh(main);
        FlashMessage flash = main.findViewById(R.id.flash_message);
        StubBackend.waitFor(() -> flash.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.gs_activity_list_unknown_error_title), ((TextView) flash.getChildAt(0)).getText().toString());
        assertEquals(main.getString(R.string.HOME_ERRMSG_NO_HOMESCREEN_CONFIGURED), ((TextView) flash.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, flash.getChildAt(2).getVisibility());
        StubBackend.waitFor(() -> server.eventLog().contains("HOME_SCREEN_API_FAILURE"));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a refresh shows the offline message, searched for across the
        // whole window.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullToRefresh(main);
        StubBackend.waitFor(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.home_screen_no_network_toast_message)) != null);
    }

    @Test
    public void theMessagesButtonShowsTheUnreadCountAndOpensTheConversations() throws Exception {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(AppUser.class).setMemberId("M-1001"));
        MainActivity main = start();
        // Waits for some view to show 2, the badge from the seeded conversations.
        StubBackend.waitFor(() -> findText(main.getWindow().getDecorView(), "2") != null);

        // Raising one member's count to 150 makes the badge read 99+ after a refresh.
        server.seed().getJSONObject("messaging").getJSONArray("conversations").getJSONObject(1)
                .getJSONArray("members").getJSONObject(0).put("unreadCount", 150);
        pullToRefresh(main);
        StubBackend.waitFor(() -> findText(main.getWindow().getDecorView(), "99+") != null);

        View button = main.findViewById(R.id.conversation_action_button);
        button.performClick();
        assertEquals(ConversationsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theConsentQuestionComesOnceAndItsAnswerReachesTheServer() throws Exception {
        MainActivity main = start();
        // The consent question appears on the first start; accepting it sends one consent record
        // with both flags true.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.push_notification_tittle), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubBackend.waitFor(() -> server.consents.length() == 1);
        assertTrue(server.consents.optJSONObject(0).optBoolean("notificationConsent"));
        assertTrue(server.consents.optJSONObject(0).optBoolean("consentGiven"));

        // Reset so that a null latest dialog below proves the refresh asked nothing; the wait on
        // isRefreshing marks the refresh as finished.
        ShadowAlertDialog.reset();
        pullToRefresh(main);
        SwipeRefreshLayout swipe = main.findViewById(R.id.home_swipe_refresh);
        StubBackend.waitFor(() -> !swipe.isRefreshing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aTileOpensItsModulesScreen() throws Exception {
        MainActivity main = start();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);

        tiles.getChildAt(0).performClick();
        // getNextStartedActivity takes started intents in order and removes each one, so every
        // click's intent is read before the next click.
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(MFMembershipActivity.class.getName(), card.getComponent().getClassName());
        // The module rides in the intent as a Parceler parcel under Module_PARCEL_KEY.
        MembershipCardModule module = Parcels.unwrap(card.getParcelableExtra("Module_PARCEL_KEY"));
        assertEquals("7", module.getProviderIdAsString());

        tiles.getChildAt(1).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        WebModule page = Parcels.unwrap(web.getParcelableExtra("Module_PARCEL_KEY"));
        assertEquals("https://club.example/timetable", page.webViewUrl);

        tiles.getChildAt(2).performClick();
        Intent messages = shadowOf(main).getNextStartedActivity();
        // The messages tile opens the same conversations list as the messages button.
        assertNotNull(messages);
        assertEquals(ConversationsListActivity.class.getName(), messages.getComponent().getClassName());
    }
}

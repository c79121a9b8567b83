/*
 * Robolectric tests of the Legend detail screen for classes and slots, run against the stub
 * backend, whose seed JSON the server both serves and lets tests read and edit. Each test opens
 * the screen with a parcelled module plus either an item id or a parcelled item, and waits on
 * visible views for the loads to finish. It then presses action buttons, answers dialogs, uses
 * menus, and starts the child activities the screen asked for, feeding their results back with
 * receiveResult. Booking steps sit behind a licence check the stub refuses, so behindLicence swaps
 * the screen's private task queue by reflection and runs it. tearDown clears Realm users and
 * favourites, the App's Legend module and contact members, and stops the server.
 */
package com.albelix.legend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.albelix.StubBackend;
import com.albelix.home.MainActivity;
import com.albelix.legend.LegendActivityScheduleDetails.PendingTask;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFFavourite;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegendActivityScheduleDetailsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(AppUser.class).findAll().deleteAllFromRealm();
            realm.where(MFFavourite.class).findAll().deleteAllFromRealm();
        });
        // App is a process-wide singleton; the deep-link test lets the home screen fill this
        // field, and clearing it keeps that state out of later tests.
        App.instance().legendModule = null;
        App.instance().clearLegendContactMembers();
        server.stop();
    }

    /** The club's Legend module as its home tile in seed.json gives it. */
    private static LegendModule module() {
        LegendModule module = new LegendModule();
        module.id = 50;
        module.name = "Bookings";
        // Provider 9 matches the provider id signIn stores and the id the login test looks the
        // user up by.
        module.providerId = 9;
        module.isTicketedWithGuests = true;
        module.contactGroupBookings = true;
        module.showStrikes = true;
        module.showDebt = true;
        module.showWaitListDetail = true;
        module.favouriteFilters = "{\"siteIds\":[\"S-1\"]}";
        module.untilMidnightDays = 3;
        return module;
    }

    /** Anna, signed in to the Legend provider with a token that the server knows, her contact not yet read. */
    static void signIn() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = realm.createObject(AppUser.class);
            user.setProviderId("9");
            user.setUserName("anna");
            // The password field carries the token the stub accepts; no member id is set here, so
            // the screen has to read the contact itself.
            user.setPassword("anna-token");
        });
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the returned screen has started its first loads.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent detail() {
        // Every screen gets the module under MODULE_PARCEL_KEY, and callers add either an id or an
        // item to the same intent.
        return new Intent(RuntimeEnvironment.getApplication(), LegendActivityScheduleDetails.class)
                .putExtra(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, module()));
    }

    /** The detail screen of a class opened by its id (as a Legend link opens it), once it shows the item. */
    private static LegendActivityScheduleDetails openClass(String id) throws Exception {
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class, detail().putExtra("detail_view_article_id", id));
        // The screen counts as loaded once the scroll view shows and at least one action button is
        // visible.
        StubBackend.waitFor(() -> screen.findViewById(R.id.nested_view).getVisibility() == View.VISIBLE && !buttons(screen).isEmpty());
        return screen;
    }

    /** The detail screen of a tennis slot, opened with its item as the slot list passes it. */
    private static LegendActivityScheduleDetails openSlot() throws Exception {
        // Only the identifiers and the activity name are given, so the screen must fetch the rest
        // of the slot itself.
        LegendScheduleItem item = new LegendScheduleItem(new JSONObject("{\"identifier\":\"SL-1\",\"slot\":{\"identifier\":\"SL-1\"},"
                + "\"activity\":{\"identifier\":\"A-3\",\"name\":\"Tennis\"}}"));
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class,
                detail().putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item)));
        // The title switching to the activity name, together with a visible button, marks the slot
        // as loaded.
        StubBackend.waitFor(() -> "Tennis".equals(text(screen, R.id.legend_schedule_details_title)) && !buttons(screen).isEmpty());
        return screen;
    }

    /** The screen's queue of steps. */
    private static Field tasks() throws Exception {
        // Reaches the private field by name, so renaming it makes every booking test fail here
        // with NoSuchFieldException.
        Field tasks = LegendActivityScheduleDetails.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        return tasks;
    }

    /** Once the screen's first loads are done, runs these steps as a granted licence check would (the stub's check refuses). */
    private static void behindLicence(LegendActivityScheduleDetails screen, PendingTask... steps) throws Exception {
        // Waits until the screen has drained its own queue, so replacing the list below cannot
        // drop a load the screen queued.
        StubBackend.waitFor(() -> {
            try {
                // The cast needs the field to hold an ArrayList.
                return ((ArrayList<?>) tasks().get(screen)).isEmpty();
            } catch (Exception e) {
                // The lambda cannot throw checked reflection exceptions, so they are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // A fresh ArrayList is used because Arrays.asList returns a fixed-size list, and the queue
        // is read as a mutable list.
        tasks().set(screen, new ArrayList<>(Arrays.asList(steps)));
        Method trigger = LegendActivityScheduleDetails.class.getDeclaredMethod("triggerPendingTasks");
        trigger.setAccessible(true);
        // Runs the private method that works through the queue, as the screen would once the
        // licence check succeeds.
        trigger.invoke(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The labels of the action buttons that show. */
    private static ArrayList<String> buttons(Activity screen) {
        ArrayList<String> labels = new ArrayList<>();
        // Reads button 1 before button 2, so the list order matches the on-screen order that
        // waitForButtons compares.
        for (int id : new int[]{R.id.action_button_1, R.id.action_button_2}) {
            Button button = screen.findViewById(id);
            // Only VISIBLE buttons count; GONE and INVISIBLE ones are left out.
            if (button.getVisibility() == View.VISIBLE) {
                labels.add(button.getText().toString());
            }
        }
        return labels;
    }

    private static void press(Activity screen, String label) {
        for (int id : new int[]{R.id.action_button_1, R.id.action_button_2}) {
            // Matches on text alone, whatever the button's visibility, and throws an
            // AssertionError when neither button carries the label.
            if (label.contentEquals(((Button) screen.findViewById(id)).getText())) {
                screen.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static void waitForButtons(Activity screen, String... labels) throws Exception {
        // Waits for an exact, ordered match; for example a priced class must show "Add to cart"
        // then "Book now", not the same two the other way round.
        StubBackend.waitFor(() -> buttons(screen).equals(Arrays.asList(labels)));
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Alert dialogs put their text in android.R.id.message; other dialogs lack that view, so
        // null is returned.
        return message == null ? null : message.getText().toString();
    }

    /** The dialog shown with this text in its message, once it shows. */
    private static Dialog waitForDialog(String text) throws Exception {
        // String.valueOf turns a null message into "null", so dialogs without a message are passed
        // over instead of throwing.
        StubBackend.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> String.valueOf(message(dialog)).contains(text)));
        // Takes the first shown dialog that matches, searching again because the wait above only
        // reports that one exists.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> String.valueOf(message(dialog)).contains(text)).findFirst().get();
    }

    private JSONObject reservation(String item, String contact) throws Exception {
        JSONArray reservations = server.seed().getJSONObject("legend").getJSONArray("reservations");
        // Searches from the end so the newest reservation for the item and contact wins, and
        // returns null when there is none.
        for (int i = reservations.length() - 1; i >= 0; i--) {
            JSONObject reservation = reservations.getJSONObject(i);
            if (reservation.getString("item").equals(item) && reservation.getString("contact").equals(contact)) {
                return reservation;
            }
        }
        return null;
    }

    @Test
    public void aLinkFromTheAppOpensTheClassWithItsDetails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The home screen loads the module asynchronously; the deep link is opened only once it is
        // there.
        StubBackend.waitFor(() -> App.instance().legendModule != null);
        main.openDeepLink("clubpoint://legend/CL-1");
        Intent link = shadowOf(main).getNextStartedActivity();
        // The class id from the link path reaches the detail screen under this extra.
        assertEquals("CL-1", link.getStringExtra("detail_view_article_id"));
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class, link);
        StubBackend.waitFor(() -> "Morning yoga".equals(text(screen, R.id.legend_schedule_details_title)));

        assertEquals("9", screen.getModule().getProviderIdAsString());
        assertEquals("Gentle flow for all levels.", text(screen, R.id.description_view));
        // The location label joins the kind of session, the room and the club on separate lines.
        assertEquals("Group class\nStudio 1\nHarbour Sports Club", ((TextView) screen.findViewById(R.id.group_location).findViewById(R.id.label)).getText().toString());
        assertEquals("Yoga", ((TextView) screen.findViewById(R.id.group_type).findViewById(R.id.label)).getText().toString());
        assertEquals("Maja Ek, Per Lund", ((TextView) screen.findViewById(R.id.group_leader).findViewById(R.id.label)).getText().toString());
        assertEquals("45 min", ((TextView) screen.findViewById(R.id.group_duration).findViewById(R.id.label)).getText().toString());
        assertEquals("Free", ((TextView) screen.findViewById(R.id.group_price).findViewById(R.id.label)).getText().toString());
        assertEquals("12 spaces left", text(screen, R.id.availability_view));
        assertTrue(text(screen, R.id.date_and_time_view).length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.legend_schedule_details_image).getVisibility());
        assertEquals(Arrays.asList("Book now"), buttons(screen));
        // A user who has not booked sees no status block.
        assertEquals(View.GONE, screen.findViewById(R.id.status_wrapper).getVisibility());
    }

    @Test
    public void anUnknownClassShowsTheServersMessageWithRetry() throws Exception {
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class, detail().putExtra("detail_view_article_id", "CL-404"));
        FlashMessage flash = screen.findViewById(R.id.flash_message);
        StubBackend.waitFor(() -> flash.getVisibility() == View.VISIBLE);
        // The flash message carries the server's own text as its first child, and the details stay
        // hidden.
        assertEquals("Not found", ((TextView) flash.getChildAt(0)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.nested_view).getVisibility());
    }

    @Test
    public void aFreeClassIsBookedDirectly() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-1");
        // The free class goes straight to a reservation, then the session is reloaded to show the
        // new state.
        behindLicence(screen, PendingTask.ReserveItem, PendingTask.GetSession);
        waitForButtons(screen, "Cancel booking");

        // C-100 is the contact the seed holds for the signed-in user.
        assertEquals("BOOKED", reservation("CL-1", "C-100").getString("status"));
        // One place fewer than on first load.
        assertEquals("11 spaces left", text(screen, R.id.availability_view));
        assertEquals("You have booked this session", text(screen, R.id.status_description));
        waitForDialog(screen.getString(R.string.legend_place_order_success_message));
    }

    @Test
    public void aPricedClassIsBookedThroughTheCartAndOrder() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-2");
        assertEquals(Arrays.asList("Add to cart", "Book now"), buttons(screen));
        // Adding to the cart and reloading is followed by a second cart pass that confirms the
        // order and reloads again.
        behindLicence(screen, PendingTask.CreateCart, PendingTask.AddToCart, PendingTask.GetSession, PendingTask.CreateCart,
                PendingTask.ConfirmOrder, PendingTask.GetSession);
        // Confirming opens the cart for a result, which arrives later in the background.
        StubBackend.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        Intent cartIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        LegendCartActivity cart = start(LegendCartActivity.class, cartIntent);
        StubBackend.waitFor(() -> findButton(cart, "Confirm order") != null);
        findButton(cart, "Confirm order").performClick();
        // The cart activity finishes itself once the order goes through.
        StubBackend.waitFor(cart::isFinishing);
        assertEquals("BOOKED", reservation("CL-2", "C-100").getString("status"));

        // Feeds the cart's result code back to the detail screen without data, which prompts the
        // screen to reload into its booked state.
        shadowOf(screen).receiveResult(cartIntent, shadowOf(cart).getResultCode(), null);
        waitForButtons(screen, "Cancel booking");
    }

    @Test
    public void addToCartReservesAndCheckoutOpensTheCart() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-2");
        behindLicence(screen, PendingTask.CreateCart, PendingTask.AddToCart, PendingTask.GetSession);
        waitForButtons(screen, "Checkout");
        // Adding to the cart only reserves the place; it is not booked until checkout.
        assertEquals("RESERVED", reservation("CL-2", "C-100").getString("status"));
        assertEquals("Reserved in your cart until you check out", text(screen, R.id.status_description));

        press(screen, "Checkout");
        LegendCartActivity cart = start(LegendCartActivity.class, shadowOf(screen).getNextStartedActivity());
        StubBackend.waitFor(() -> findButton(cart, "Confirm order") != null);
        // The cart lists the item added from the detail screen.
        assertNotNull(findText(cart.findViewById(android.R.id.content), "Spin"));
    }

    @Test
    public void aFullClassOffersTheWaitingListToJoinAndLeave() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-3");
        assertEquals(Arrays.asList("Join waiting list"), buttons(screen));
        // A full class shows "Full" in place of a count of free spaces.
        assertEquals("Full", text(screen, R.id.availability_view));

        behindLicence(screen, PendingTask.AddToWaitingList, PendingTask.GetSession);
        waitForButtons(screen, "Leave waiting list");
        assertEquals("You are on the waiting list", text(screen, R.id.status_description));
        // Joining adds the waiting-list count as a second line.
        assertEquals("Full\n1 on the waiting list", text(screen, R.id.availability_view));

        press(screen, "Leave waiting list");
        waitForButtons(screen, "Join waiting list");
        // Leaving is kept on the server as its own status, not by removing the reservation.
        assertEquals("LEFT_WAITING_LIST", reservation("CL-3", "C-100").getString("status"));
    }

    @Test
    public void cancellingShowsTheServersMessageFirstThenFreesThePlace() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-5");
        assertEquals("11 spaces left", text(screen, R.id.availability_view));
        press(screen, "Cancel booking");
        // The server's message about late cancellation is shown first, and nothing is cancelled
        // while the question is open.
        Dialog question = waitForDialog("less than 24 hours");
        assertEquals("BOOKED", reservation("CL-5", "C-100").getString("status"));

        ((android.app.AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForButtons(screen, "Book now");
        assertEquals("CANCELLED", reservation("CL-5", "C-100").getString("status"));
        // Cancelling frees the place, moving from 11 spaces left back to 12.
        assertEquals("12 spaces left", text(screen, R.id.availability_view));
        JSONObject anna = server.seed().getJSONObject("legend").getJSONArray("contacts").getJSONObject(0);
        // The late cancellation adds a strike to the first contact in the seed.
        assertEquals(2, anna.getJSONArray("strikes").length());
    }

    @Test
    public void anotherSlotIsPickedFromTheActivitysSlots() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openSlot();
        screen.findViewById(R.id.pick_another_slot).performClick();
        // The picker is opened for a result, so its intent comes from the for-result queue.
        Intent pickerIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        LegendSlotPickerActivity picker = start(LegendSlotPickerActivity.class, pickerIntent);
        // The picker's content root holds the list, and the list's first child holds the slot
        // rows.
        ViewGroup slots = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        StubBackend.waitFor(() -> ((ViewGroup) slots.getChildAt(0)).getChildCount() > 0);
        ViewGroup rows = (ViewGroup) slots.getChildAt(0);
        // The activity has two slots.
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(1).performClick();
        // The second row carries slot SL-2.
        LegendScheduleItem picked = Parcels.unwrap(shadowOf(picker).getNextStartedActivity().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        assertEquals("SL-2", picked.getSlot().getId());
        shadowOf(screen).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        // Given the picker's result, the detail screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSharedSlotsLinkOpensTheSlotAsAnActivityAndTheChosenFacilityIsBooked() throws Exception {
        signIn();
        LegendActivityScheduleDetails shared = openSlot();
        shared.findViewById(R.id.share_button).performClick();
        StubBackend.waitFor(() -> shadowOf(shared).peekNextStartedActivityForResult() != null);
        // Sharing starts a chooser; the share intent sits inside it with the title and the slot
        // link as text.
        Intent share = shadowOf(shared).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tennis\nclubpoint://legend/activity-slots/SL-1", share.getStringExtra(Intent.EXTRA_TEXT));
        // Opening the shared link from a detail screen starts another detail screen for the slot.
        shared.openDeepLink("clubpoint://legend/activity-slots/SL-1");
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class, shadowOf(shared).getNextStartedActivity());
        StubBackend.waitFor(() -> "Tennis".equals(text(screen, R.id.legend_schedule_details_title)) && !buttons(screen).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pick_another_slot).getVisibility());

        screen.findViewById(R.id.facility_selector).performClick();
        // Idling the main looper lets the facility dialog fragment show before it is looked up by
        // tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("LegendFacilityPickerDialog");
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 1, 1);
        // The list position picked maps to the second facility, whose name the screen then shows.
        assertEquals("Court 2", text(screen, R.id.selected_facility));

        // This slot's cart pass ends by reading the reservation details, not the session.
        behindLicence(screen, PendingTask.CreateCart, PendingTask.AddToCart, PendingTask.ReservationDetails);
        waitForButtons(screen, "Checkout");
        // The reservation on the server records the facility picked in the dialog.
        assertEquals("F-11", reservation("SL-1", "C-100").getString("facility"));
    }

    @Test
    public void aSlotWhoseStartCantBeReadIsStillRead() throws Exception {
        ActivitySlot slot = new ActivitySlot(new JSONObject().put("identifier", "SL-9").put("startDate", "2026-12-18T10:00:00Z")
                .put("duration", "PT1H").put("offer", new JSONArray().put(new JSONObject().put("name", "Court"))));
        // The offer is given as an array, and the slot must still yield its first offer's name.
        assertEquals("Court", slot.getOffer().getName());
    }

    @Test
    public void favouriteIsStoredAndRemoved() throws Exception {
        LegendActivityScheduleDetails screen = openClass("CL-1");
        screen.findViewById(R.id.favourites_button).performClick();
        // Realm is queried straight after the click, so the favourite is written during the click
        // itself.
        MFFavourite favourite = Realm.getDefaultInstance().where(MFFavourite.class).equalTo("id", "A-1").findFirst();
        assertNotNull(favourite);

        screen.findViewById(R.id.favourites_button).performClick();
        // A second click removes the same favourite.
        assertNull(Realm.getDefaultInstance().where(MFFavourite.class).equalTo("id", "A-1").findFirst());
    }

    @Test
    public void shareAndCalendarUseTheServersLink() throws Exception {
        LegendActivityScheduleDetails screen = openClass("CL-1");
        screen.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser for a result, which arrives in the background.
        StubBackend.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Morning yoga\nclubpoint://legend/CL-1", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.add_to_calendar_button).performClick();
        StubBackend.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent calendar = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        // The calendar event's description holds the same server link that sharing uses.
        assertEquals("clubpoint://legend/CL-1", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void loggingInFromTheMenuStoresTheMemberAndReloads() throws Exception {
        LegendActivityScheduleDetails screen = openClass("CL-1");
        shadowOf(screen).clickMenuItem(R.id.login);
        // The login menu item opens the login activity for a result.
        Intent loginIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        LegendAzureLoginActivity login = start(LegendAzureLoginActivity.class, loginIntent);

        // the sign-in page's form, answered by the stub server with the app's callback
        HttpURLConnection form = (HttpURLConnection) new URL(server.url()
                + "/legend/login/token?code=anna&password=anna-pass&redirectUri=clubpoint%3A%2F%2Foauth-callback").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the login activity as the app's callback.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        login.processLegendAppHook(form.getHeaderField("Location"));
        assertTrue(login.isFinishing());

        // The login's result code and intent go back to the detail screen, which stores the member
        // and reloads.
        shadowOf(screen).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitForDialog("You are signed in.");
        AppUser user = AppUser.getUserByProviderId("9");
        assertEquals("anna", user.getUserName());
        // The member id and contact details come from the contact the screen reads after sign-in.
        assertEquals("C-100", user.getMemberId());
        assertEquals("Anna", new JSONObject(user.getMetaData()).getString("firstName"));
        // After the reload the signed-in user's debt shows as a banner.
        StubBackend.waitFor(() -> screen.findViewById(R.id.debt_banner).getVisibility() == View.VISIBLE);
    }

    @Test
    public void strikesAndDebtsShowTheirBannersAndSheets() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-1");
        StubBackend.waitFor(() -> screen.findViewById(R.id.strike_banner).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.debt_banner).getVisibility() == View.VISIBLE);
        assertEquals("You have strikes for missed bookings.", text(screen, R.id.strike_bannerText));
        assertEquals("You have an outstanding balance.", text(screen, R.id.debt_bannerText));

        screen.findViewById(R.id.strike_banner).performClick();
        // Idling the main looper lets the sheet dialog show before its views are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Strike counts are matched exactly; the debt sheet below is matched by a substring
        // because its row holds more text.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Active strikes: 1. Strikes left before a ban: 2."));
        screen.findViewById(R.id.debt_banner).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findTextContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Locker rent, November"));
    }

    @Test
    public void theStatusMergesTheMembersAndLinkedMembersBookings() throws Exception {
        signIn();
        LegendActivityScheduleDetails first = openClass("CL-1");
        // Loads the user's linked members into the App singleton, and two are expected.
        first.getLegendMembersList();
        StubBackend.waitFor(() -> App.instance().getLegendContactMembers().size() == 2);

        // opened with the item as the class list has it
        HttpURLConnection get = (HttpURLConnection) new URL(server.url() + "/legend/items/CL-4").openConnection();
        // The item is built from the server's own JSON, as the class list would pass it, instead
        // of opening by id.
        LegendScheduleItem item = new LegendScheduleItem(new JSONObject(new String(get.getInputStream().readAllBytes(), "UTF-8")));
        LegendActivityScheduleDetails screen = start(LegendActivityScheduleDetails.class,
                detail().putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item)));
        StubBackend.waitFor(() -> "Booked for you and others".equals(text(screen, R.id.status)));
        // The status sums the tickets booked by the user and by the linked members.
        assertTrue(text(screen, R.id.status_description).contains("Total booked : 2 tickets"));
    }

    @Test
    public void aTicketedClassListsItsTicketPrices() throws Exception {
        LegendActivityScheduleDetails screen = openClass("CL-4");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.base_price_wrapper).getVisibility());
        // Two ticket prices are listed, and the single price row is hidden.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.ticket_price_recycler_view)).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.group_price).getVisibility());
    }

    @Test
    public void theLicenceRefusalReachesTheUser() throws Exception {
        signIn();
        LegendActivityScheduleDetails screen = openClass("CL-1");
        press(screen, "Book now");
        ((android.app.AlertDialog) waitForDialog("Do you want to book")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without behindLicence the stub's licence refusal runs, and its message from the seed is
        // shown to the user.
        waitForDialog(server.seed().getJSONObject("licence").getString("message"));
        // The refused check leaves no reservation on the server.
        assertNull(reservation("CL-1", "C-100"));
    }

    private static Button findButton(Activity screen, String label) {
        View view = findText(screen.findViewById(android.R.id.content), label);
        // Returns the matched view only when it is a Button, else null.
        return view instanceof Button ? (Button) view : null;
    }

    private static TextView findText(View view, String text) {
        TextView found = findTextContaining(view, text);
        // Takes the first view in depth-first order whose text contains the string, and keeps it
        // only when the whole text equals it; otherwise returns null.
        return found != null && text.contentEquals(found.getText()) ? found : null;
    }

    private static TextView findTextContaining(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        // The loop condition re-checks instanceof, so leaf views skip the search of children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findTextContaining(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

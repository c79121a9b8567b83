/*
 * Drives the attendee selection screen end to end under Robolectric against the stub backend. A
 * signed-in user is stored in Realm, and the schedule detail screen for item CL-6 is opened and
 * booked. Queued tasks are then run by reflection, as a granted licence check would run them, and
 * the attendee screen is built from the intent the detail screen started for result. Helpers open
 * each ticket's bottom sheet by header position, tap member rows and the guest plus button, apply,
 * and read the list back as "[header]" or "name price" strings. The tests check prices, totals,
 * places, age limits and the reservations recorded in the server's seed JSON.
 */
package com.albelix.legend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.StubBackend;
import com.albelix.legend.LegendActivityScheduleDetails.PendingTask;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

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
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegendAttendeeSelectionActivityTest {
    /**
     * Started fresh in setUp and stopped in tearDown; its seed() JSON is both the data the app
     * loads and the place where reservations appear.
     */
    private StubServer server;
    /**
     * Kept by openAttendees so the first test can hand the attendee screen's result back to the
     * screen that started it.
     */
    private LegendActivityScheduleDetails detail;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        // Deleting every AppUser undoes signIn, so the next test starts signed out;
        // clearLegendContactMembers empties the app-wide contact list that booking for others
        // fills.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AppUser.class).findAll().deleteAllFromRealm());
        App.instance().clearLegendContactMembers();
        server.stop();
    }

    /** Anna signed in, her contact stored as the sign-in stores it. */
    private static void signIn() {
        // Provider id "9" matches module.providerId in openAttendees; the first and last names in
        // the metadata JSON are what the rows show as "Anna Berg".
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = realm.createObject(AppUser.class);
            user.setProviderId("9");
            user.setUserName("anna");
            user.setPassword("anna-token");
            user.setMemberId("C-100");
            user.setMetaData("{\"fName\":\"Anna\",\"lName\":\"Berg\",\"birthday\":\"1985-04-12\"}");
        });
    }

    /** Runs these steps once the screen's queue is empty, as a granted licence check would. */
    private static void behindLicence(Activity screen, PendingTask... steps) throws Exception {
        // Reads the private "tasks" list by reflection and waits until the screen has drained
        // whatever it queued itself, so the replacement does not overwrite work still pending. A
        // renamed field or method fails only at run time, with NoSuchFieldException or
        // NoSuchMethodException.
        Field tasks = screen.getClass().getDeclaredField("tasks");
        tasks.setAccessible(true);
        StubBackend.waitFor(() -> {
            try {
                return ((ArrayList<?>) tasks.get(screen)).isEmpty();
            } catch (IllegalAccessException e) {
                // Wraps the checked exception so the waitFor condition can throw it and fail the
                // test.
                throw new AssertionError(e);
            }
        });
        // Arrays.asList is fixed-size, so the steps are copied into an ArrayList the screen can
        // empty as it runs them.
        tasks.set(screen, new ArrayList<>(Arrays.asList(steps)));
        Method trigger = screen.getClass().getDeclaredMethod("triggerPendingTasks");
        trigger.setAccessible(true);
        trigger.invoke(screen);
    }

    /** Anna signed in, the detail screen of Family climbing, Book pressed and the licence passed: the attendee screen it opens. */
    private LegendAttendeeSelectionActivity openAttendees() throws Exception {
        signIn();
        LegendModule module = new LegendModule();
        // Provider 9 ties the module to the stored user; both flags are set to true for the guest
        // and group-booking flow these tests walk through.
        module.providerId = 9;
        module.isTicketedWithGuests = true;
        module.contactGroupBookings = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegendActivityScheduleDetails.class)
                .putExtra(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, module))
                .putExtra("detail_view_article_id", "CL-6");
        // setup() runs create, start and resume, so the detail screen starts loading CL-6 from the
        // stub right away.
        detail = Robolectric.buildActivity(LegendActivityScheduleDetails.class, intent).setup().get();
        Button book = detail.findViewById(R.id.action_button_1);
        // Clicking before the item has loaded would hit a button that is hidden or has another
        // label, so the wait requires both visibility and the "Book" text.
        StubBackend.waitFor(() -> book.getVisibility() == View.VISIBLE && "Book".contentEquals(book.getText()));
        book.performClick();
        // Contacts are fetched before BookForOthers runs; the BookForOthers step is what starts
        // the attendee screen.
        behindLicence(detail, PendingTask.GetContactMembers, PendingTask.BookForOthers);
        // Peeking leaves the intent queued, so the first test can still take it later with
        // getNextStartedActivityForResult and deliver the result.
        StubBackend.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        LegendAttendeeSelectionActivity screen = Robolectric.buildActivity(LegendAttendeeSelectionActivity.class,
                shadowOf(detail).peekNextStartedActivityForResult().intent).setup().get();
        // A non-null userIdForGuest is taken as the sign that the attendee screen has finished its
        // own loading.
        StubBackend.waitFor(() -> screen.userIdForGuest != null);
        return screen;
    }

    private static View row(RecyclerView list, int position) {
        // Measuring 1000 px wide and up to 4000 px tall, then laying out, makes the list bind
        // enough rows for the lookup; a position outside the bound rows returns null and the call
        // throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a ticket's sheet from its header row (at this position). */
    private static RecyclerView sheet(LegendAttendeeSelectionActivity screen, int header) throws Exception {
        // The wait covers both the fragment being added and its view being created, since the
        // sheet's list is read from that view.
        row(screen.findViewById(R.id.guest_recycler_view), header).findViewById(R.id.edit_icon_wrapper).performClick();
        StubBackend.waitFor(() -> sheetFragment(screen) != null && sheetFragment(screen).getView() != null);
        return sheetFragment(screen).getView().findViewById(R.id.bottom_sheet_recycler_view);
    }

    private static LegendAttendeeFragment sheetFragment(LegendAttendeeSelectionActivity screen) {
        // Returns null once the sheet has been closed, which pick relies on.
        return (LegendAttendeeFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LegendAttendeeFragment).findFirst().orElse(null);
    }

    /** Taps these members' rows (Anna, Lena, Olof, Guest), + on the guest row, then Apply. */
    private static void pick(LegendAttendeeSelectionActivity screen, RecyclerView sheet, int guests, int... members) throws Exception {
        // For example, pick(screen, sheet, 2, 0, 2) taps rows 0 and 2 (Anna and Olof), presses +
        // twice on row 3 and then applies.
        for (int member : members) {
            row(sheet, member).performClick();
        }
        for (int i = 0; i < guests; i++) {
            row(sheet, 3).findViewById(R.id.plus_button).performClick();
        }
        sheetFragment(screen).getView().findViewById(R.id.apply_button).performClick();
        // The screen empties contactMemberList after Apply, so both conditions mark the sheet's
        // changes as done.
        StubBackend.waitFor(() -> sheetFragment(screen) == null && screen.contactMemberList.isEmpty());
    }

    /** The attendee rows: name and price. */
    private static ArrayList<String> rows(LegendAttendeeSelectionActivity screen) {
        RecyclerView list = screen.findViewById(R.id.guest_recycler_view);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView name = row.findViewById(R.id.guest_name);
            // Header rows have no guest_name view and come out as "[Adult]"; attendee rows come
            // out as, for example, "Anna Berg £10.00".
            rows.add(name == null ? "[" + ((TextView) row.findViewById(R.id.ticket_header_name)).getText() + "]"
                    : name.getText() + " " + ((TextView) row.findViewById(R.id.guest_price)).getText());
        }
        return rows;
    }

    /** Family climbing's reservations on the stub server. */
    private ArrayList<String> reservations() throws Exception {
        // Each matching entry becomes "contact status ticketTypeId"; optInt gives 0 when an entry
        // has no ticket type.
        JSONArray all = server.seed().getJSONObject("legend").getJSONArray("reservations");
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getString("item").equals("CL-6")) {
                found.add(r.getString("contact") + " " + r.getString("status") + " " + r.optInt("ticketTypeId"));
            }
        }
        return found;
    }

    @Test
    public void membersAndGuestsAreAddedToTheCartAtTheirOwnPrices() throws Exception {
        // The assertion catches a reorder of the seeded items, since index 5 is assumed to be
        // Family climbing.
        JSONObject climbing = server.seed().getJSONObject("legend").getJSONArray("items").getJSONObject(5);
        assertEquals("CL-6", climbing.getString("identifier"));
        // This runs before openAttendees, so the screen loads the changed offer.
        climbing.getJSONArray("offers").getJSONObject(0).put("restriction", new JSONObject()); // an adult ticket without limits
        LegendAttendeeSelectionActivity screen = openAttendees();
        // The continue button stays disabled until at least one attendee is added.
        assertFalse(screen.findViewById(R.id.action_button_1).isEnabled());

        // The Adult section fills positions 0 to 3 ([Adult], Anna, Olof, Guest x 2), which moves
        // the Child header to position 4 for the second sheet, where Lena is row 1.
        pick(screen, sheet(screen, 0), 2, 0, 2);
        pick(screen, sheet(screen, 4), 0, 1);
        // Olof and Lena at the linked-member rates the server gives when acting for them
        assertEquals(Arrays.asList("[Adult]", "Anna Berg £10.00", "Olof Berg £7.00", "Guest x 2 £24.00", "[Child]", "Lena Berg £3.00"), rows(screen));
        // 10.00 + 7.00 + 24.00 (two guests at 12.00) + 3.00 gives 44.00.
        assertEquals("£44.00", ((TextView) screen.findViewById(R.id.total_price)).getText().toString());
        // scrolled in a one-pixel window, the Child header takes the Adult header's row, which had no tooltip
        RecyclerView list = screen.findViewById(R.id.guest_recycler_view);
        // Stepping through positions 0 to 4 in a one-pixel window makes the Child header reuse the
        // Adult header's view holder, so the check below shows the icon is set on binding rather
        // than left over from the reused row.
        for (int i = 0; i <= 4; i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1);
        }
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.info_icon_wrapper).getVisibility());

        // The first tap shows the acknowledgement dialog. The lookups depend on its layout's child
        // order: child 2 holds the message and child 3 is the control that confirms.
        screen.findViewById(R.id.action_button_1).performClick();
        Dialog acknowledgement = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) ((ViewGroup) acknowledgement.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.legend_acknowledgment_alert_msg), ((TextView) content.getChildAt(2)).getText().toString());
        content.getChildAt(3).performClick();
        // the licence check runs next and the stub's refuses: its message reaches the member
        String refusal = server.seed().getJSONObject("licence").getString("message");
        // The wait passes only once the latest dialog's message equals the licence message from
        // the seed.
        StubBackend.waitFor(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return shown != null && refusal.contentEquals(shown.getText());
        });
        // the guests acknowledged, a second tap goes to the licence check again
        Dialog refused = ShadowDialog.getLatestDialog();
        refused.dismiss();
        // Comparing against the dismissed dialog proves that a new refusal appeared, with no
        // second acknowledgement shown first.
        screen.findViewById(R.id.action_button_1).performClick();
        StubBackend.waitFor(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return ShadowDialog.getLatestDialog() != refused && shown != null && refusal.contentEquals(shown.getText());
        });

        // Stands in for a granted licence: the cart is created, then filled, then the screen
        // navigates and finishes.
        behindLicence(screen, PendingTask.CreateCart, PendingTask.AddToCart, PendingTask.Navigation);
        StubBackend.waitFor(screen::isFinishing);
        // Anna (C-100) and Olof (C-102) hold adult tickets of type 1, the two guests both hold
        // type 1 under G-1, and Lena (C-101) holds the child type 2, so there are five entries.
        assertEquals(Arrays.asList("C-100 RESERVED 1", "C-102 RESERVED 1", "G-1 RESERVED 1", "G-1 RESERVED 1", "C-101 RESERVED 2"), reservations());
        assertEquals(42, shadowOf(screen).getResultCode());

        // Delivers the attendee screen's result code 42 and its intent to the detail screen, which
        // then shows the item as "Full".
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, 42, shadowOf(screen).getResultIntent());
        StubBackend.waitFor(() -> "Full".equals(((TextView) detail.findViewById(R.id.availability_view)).getText().toString()));
    }

    @Test
    public void theSheetKeepsToThePlacesLeftAndTheAgeLimits() throws Exception {
        LegendAttendeeSelectionActivity screen = openAttendees();
        Locale locale = Locale.getDefault();
        // The German default is restored in finally, so later code and tests keep the original
        // locale even if opening the sheet throws.
        Locale.setDefault(Locale.GERMANY); // ages are worked out on a German device too
        RecyclerView adult;
        try {
            adult = sheet(screen, 0);
        } finally {
            Locale.setDefault(locale);
        }
        // Tapping Lena adds nothing, so the rows asserted below do not include her.
        row(adult, 1).performClick(); // Lena is too young for an adult ticket
        // Plus is pressed four times, but only three guests are added: five places minus Anna and
        // Olof leaves three.
        pick(screen, adult, 4, 0, 2); // five places: Anna, Olof and three guests
        // Three guests at 12.00 each gives 36.00.
        assertEquals(Arrays.asList("[Adult]", "Anna Berg £10.00", "Olof Berg £7.00", "Guest x 3 £36.00", "[Child]"), rows(screen));

        // With no place left, Lena's tap adds nothing and the Child section stays empty.
        pick(screen, sheet(screen, 4), 0, 1); // no place left for Lena
        // 10.00 + 7.00 + 36.00 gives 53.00, so nothing for Lena was added.
        assertEquals("£53.00", ((TextView) screen.findViewById(R.id.total_price)).getText().toString());
    }
}

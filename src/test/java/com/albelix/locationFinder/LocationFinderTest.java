/*
 * Tests the location finder and the location detail screen under Robolectric against the stub
 * backend. It covers opening the finder from the fourth home tile, listing the seeded locations
 * with their distances, detail rows and their call, website, directions and email intents, saving
 * and unsaving through the saved tab, the swipe-to-bin action, a website no app opens, and an
 * error with retry. Every activity is built through build(), so tearDown can end each one's
 * lifecycle. Deleting locations.db in tearDown keeps saved locations from carrying over to the
 * next test.
 */
package com.albelix.locationFinder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.albelix.StubBackend;
import com.albelix.home.MainActivity;
import com.albelix.locationFinder.requests.LocationsDataSource;
import com.albelix.point.R;
import com.albelix.utils.FlashMessage;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that build() creates, in creation order, for tearDown.
     */
    private final ArrayList<ActivityController<?>> controllers = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Pause, stop and destroy follow the lifecycle order, so each test's activities are
            // ended before the next test starts.
            controller.pause().stop().destroy();
        }
        app.deleteDatabase("locations.db");
        server.stop();
    }

    private <T extends android.app.Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // setup() runs create, start and resume before the controller is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /** The finder as its home tile opens it, once it shows the club's locations. */
    private ActivityController<LocationFinderActivity> openFinder() throws Exception {
        MainActivity main = build(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        // Tile index 3 is the finder's tile, so there must be more than three tiles before
        // clicking.
        StubBackend.waitFor(() -> tiles.getChildCount() > 3);
        tiles.getChildAt(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationFinderActivity.class.getName(), intent.getComponent().getClassName());
        return showing(build(LocationFinderActivity.class, intent));
    }

    private static ActivityController<LocationFinderActivity> showing(ActivityController<LocationFinderActivity> finder) throws Exception {
        RecyclerView list = finder.get().findViewById(R.id.recycler_view);
        FlashMessage flash = finder.get().findViewById(R.id.flash_message);
        // Returns on either outcome, rows or an error message, so the same helper serves both the
        // success tests and the error test.
        StubBackend.waitFor(() -> list.getChildCount() > 0 || flash.getVisibility() == View.VISIBLE);
        return finder;
    }

    /** The first location's screen, as a tap on its row opens it. */
    private LocationDetailView openDetail(LocationFinderActivity finder) {
        RecyclerView list = finder.findViewById(R.id.recycler_view);
        // The first child is the first location's row; getNextStartedActivity removes the intent
        // it returns from the queue.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(finder).getNextStartedActivity();
        assertEquals(LocationDetailView.class.getName(), intent.getComponent().getClassName());
        return build(LocationDetailView.class, intent).get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private RecyclerView savedList(LocationFinderActivity finder) {
        TabLayout tabs = finder.findViewById(R.id.tabs);
        // Index 1 is the saved tab; idling the main looper runs the posted tab switch and list
        // binding before the rows are read.
        tabs.getTabAt(1).select();
        RecyclerView saved = finder.findViewById(R.id.favourites_view);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return saved;
    }

    @Test
    public void theHomeTileOpensTheClubsLocationsWithTheirDistance() throws Exception {
        // Coarse permission plus a last known GPS fix at 59.3326, 18.0770 give the finder a
        // position, so each row shows a distance from it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3326);
        here.setLongitude(18.0770);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LocationFinderActivity finder = openFinder().get();
        assertEquals("Find us", finder.getTitle().toString());
        RecyclerView list = finder.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Harbour Sports Club City", text(first, R.id.title));
        assertEquals("Strandvagen 1, Stockholm", text(first, R.id.address));
        // The first location is shown at 0 m from that fix and the second at 5.3 km.
        assertEquals("0 m", text(first, R.id.distance));
        assertEquals("5.3 km", text(list.getChildAt(1), R.id.distance));
    }

    @Test
    public void aTapOpensTheLocationsDetail() throws Exception {
        LocationDetailView detail = openDetail(openFinder().get());
        assertEquals("Harbour Sports Club City", detail.getTitle().toString());
        RecyclerView rows = detail.findViewById(R.id.recycler_view);
        // Five rows: row 1 holds the full address with postcode and row 4 holds the email address.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Strandvagen 1, 114 51 Stockholm", text(rows.getChildAt(1), R.id.title));
        assertEquals("city@club.example", text(rows.getChildAt(4), R.id.title));
    }

    @Test
    public void callWebsiteEmailAndDirectionsStartTheirIntents() throws Exception {
        LocationDetailView detail = openDetail(openFinder().get());
        RecyclerView rows = detail.findViewById(R.id.recycler_view);
        detail.findViewById(R.id.call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL opens the dialler with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+4681234567"), call.getData());

        detail.findViewById(R.id.website).performClick();
        assertEquals(Uri.parse("https://club.example/city"), shadowOf(detail).getNextStartedActivity().getData());

        rows.getChildAt(1).performClick();
        Intent directions = shadowOf(detail).getNextStartedActivity();
        // The navigation query uses the short address without the postcode, not the text shown in
        // the row, and the package restricts the intent to Maps.
        assertEquals("google.navigation:q=Strandvagen 1, Stockholm", directions.getData().toString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());

        rows.getChildAt(4).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("city@club.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void saveAddsTheLocationToTheSavedListAndUnsaveRemovesIt() throws Exception {
        ActivityController<LocationFinderActivity> finder = openFinder();
        LocationDetailView detail = openDetail(finder.get());
        View save = detail.findViewById(R.id.save);
        save.performClick();
        // One tap both relabels the button and marks it selected; a second tap reverses both.
        assertEquals("Saved", text(save, R.id.title_save));
        assertTrue(save.isSelected());

        // Pausing and resuming the finder makes it show the newly saved location in its saved tab.
        finder.pause().resume();
        RecyclerView saved = savedList(finder.get());
        assertEquals(1, saved.getAdapter().getItemCount());
        assertEquals("Harbour Sports Club City", text(saved.getChildAt(0), R.id.club_list_item_title));
        // The saved row puts the city before the street, the reverse of the finder list's address
        // line.
        assertEquals("Stockholm, Strandvagen 1", text(saved.getChildAt(0), R.id.club_list_item_desc));

        save.performClick();
        assertEquals("Save", text(save, R.id.title_save));
        finder.pause().resume();
        // The same list object is reused: after a resume it shows no rows and the empty view
        // appears.
        assertEquals(0, saved.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, finder.get().findViewById(R.id.favourites_empty).getVisibility());
    }

    @Test
    public void theBinRemovesASavedRow() throws Exception {
        // Both favourites are written straight to the data source before the finder opens, so the
        // saved tab starts with two rows.
        LocationsDataSource dataSource = new LocationsDataSource(app);
        for (int i = 0; i < 2; i++) {
            dataSource.addToFavourites(new Location(server.seed().getJSONArray("locations").getJSONObject(i)));
        }
        ActivityController<LocationFinderActivity> controller = openFinder();
        LocationFinderActivity finder = controller.get();
        RecyclerView saved = savedList(finder);
        View row = saved.getChildAt(0);
        View trash = row.findViewById(R.id.trash);
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp at y = 20: a press at x = 300 drags left to x =
        // 100, a 200 px swipe that opens the row.
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 100}}) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], event[1], 20, 0));
        }
        assertTrue(trash.getWidth() > 0);
        // The row is opened exactly to the bin's width, within half a pixel.
        assertEquals(-trash.getWidth(), row.findViewById(R.id.item_container).getTranslationX(), 0.5f);

        trash.performClick();
        assertEquals(1, saved.getAdapter().getItemCount());
        // Only the first row is removed: L-2 remains in storage and the empty view stays hidden.
        assertEquals("L-2", dataSource.getFavourites().get(0).getId());
        assertEquals(1, dataSource.getFavourites().size());
        assertEquals(View.GONE, finder.findViewById(R.id.favourites_empty).getVisibility());
        // back on the screen, the row that moved up is shown closed
        controller.pause().resume();
        // Idling runs the rebinding posted by the resume before the translation is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, saved.getChildAt(0).findViewById(R.id.item_container).getTranslationX(), 0.5f);
    }

    @Test
    public void aWebsiteThatNoAppOpensLeavesTheScreenAsItIs() throws Exception {
        // A website without a scheme, combined with checkActivities(true), makes Robolectric throw
        // ActivityNotFoundException when no activity resolves the intent; the test checks that the
        // screen keeps running.
        server.seed().getJSONArray("locations").getJSONObject(0).put("websiteUrl", "club.example/city");
        LocationDetailView detail = openDetail(openFinder().get());
        shadowOf(app).checkActivities(true);
        detail.findViewById(R.id.website).performClick();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void anErrorOffersRetryAndWithoutTheDevicesLocationNoDistanceShows() throws Exception {
        // Club id 2 makes the stub answer with "Unknown club"; the finder is built from a plain
        // intent and skips the home screen.
        server.seed().getJSONObject("club").put("id", 2);
        LocationFinderActivity finder = showing(build(LocationFinderActivity.class, new Intent(app, LocationFinderActivity.class))).get();
        FlashMessage flash = finder.findViewById(R.id.flash_message);
        assertEquals("Unknown club", ((TextView) flash.getChildAt(0)).getText().toString());

        server.seed().getJSONObject("club").put("id", 1);
        // The retry button is the flash message's third child; club id 1 is restored first, so the
        // retry loads both locations.
        flash.getChildAt(2).performClick();
        RecyclerView list = finder.findViewById(R.id.recycler_view);
        StubBackend.waitFor(() -> list.getChildCount() == 2);
        // No location permission is granted in this test, so the distance text stays empty.
        assertEquals("", text(list.getChildAt(0), R.id.distance));
    }
}

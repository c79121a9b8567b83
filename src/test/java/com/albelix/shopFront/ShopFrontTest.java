/*
 * Robolectric tests of the shop front, reached the way a user reaches it: startApp launches the
 * home screen from the launcher intent and waits for its tiles, and openShopFront taps the sixth
 * tile. tapRow lays out the shop-front list, taps a row and returns the intent that tap started;
 * start then launches that screen and waits until it lists rows or shows its flash message. Some
 * tests edit the server's seed JSON to hide a feature or remove the shop front, and pullToRefresh
 * reaches the swipe listener through reflection.
 */
package com.albelix.shopFront;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.StubBackend;
import com.albelix.home.MainActivity;
import com.albelix.point.R;
import com.albelix.utils.FlashMessage;

import java.lang.reflect.Field;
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

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopFrontTest {
    private StubServer server;
    /**
     * Every screen started in a test; tearDown destroys each before stopping the server.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** A screen started by this intent, once its list has rows or its flash message shows. */
    private <A extends Activity> A start(Class<A> cls, Intent intent) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        A screen = controller.get();
        // Returns once the list has rows or the flash shows, so error and empty answers return as
        // well.
        StubBackend.waitFor(() -> rows(screen) > 0 || flash(screen).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The app from its start, once its home screen shows its tiles. */
    private MainActivity startApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent is given to MainActivity, so the app starts as it does from the home
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        controllers.add(controller);
        LinearLayout tiles = controller.get().findViewById(R.id.home_tiles);
        StubBackend.waitFor(() -> tiles.getChildCount() > 0);
        return controller.get();
    }

    private static int rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // 0 when the screen has no list view, so the check also works on screens without one.
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    private static FlashMessage flash(Activity screen) {
        return screen.findViewById(R.id.flash_message);
    }

    /** The app from its start, with the shop-front tile tapped and the shop front loaded. */
    private MainActivity openShopFront() throws Exception {
        MainActivity main = startApp();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        // Fails early with the tile's text if the shop front is no longer the sixth tile.
        assertEquals("Shop front", ((TextView) tiles.getChildAt(5)).getText().toString());
        tiles.getChildAt(5).performClick();
        // Runs the work the tap posted, such as adding the shop-front fragment, before polling for
        // its list.
        shadowOf(Looper.getMainLooper()).idle();
        StubBackend.waitFor(() -> rows(main) > 0 || flash(main).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The screen that a tap on this row of the shop front starts. */
    private Intent tapRow(int position) throws Exception {
        MainActivity main = openShopFront();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // measure(0, 0) is UNSPECIFIED in both directions; the layout at 1000 by 4000 then creates
        // row views, which findViewHolderForAdapterPosition needs in order not to return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Reads the intent the row click recorded; null if the row started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the condition stops the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Ticks these tags in the filter sheet of the tag screen, then taps Apply or Cancel. */
    private static void filter(TagListActivity tag, int button, String... tags) throws Exception {
        tag.findViewById(R.id.filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = ((FragmentActivity) tag).getSupportFragmentManager().getFragments();
        // The last fragment added is taken as the filter sheet, which the idle above has just
        // attached.
        View sheet = fragments.get(fragments.size() - 1).getView();
        for (String name : tags) {
            find(sheet, name).performClick();
        }
        // The button id chooses Apply or Cancel; idling afterwards runs what the choice posts.
        sheet.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pullToRefresh(Activity screen) throws Exception {
        // The refresh listener sits in a private field of SwipeRefreshLayout; calling onRefresh on
        // it runs the screen's refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_container))).onRefresh();
    }

    @Test
    public void theShopFrontShowsItsSectionsAndItsBottomNavigationByTheServersFlags() throws Exception {
        MainActivity main = openShopFront();
        // Nine rows of sections come from the seed's first front.
        assertEquals(9, rows(main));
        // The tab fragment is looked up by the tag name PlayListFragment declares for it.
        ShopFrontTabFragment tab = (ShopFrontTabFragment) main.getSupportFragmentManager().findFragmentByTag(PlayListFragment.PLAYLIST_TAB_FRAGMENT_NAME);
        assertEquals(View.VISIBLE, tab.bottomNavigationView.getVisibility());
        assertTrue(tab.bottomNavigationView.getMenu().findItem(R.id.action_filter).isVisible());
        assertTrue(tab.bottomNavigationView.getMenu().findItem(R.id.action_history).isVisible());

        // With favourites off in the seed, a refresh hides the history item while the filter item
        // stays.
        server.seed().getJSONObject("shopFront").getJSONArray("fronts").getJSONObject(0).put("favouritesEnabled", false);
        pullToRefresh(main);
        StubBackend.waitFor(() -> !tab.bottomNavigationView.getMenu().findItem(R.id.action_history).isVisible());
        assertTrue(tab.bottomNavigationView.getMenu().findItem(R.id.action_filter).isVisible());
    }

    @Test
    public void aCollectionShowsItsHeaderAndItems() throws Exception {
        // Row 3 is a collection, opened by its id with its header and four items.
        Intent intent = tapRow(3);
        assertEquals("col-1", intent.getStringExtra("detail_view_article_id"));
        PlayListViewAllActivity collection = start(PlayListViewAllActivity.class, intent);
        assertEquals("Classes", text(collection, R.id.mf_playitem_title));
        assertEquals("Group classes at the club.", text(collection, R.id.description_view));
        assertEquals(4, rows(collection));
    }

    @Test
    public void aTagShowsItsHeaderAndItems() throws Exception {
        // Row 1 is a tag with three items and a visible filter button.
        TagListActivity tag = start(TagListActivity.class, tapRow(1));
        assertEquals("Yoga", text(tag, R.id.mf_playitem_title));
        assertEquals("Stretch and breathe", text(tag, R.id.sub_view));
        assertEquals(3, rows(tag));
        assertEquals(View.VISIBLE, tag.findViewById(R.id.filter).getVisibility());
    }

    @Test
    public void aFilterNarrowsTheItemsAndRestylesTheButton() throws Exception {
        TagListActivity tag = start(TagListActivity.class, tapRow(1));
        filter(tag, R.id.filter_apply, "Early morning");
        StubBackend.waitFor(() -> rows(tag) == 1);
        // A narrowed filter gives one row and turns the filter button's text white.
        assertEquals(Color.WHITE, ((TextView) tag.findViewById(R.id.filter)).getCurrentTextColor());
    }

    @Test
    public void cancelLeavesTheFilterAsItWas() throws Exception {
        TagListActivity tag = start(TagListActivity.class, tapRow(1));
        filter(tag, R.id.filter_cancel, "Beginner");
        // Cancel discards the ticked tag, so the three rows stay.
        assertEquals(3, rows(tag));
    }

    @Test
    public void anEmptyAnswerShowsNoResults() throws Exception {
        TagListActivity tag = start(TagListActivity.class, tapRow(1));
        // These two tags together match nothing: the no-results title shows and the retry button
        // (child 2) is hidden.
        filter(tag, R.id.filter_apply, "Advanced", "Morning");
        StubBackend.waitFor(() -> flash(tag).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(tag));
        assertTrue(find(flash(tag), tag.getString(R.string.search_no_results_title_label)) != null);
        assertEquals(View.GONE, flash(tag).getChildAt(2).getVisibility());
    }

    @Test
    public void aServerErrorShowsTheFlashMessageWithRetry() throws Exception {
        JSONArray fronts = server.seed().getJSONObject("shopFront").getJSONArray("fronts");
        JSONObject front = fronts.getJSONObject(0);
        // Removing the front makes the server answer "Shop front not found".
        fronts.remove(0);
        MainActivity main = openShopFront();
        assertTrue(find(flash(main), "Shop front not found") != null);
        // Putting the front back before the retry tap lets the retried load return nine rows.
        fronts.put(front);
        flash(main).getChildAt(2).performClick();
        StubBackend.waitFor(() -> rows(main) == 9);
        // Runs the posted UI update that hides the flash message before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flash(main).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deepLinksOpenATagAndACollection() throws Exception {
        MainActivity main = startApp();
        // A tag link with a shop-front and filter-config query opens the tag screen with its
        // filter button.
        main.openDeepLink("clubpoint://tag/t-spin?shopFrontId=col-1&filterConfigId=fc-1");
        TagListActivity tag = start(TagListActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Spin", text(tag, R.id.mf_playitem_title));
        assertEquals(View.VISIBLE, tag.findViewById(R.id.filter).getVisibility());

        // A collection link opens the collection screen with one item.
        main.openDeepLink("clubpoint://collection/col-2");
        PlayListViewAllActivity collection = start(PlayListViewAllActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Club shop", text(collection, R.id.mf_playitem_title));
        assertEquals(1, rows(collection));
    }
}

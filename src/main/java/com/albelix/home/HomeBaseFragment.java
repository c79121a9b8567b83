/*
 * Base of the home screen: it inflates the layout and keeps its views, builds a button tile for
 * each module named in homeLayout, and opens a module's screen, or a page in its own place, when a
 * tile is tapped. moduleList and homeLayout must be set before updateHomeScreen runs. stopLoading
 * ends both the pull-to-refresh spinner and the screen's progress wheel.
 */
package com.albelix.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.albelix.legend.LegendMembershipActivity;
import com.albelix.locationFinder.LocationFinderActivity;
import com.albelix.membership.MFMembershipActivity;
import com.albelix.module.Module;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.personalComm.ConversationsListActivity;
import com.albelix.point.R;
import com.albelix.shopFront.PlayListFragment;
import com.albelix.shopFront.ShopFrontTabFragment;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;

import java.util.ArrayList;

import org.parceler.Parcels;

/** The home screen's frame: pull to refresh, the tiles of the home layout, and the flash message. */
public class HomeBaseFragment extends Fragment {
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ScrollView scrollView;
    protected FlashMessage flashMessage;
    protected LinearLayout tilesView;
    protected boolean forceRefresh;
    protected ArrayList<Module> moduleList;
    protected ArrayList<Integer> homeLayout;
    protected int viewWidth;
    protected int viewHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are set only here, so showSnackBar, stopLoading and updateHomeScreen
        // need the view to exist.
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        swipeRefreshLayout = view.findViewById(R.id.home_swipe_refresh);
        scrollView = view.findViewById(R.id.home_scroll_view);
        tilesView = view.findViewById(R.id.home_tiles);
        flashMessage = view.findViewById(R.id.flash_message);
        return view;
    }

    public void reloadPage() {
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void showSnackBar(String text) {
        Snackbar.make(swipeRefreshLayout, text, Snackbar.LENGTH_LONG).show();
    }

    public void stopLoading() {
        // Ends the pull-to-refresh spinner; the progress wheel belongs to the hosting BaseActivity
        // and is skipped once the fragment is detached.
        swipeRefreshLayout.setRefreshing(false);
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgressWheel(true);
        }
    }

    public void updateActionBar() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** One tile for each module of the home layout, in its order. */
    public void updateHomeScreen() {
        // Clears the old tiles first, so a second call does not append duplicates.
        tilesView.removeAllViews();
        // The order comes from homeLayout: an id with no module gives no tile, and an id listed
        // twice, or an id shared by two modules, gives a tile for each match.
        for (Integer moduleId : homeLayout) {
            for (final Module module : moduleList) {
                if (module.getId() == moduleId) {
                    Button tile = new Button(getContext());
                    tile.setText(module.getName());
                    // Each tile's listener captures its own module.
                    tile.setOnClickListener(v -> openModule(module));
                    tilesView.addView(tile);
                }
            }
        }
    }

    /** What a home screen shows beside its tiles and changes on its own: the unread message count. */
    public void loadDynamicDataFromServer() {
        // The base only asks the message provider to refresh its unread count.
        AppSyncConversationMessageProvider.getInstance().updateUnreadCount();
    }

    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLogger = new KinesisEventLog();
        // Home events are told apart by the module name "home" rather than by a module id.
        eventLogger.addHeaderParam("moduleName", "home");
        return eventLogger;
    }

    /** Opens the module's screen by its kind. */
    protected void openModule(Module module) {
        Class<?> screen;
        // Each activity kind picks a screen class and goes on to the shared startActivity;
        // SHOP_FRONT and any other kinds return before it.
        switch (module.type) {
            case MEMBERSHIP_CARD:
                screen = MFMembershipActivity.class;
                break;
            case WEB_VIEW:
                screen = ActivityWebView.class;
                break;
            case PERSONAL_COMM:
                screen = ConversationsListActivity.class;
                break;
            case LEGEND:
                screen = LegendMembershipActivity.class;
                break;
            case LOCATION_FINDER:
                screen = LocationFinderActivity.class;
                break;
            // Replaces by getId(), the container that holds this fragment, and tags the page with
            // PLAYLIST_TAB_FRAGMENT_NAME so it can be found by that tag.
            case SHOP_FRONT:
                // a page of this screen, in place of the home screen until Back
                getParentFragmentManager().beginTransaction().replace(getId(), ShopFrontTabFragment.newInstance(module),
                        PlayListFragment.PLAYLIST_TAB_FRAGMENT_NAME).addToBackStack(null).commit();
                return;
            default:
                return;
        }
        // The module travels wrapped by Parceler under MODULE_PARCEL_KEY, the same key that
        // ActivityBaseFragment unwraps from its arguments.
        startActivity(new Intent(getActivity(), screen).putExtra(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(module)));
    }
}

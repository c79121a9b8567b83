/*
 * Lists the club's locations and the member's saved ones in two RecyclerViews, and showTab shows
 * one or the other by the selected tab. GetLocationsApi loads the locations, and the results are
 * applied on the UI thread. Distances come from the device's newest last-known position and are
 * computed again when a permission answer arrives. onResume reloads the saved locations from
 * LocationsDataSource each time the screen comes back. The locations field is shared by the load
 * callback and updateDistances.
 */
package com.albelix.locationFinder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.locationFinder.listAdapter.LocationFavouritesListAdapter;
import com.albelix.locationFinder.listAdapter.LocationListAdapter;
import com.albelix.locationFinder.requests.GetLocationsApi;
import com.albelix.locationFinder.requests.LocationsDataSource;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;

import java.util.ArrayList;

/**
 * The location finder module: the club's locations, with their distance where the device knows
 * where it last was, and the member's saved locations, a tab each. A tap opens a location.
 */
public class LocationFinderActivity extends BaseActivity implements LocationFavouritesListAdapter.LocationFavouritesListAdapterListener {
    /**
     * Empty until the response replaces it, so updateDistances does nothing before the load.
     */
    private ArrayList<Location> locations = new ArrayList<>();
    private LocationListAdapter listAdapter;
    private LocationFavouritesListAdapter favouritesAdapter;
    private TabLayout tabs;
    private FlashMessage flashMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_finder_activity);
        ActionBarUtils.setActionBar(this, true);
        // The screen takes the module's name as its title only when the base activity has a
        // module.
        if (module != null) {
            setTitle(module.getName());
        }
        flashMessage = findViewById(R.id.flash_message);
        listAdapter = new LocationListAdapter(this, locations);
        // Starts empty; onResume, which follows onCreate, fills it from LocationsDataSource.
        favouritesAdapter = new LocationFavouritesListAdapter(this, new ArrayList<>());
        favouritesAdapter.setLocationFavouritesListAdapterListener(this);
        RecyclerView listView = findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter);
        RecyclerView favouritesView = findViewById(R.id.favourites_view);
        favouritesView.setLayoutManager(new LinearLayoutManager(this));
        favouritesView.setAdapter(favouritesAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.location_finder_all));
        tabs.addTab(tabs.newTab().setText(R.string.saved));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The request is asynchronous (code 1) and the load does not wait for it. Distances appear
        // either when the answer arrives or when the response comes, whichever is later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        loadLocations();
    }

    /** The saved locations as they are now: a location's screen may have saved or unsaved one. */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes a change made on a location's screen show on return.
        favouritesAdapter.setData(new LocationsDataSource(this).getFavourites());
        showTab();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs on any answer, granted or denied. On a denial, lastKnownLocation returns null and
        // every distance stays unknown.
        updateDistances();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void didRemoveRow() {
        // A removed row may empty the saved list, so the empty notice is re-checked.
        showTab();
    }

    private void showTab() {
        // Position 1 is the second tab added (saved). Any other position, including -1 when none
        // is selected, shows all locations.
        boolean saved = tabs.getSelectedTabPosition() == 1;
        findViewById(R.id.locations_page).setVisibility(saved ? View.GONE : View.VISIBLE);
        findViewById(R.id.favourites_page).setVisibility(saved ? View.VISIBLE : View.GONE);
        // The empty notice depends only on the saved list's count, whichever tab is showing.
        findViewById(R.id.favourites_empty).setVisibility(favouritesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadLocations() {
        showProgressWheel();
        new GetLocationsApi(new SLApiClient.ResultListener<ArrayList<Location>>() {
            @Override
            public void onSuccessResponse(SLApiClient client, ArrayList<Location> response) {
                // Views are touched only on the UI thread, so both callbacks post their work
                // there.
                runOnUiThread(() -> {
                    hideProgressWheel(true);
                    flashMessage.hide(false);
                    locations = response;
                    // Distances are filled in before setData, so the list shows them on its first
                    // draw.
                    updateDistances();
                    listAdapter.setData(locations);
                });
            }

            @Override
            public void onErrorResponse(SLApiClient client, MFResponseError error) {
                runOnUiThread(() -> {
                    hideProgressWheel(true);
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());
                    flashMessage.setReTryButtonText(getString(R.string.re_try));
                    // Retrying hides the message and calls loadLocations again, which brings back
                    // the progress wheel.
                    flashMessage.setOnButtonClickListener(message -> {
                        message.hide(true);
                        loadLocations();
                    });
                    flashMessage.present();
                });
            }
        }).fire();
    }

    /** Each location's distance from where the device last knew it was, where it knows. */
    private void updateDistances() {
        android.location.Location here = lastKnownLocation();
        float[] results = new float[1];
        for (Location location : locations) {
            // Coordinates missing from the JSON read as NaN and are skipped. Those locations, and
            // all of them when there is no position, keep a distance of -1 and print as empty.
            if (here != null && !Double.isNaN(location.latitude) && !Double.isNaN(location.longitude)) {
                // One reused array receives each result, and results[0] holds the distance in
                // metres.
                android.location.Location.distanceBetween(here.getLatitude(), here.getLongitude(), location.latitude, location.longitude, results);
                location.distance = results[0];
            }
        }
    }

    /** The newest location that an enabled provider last had, if the member lets the app read it. */
    @SuppressLint("MissingPermission")
    private android.location.Location lastKnownLocation() {
        // Checked again here because the member may have refused, and getLastKnownLocation needs
        // the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        android.location.Location best = null;
        // Only enabled providers are asked. The newest fix by time wins, and null means none had a
        // fix.
        for (String provider : manager.getProviders(true)) {
            android.location.Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }
}

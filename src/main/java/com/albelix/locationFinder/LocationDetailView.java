/*
 * Shows one location on a screen built in code. call() puts the Location into the Intent through
 * Parceler; onCreate unwraps it, titles the screen with its name, and gives it to
 * LocationDetailAdapter in a vertical RecyclerView.
 */
package com.albelix.locationFinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.locationFinder.listAdapter.LocationDetailAdapter;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

import org.parceler.Parcels;

/** One location: its buttons (call, website, save) and its details, through LocationDetailAdapter. */
public class LocationDetailView extends BaseActivity {
    /**
     * The same key links call(), which writes the extra, to onCreate, which reads it.
     */
    private static final String LOCATION_PARCEL_KEY = "Location_PARCEL_KEY";

    /** Opens the location's screen; without a location nothing opens. */
    public static void call(Activity activity, Location location) {
        // A null location starts no activity, so onCreate always gets an extra from this method.
        if (location != null) {
            activity.startActivity(new Intent(activity, LocationDetailView.class)
                    .putExtra(LOCATION_PARCEL_KEY, Parcels.wrap(location)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is a Parceler wrapper, so Parcels.unwrap gives back the Location that call()
        // stored.
        Location location = Parcels.unwrap(getIntent().getParcelableExtra(LOCATION_PARCEL_KEY));
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setId(R.id.recycler_view);
        setContentView(recyclerView);
        ActionBarUtils.setActionBar(this, true);
        setTitle(location.getName());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LocationDetailAdapter(this, location));
    }
}

/*
 * Lists locations with their name, address and printable distance; tapping a row opens the detail
 * screen through LocationDetailView.call with the activity. getItem turns a bad index or a null
 * list into null, and getItemCount returns zero for a null list; binding then leaves the texts
 * unchanged. The list is kept by reference, and setData swaps it and refreshes every row.
 */
package com.albelix.locationFinder.listAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.locationFinder.Location;
import com.albelix.locationFinder.LocationDetailView;
import com.albelix.point.R;

import java.util.ArrayList;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    private ArrayList<Location> locations=new ArrayList<Location>();
    Activity context;

    /**
     * The activity is kept for opening the detail screen on tap.
     */
    public LocationListAdapter(Activity context, ArrayList<Location> locations) {
        this.context=context;
        this.locations = locations;
    }

    /**
     * A bad index or missing list gives null, which bindData then tolerates.
     */
    public Location getItem(int position) {
        Location location;
        try{
            location = locations.get(position);
        }catch (Exception e){
            location = null;
        }
      return location;
    }

    public void setData(ArrayList<Location> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_list_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Location location = getItem(position);
        // A null location from getItem is passed on, and bindData absorbs it.
        holder.bindData(location);
    }

    @Override
    public int getItemCount() {
        int r = 0;
        try {
            r = locations.size();
        }catch (NullPointerException e){

        }
        return r;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Not static, because onClick uses the adapter's context.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView address;
        TextView distance;
        private Location location;
        ViewHolder(View view) {
            super(view);
            // The listener is set once, at creation, and reads the location field, which each bind
            // updates, so a recycled holder opens the location it now shows.
            view.setOnClickListener(this);
            title = view.findViewById(R.id.title);
            address = view.findViewById(R.id.address);
            distance = view.findViewById(R.id.distance);
        }

        public void bindData(Location location) {
            this.location = location;
            // With a null location the first setText throws and is caught: the row keeps its old
            // texts, and a tap passes null to the detail screen.
            try {
                this.title.setText(location.getName());
                this.address.setText(this.location.getAddress());
                this.distance.setText(this.location.getPrintableDistance());
            } catch (NullPointerException e) {

            }
        }

        @Override
        public void onClick(View v) {
           LocationDetailView.call(context, location);
        }

    }
}

/*
 * Shows the saved favourite locations in a swipeable list; each row shows a name and a "city,
 * street" subtitle, and has a trash button and a tap that opens the detail screen. Removing a row
 * deletes the location from LocationsDataSource, closes any open swipe rows, drops the list entry
 * and tells the optional listener. The list passed to the constructor or to setData is kept by
 * reference, not copied, so the caller and the adapter share it.
 */
package com.albelix.locationFinder.listAdapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.locationFinder.Location;
import com.albelix.locationFinder.LocationDetailView;
import com.albelix.locationFinder.requests.LocationsDataSource;
import com.albelix.point.R;
import com.albelix.swipe.SwipeLayout;
import com.albelix.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;

public class LocationFavouritesListAdapter extends RecyclerSwipeAdapter<LocationFavouritesListAdapter.ViewHolder> {

    private ArrayList<Location> rows=new ArrayList<Location>();
    Activity context;
    private LocationFavouritesListAdapterListener locationFavouritesListAdapterListener;

    /**
     * Called after a removal succeeds; when no listener is set, nothing is told.
     */
    public interface LocationFavouritesListAdapterListener<E> {
        void didRemoveRow();
    }

    public void setLocationFavouritesListAdapterListener( LocationFavouritesListAdapterListener locationFavouritesListAdapterListener ) {
        this.locationFavouritesListAdapterListener = locationFavouritesListAdapterListener;
    }

    public LocationFavouritesListAdapter(Activity context, ArrayList<Location> rows) {
        this.context=context;
        this.rows = rows;
    }

    /**
     * Any exception, such as a bad index or a null list, gives null instead.
     */
    public Location getItem(int position) {
        Location row;
        try {
            row = rows.get(position);
        } catch (Exception e) {
            row = null;
        }
        return row;
    }

    public void setData(ArrayList<Location> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public LocationFavouritesListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                       int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_favourite_list_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        // row can be null; the NullPointerException is then caught, and a recycled holder keeps
        // the texts it showed before.
        final Location row = getItem(position);
        try {
            holder.title.setText(row.getName());
            // Joins the city and street, skipping null parts: "Lyon" and "Rue X" give "Lyon, Rue
            // X", one part alone is shown alone, and neither part gives an empty subtitle.
            ArrayList<String> list = new ArrayList<>();
            if (row.getCity() != null) {
                list.add(row.getCity());
            }
            if (row.getStreet() != null) {
                list.add(row.getStreet());
            }
            String address = TextUtils.join(", ",list);
            holder.subtitle.setText(address);
        }catch(NullPointerException e){

        }
        holder.trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the bound position goes stale once earlier rows are removed
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    remove(currentPosition);
                }
                Log.d("setOnClickListener","setOnClickListener");
            }
        });
        // Opens the detail screen for the row captured at bind time.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationDetailView.call(context, row);
            }
        });

        // Passes the item view and position to the swipe item manager from RecyclerSwipeAdapter.
        mItemManger.bindView(holder.itemView, position);
    }
    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row's swipe layout uses the same id.
        return R.id.swipe;
    }
    @Override
    public int getItemCount() {
        // A null list gives a count of 0.
        int r = 0;
        try {
            r = rows.size();
        }catch (NullPointerException e){

        }
        return r;
    }

    public void remove(int position) {
        try {
            // The stored location is deleted before the list changes, so a failure to remove it
            // from the list leaves it deleted in storage.
            Location row = getItem(position);
            LocationsDataSource dataSource = new LocationsDataSource(context);
            dataSource.delete(row);
            // Removes by index; the listener is told only when storage delete, list removal and
            // notify all succeed. The open row is closed first, as the rows below it move up.
            mItemManger.closeAllItems();
            rows.remove(position);
            notifyItemRemoved(position);
            if (locationFavouritesListAdapterListener != null) {
                locationFavouritesListAdapterListener.didRemoveRow();
            }


        } catch (IndexOutOfBoundsException|NullPointerException e) {
        }
    }
    /**
     * Ids equal positions, so after a removal the rows below take new ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This field initializer runs after super(view) has set itemView.
         */
        SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
        TextView title;
        TextView subtitle;
        LinearLayout parentView;
        ImageButton trash;
        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.club_list_item_title);
            subtitle = (TextView) view.findViewById(R.id.club_list_item_desc);
            parentView = (LinearLayout) view.findViewById(R.id.item_container);
            trash = (ImageButton) view.findViewById(R.id.trash);
        }
    }
}

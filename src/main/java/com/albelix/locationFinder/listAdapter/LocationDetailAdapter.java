/*
 * Shows the details of one Location as a list: position 0 is a header with call, website and save
 * buttons, and each later position is an action row for the address, phone, website or email. The
 * constructor builds the rows once from the location, and every position-to-row lookup subtracts
 * one to skip the header. Taps on rows and on header buttons reach the shared openDial and
 * openBrowser helpers, which read the same location field. The save button's favourite state is
 * read from LocationsDataSource on each bind and toggled there on each tap.
 */
package com.albelix.locationFinder.listAdapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.R;
import com.albelix.locationFinder.Location;
import com.albelix.locationFinder.requests.LocationsDataSource;
import com.albelix.utils.MFStyle;

import java.util.ArrayList;

public class LocationDetailAdapter extends RecyclerView.Adapter<LocationDetailAdapter.ViewHolder> {

    private Location location=null;
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, applied to each row and each header
     * button so they show touch feedback.
     */
    private int mBackground;
    private Context context;
    /**
     * Holds only the action rows, not the header, so row i is shown at adapter position i + 1.
     */
    private ArrayList<RowInfo> rows = new ArrayList<RowInfo>();

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CELL = 1;

    /**
     * A row's type decides which action its click listener runs in onBindViewHolder.
     */
    public enum CellTypes {
        CELL_BUTTONS,
        CELL_NAVIGATION,
        CELL_CALL,
        CELL_WEBSITE,
        CELL_EMAIL
    }
    public LocationDetailAdapter(Context context,Location location) {
        this.context = context;
        // Resolving with resolveRefs true leaves the drawable's resource id in
        // mTypedValue.resourceId; the attribute comes from the androidx appcompat R.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        this.location = location;

        // The order of these checks fixes the row order: navigation, call, website, email. The
        // address needs only to be non-null, while phone, website and email need more than two
        // characters; for example, a phone "12" gets no row and "123" does.
        if (location.getFullAddressWithPostCode()!= null) {
            rows.add(new RowInfo(CellTypes.CELL_NAVIGATION, com.albelix.point.R.drawable.ic_directions_car_white_36dp,location.getFullAddressWithPostCode()));
        }

        if (location.getPhone() != null && location.getPhone().length() > 2) {
            rows.add(new RowInfo(CellTypes.CELL_CALL,com.albelix.point.R.drawable.ic_phone_white_36dp,location.getPhone()));
        }

        if (location.getWebsiteUrl() != null && location.getWebsiteUrl().length() > 2) {
            rows.add(new RowInfo(CellTypes.CELL_WEBSITE,com.albelix.point.R.drawable.ic_globe,location.getWebsiteUrl()));
        }

        if (location.getEmail() != null && location.getEmail().length() > 2) {
            rows.add(new RowInfo(CellTypes.CELL_EMAIL,com.albelix.point.R.drawable.ic_email_white_36dp,location.getEmail()));
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the header, so two rows give a count of 3 and a location with no rows still
        // shows the header.
        int r = 0;
        try {
            r = rows.size()+1;
        }catch (NullPointerException e){

        }
        return r;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a plain cell.
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_CELL;
        }
    }

    @Override
    public LocationDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
        switch (viewType){

            case TYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(com.albelix.point.R.layout.location_finder_detail_view_buttons_cell, parent, false);
                return new ViewHolderButtons(headerView);
            case TYPE_CELL:
                View normalView = LayoutInflater.from(parent.getContext()).inflate(com.albelix.point.R.layout.location_finder_detail_view_cell, parent, false);
                return new ViewHolderCells(normalView);
        }

        // Reached only for a view type other than the two constants, and it falls back to a plain
        // cell.
        View view = LayoutInflater.from(parent.getContext()).inflate(com.albelix.point.R.layout.location_finder_detail_view_cell, parent, false);
        return new ViewHolderCells(view);
    }

    @Override
    public void onBindViewHolder(final LocationDetailAdapter.ViewHolder holder, int position) {
        // Both bindView overloads exist on the base ViewHolder as no-ops, so the header holder
        // handles the Location and a cell holder handles its RowInfo.
        if (position == 0){
            holder.bindView(location);
        } else {
            holder.bindView(rows.get(position-1));
            holder.mView.setBackgroundResource(mBackground);
            // A new listener is set on each bind, and it reads holder.row when clicked, so a
            // recycled holder acts on the row it currently shows.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    // Navigation queries location.getAddress(), not the full address with postcode
                    // shown in the row. The intent is limited to the maps package, and if no such
                    // app exists the ActivityNotFoundException is caught and the tap does nothing.
                    if (holder.row.type == CellTypes.CELL_NAVIGATION) {
                        try {
                            final Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location.getAddress());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            context.startActivity(mapIntent);
                        } catch (ActivityNotFoundException ex) {
                        }
                    } else if (holder.row.type == CellTypes.CELL_CALL) {
                        openDial(v.getContext());
                    } else if (holder.row.type == CellTypes.CELL_EMAIL) {
                        // The recipient comes from the location, and the chooser, with a null
                        // title, lets the user pick which app sends the email.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("vnd.android.cursor.item/email");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{location.getEmail()});
                        context.startActivity(Intent.createChooser(i, null));
                    } else if (holder.row.type == CellTypes.CELL_WEBSITE) {
                        openBrowser(v.getContext());
                    }
                }
            });
        }
    }

    /**
     * Uses the same offset as onBindViewHolder: the header position gives null, and position 1
     * gives the first row.
     */
    public RowInfo getItem(int position) {
        if (position == 0){
            return null;
        } else {
            return rows.get(position-1);
        }
    }

    /**
     * image is a drawable resource id, and title is the text shown beside it.
     */
    class RowInfo {
        int image;
        String title;
        public CellTypes type;
        public RowInfo(CellTypes type,int image, String title) {
            this.image = image;
            this.title = title;
            this.type = type;
        }

    }

    public static class ViewHolderCells extends ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView image;
        ViewHolderCells(View v) { // Define the ViewHolder for Normal list item
            super(v);
            title = (TextView) v.findViewById(com.albelix.point.R.id.title);
            image = (ImageView) v.findViewById(com.albelix.point.R.id.image);
            // The icon tint is set once when the holder is created, not on each bind.
            image.setColorFilter(MFStyle.getInstance().getAccentColor());
        }
        public void bindView(RowInfo row) {
            // The row is stored before the views are set, because the click listener set in
            // onBindViewHolder reads holder.row.
            this.row = row;
            try {
                this.image.setImageResource(row.image);
                this.title.setText(row.title);
            }catch (NullPointerException e){

            }
        }

        @Override
        public void onClick(View v) {

        }

    }
    /**
     * Not static, because it reads the adapter's mBackground and calls the adapter's openDial and
     * openBrowser.
     */
    class ViewHolderButtons extends ViewHolder implements View.OnClickListener {

        LinearLayout call;
        LinearLayout website;
        LinearLayout save;
        TextView saveTextView;
        private Location location;

        ViewHolderButtons(View v) { // View Holder for Header view

            super(v);
            // Each of the three buttons gets the touch-feedback background and an accent-tinted
            // icon and label, and this holder handles all their clicks.
            call = (LinearLayout) v.findViewById(com.albelix.point.R.id.call);
            call.setBackgroundResource(mBackground);
            ImageView image = (ImageView) v.findViewById(com.albelix.point.R.id.ic_call);
            image.setColorFilter(MFStyle.getInstance().getAccentColor());
            TextView title = (TextView) v.findViewById(com.albelix.point.R.id.title_call);
            title.setTextColor(MFStyle.getInstance().getAccentColor());
            this.call.setOnClickListener(this);
            website = (LinearLayout) v.findViewById(com.albelix.point.R.id.website);
            website.setBackgroundResource(mBackground);
            website.setOnClickListener(this);
            image = (ImageView) v.findViewById(com.albelix.point.R.id.ic_website);
            image.setColorFilter(MFStyle.getInstance().getAccentColor());
            title = (TextView) v.findViewById(com.albelix.point.R.id.title_website);
            title.setTextColor(MFStyle.getInstance().getAccentColor());
            save = (LinearLayout) v.findViewById(com.albelix.point.R.id.save);
            save.setBackgroundResource(mBackground);
            save.setOnClickListener(this);
            image = (ImageView) v.findViewById(com.albelix.point.R.id.ic_save);
            image.setColorFilter(MFStyle.getInstance().getAccentColor());
            saveTextView = (TextView) v.findViewById(com.albelix.point.R.id.title_save);
            saveTextView.setTextColor(MFStyle.getInstance().getAccentColor());
        }

        public void bindView(Location location) {
            this.location = location;
            try {
                // This method only hides buttons; it never sets a button visible again.
                if (location.getPhone() == null) {
                    call.setVisibility(View.GONE);
                }
                if (location.getWebsiteUrl() == null) {
                    website.setVisibility(View.GONE);
                }

                // Storage is queried on each bind, so the save button's selected state and label
                // match the stored favourite state.
                LocationsDataSource datasource = new LocationsDataSource(save.getContext());
                if (datasource.isFavourite(location)){
                    save.setSelected(true);
                    saveTextView.setText(com.albelix.point.R.string.saved);
                } else {
                    saveTextView.setText(com.albelix.point.R.string.save);
                    save.setSelected(false);
                }
                String phone=location.getPhone();
                // Unlike the rows' check (length > 2), only a phone shorter than two characters
                // hides the call button, as a null phone does.
                if(phone == null || phone.length() < 2){
                    call.setVisibility(View.GONE);
                }
            }catch (NullPointerException e){

            }
        }

        @Override
        public void onClick(View v) {
           // Dispatches on the id of the tapped button.
           if (v.getId() == com.albelix.point.R.id.call) {
                openDial(v.getContext());
            } else if (v.getId() == com.albelix.point.R.id.website) {
                openBrowser(v.getContext());
            } else if (v.getId() == com.albelix.point.R.id.save) {
               // Toggles the favourite in storage and updates the button to match: a stored
               // location is deleted and shows "save", while any other is added and shows "saved".
               LocationsDataSource datasource = new LocationsDataSource(v.getContext());
               TextView title = v.findViewById(com.albelix.point.R.id.title_save);
               if (datasource.isFavourite(location)){
                   datasource.delete(location);
                   v.setSelected(false);
                   title.setText(com.albelix.point.R.string.save);
               } else {
                   datasource.addToFavourites(location);
                   v.setSelected(true);
                   title.setText(com.albelix.point.R.string.saved);

               }
           }
        }

    }

    /**
     * Opens the stored website URL as given, with no scheme added; a URL that no app can open, such
     * as one without a scheme, does nothing.
     */
    private void openBrowser(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(location.getWebsiteUrl()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     * ActivityNotFoundException is not caught here, unlike in openBrowser.
     */
    private void openDial(Context context) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + location.getPhone()));
        context.startActivity(intent);
    }

    /**
     * mView is the item's root view, and row is set only by ViewHolderCells.bindView.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public RowInfo row;
        ViewHolder(View view) {
            super(view);
            mView = view;
        }
        public void bindView(Location location) {}
        public void bindView(RowInfo row) {}
    }
}

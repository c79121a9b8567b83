/*
 * Feeds a RecyclerView with a flat list of LegendOffer rows. Some rows are headers for a ticket
 * type and the rest are line items with a name and a price, and getItemViewType picks the layout
 * from each row's header flag. A header shows the ticket name and an info icon whose balloon
 * tooltip joins the description with an age sentence built from bounds given in months. It also
 * shows an add or edit icon that opens LegendAttendeeFragment with the row and attendee lists.
 * setData loads the rows, attendees and schedule item by reference and does not notify the adapter
 * itself.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.legend.LegendAttendeeFragment;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.legend.modal.LegendOffer;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.point.R;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonSizeSpec;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class AttendeeSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flat list that mixes header and item rows. getItemViewType, both binders and
     * countRowsWithTicketType all read it, and setData replaces it by reference.
     */
    private ArrayList<LegendOffer> rows = new ArrayList<>();
    public Context context;
    private boolean showBottomSheet = false;
    public AppUser legendUser;
    /**
     * Linked members handed to each header, so its edit handler can copy guest numbers onto them
     * and pass them to the attendee fragment.
     */
    public ArrayList<LegendLinkedMember> users = new  ArrayList<>();
    FragmentManager fragmentManager;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private LifecycleOwner lifecycleOwner;
    /**
     * Passed unchanged into LegendAttendeeFragment when a header's edit icon is tapped. It stays
     * null until setData runs.
     */
    public LegendScheduleItem legendScheduleItem;
    public String lastName,firstName,birthDay,userName,memberId;

    /**
     * The context given here is replaced by the parent's context in onCreateViewHolder, and
     * getRestrictionMessage later reads its strings from that one.
     */
    public AttendeeSelectionAdapter(Context context, FragmentManager fragmentManager, LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.lifecycleOwner = lifecycleOwner;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,  int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        this.context = parent.getContext();
        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = inflater.inflate(R.layout.attendee_selection_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View itemView = inflater.inflate(R.layout.attendee_selection_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Headers get the whole row and member lists because their click handler scans them and
        // passes them on; items need only their own row.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindData(rows.get(position),position,rows,users);
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bindData(rows.get(position));
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView ticketName;
        private ImageView addMemberIcon;
        private ImageView expandIcon;
        private ImageView editMemberIcon;
        private View editMemberIconWrapper;
        private View infoIconWrapper;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            ticketName = itemView.findViewById(R.id.ticket_header_name);
            editMemberIcon = itemView.findViewById(R.id.edit_icon);
            infoIconWrapper = itemView.findViewById(R.id.info_icon_wrapper);
            editMemberIconWrapper = itemView.findViewById(R.id.edit_icon_wrapper);

        }

        /**
         * Returns null when no sentence applies or when a bound is a null Double, since calling
         * isNaN on it throws and the catch gives up.
         */
        public String getRestrictionMessage(LegendOffer legendOffer){
            Integer ageMax = null;
            Integer ageMin = null;
            try {
                // ages are stored in months; convert to years
                ageMin = legendOffer.getAgeMin().isNaN() ? null : (int)( legendOffer.getAgeMin()/ 12.0);
                // The cast truncates toward zero, so 23 months becomes 1 year. An absent (NaN)
                // bound stays null.
                ageMax = legendOffer.getAgeMax().isNaN() ? null : (int)( legendOffer.getAgeMax()/ 12.0);
            } catch (Exception e) { return null; }
            // A maximum of 80 years or more is left out of the sentence, as is a minimum below one
            // year. For example, 216 and 600 months give 18 and 50, the between text; 216 and 960
            // give 18 and 80, so only the from text; 0 and 144 give 0 and 12, so only the up-to
            // text.
            if (ageMin != null && ageMax != null && ageMin > 0 && ageMax < 80) {
                return context.getString(R.string.legend_restriction_ages_between_label) + " " + ageMin + " " +
                        context.getString(R.string.and_label) + " " + ageMax;
            } else if (ageMin != null && ageMin >= 1) {
                return context.getString(R.string.legend_restriction_ages_from_label)+ " "+ ageMin;
            }
            else if (ageMax != null && ageMax < 80) {
                return context.getString(R.string.legend_restriction_ages_upto_label)+ " " + ageMax;
            }
            return null;
        }
        /**
         * Rewires both click listeners on every bind, so each listener captures this row, its
         * tooltip text and the lists current at bind time.
         */
        public void bindData(LegendOffer row, int position,ArrayList<LegendOffer> rows,ArrayList<LegendLinkedMember> attendeeList) {

            ticketName.setText(row.getName());
            int ticketCount = countRowsWithTicketType(row);
            String restrictionMessage = null;
            Boolean hasAgeRestriction =false;
            Double maxAge = row.getAgeMax();
            Double minAge = row.getAgeMin();
            // A restriction exists when either bound is a real number; NaN on both leaves the
            // tooltip to the description alone.
            if(!Double.isNaN(maxAge) || !Double.isNaN(minAge))
                hasAgeRestriction = true;
            if(hasAgeRestriction){
                restrictionMessage = getRestrictionMessage(row);
            }

            // When no other row shares this ticket type id, the add icon is shown; any further
            // matching row switches it to the edit icon. The wrapper, not the icon, receives the
            // click.
            if (ticketCount == 1) {
                editMemberIcon.setImageResource(R.drawable.lg_attendee_add);

            } else {
                editMemberIcon.setImageResource(R.drawable.lg_attendee_edit);
            }
            // Puts the description and the restriction on separate lines and skips whichever is
            // missing, so the text is empty only when both are.
            StringBuilder tooltipText = new StringBuilder();
            if (row.getDescription() != null) {
                tooltipText.append(row.getDescription());
            }
            if (restrictionMessage != null) {
                if (tooltipText.length() > 0) {
                    tooltipText.append("\n");
                }
                tooltipText.append(restrictionMessage);
            }
            String tooltipMessage = tooltipText.toString();
            // Holders are recycled, so a row with text shows the wrapper again.
            if(tooltipMessage.isEmpty()){
                infoIconWrapper.setVisibility(View.GONE);
            } else {
                infoIconWrapper.setVisibility(View.VISIBLE);
            }

            infoIconWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The balloon is built fresh on each tap, tied to the adapter's lifecycle
                    // owner, and dismissed by an outside touch or after 10 seconds.
                    Balloon balloon = new Balloon.Builder(v.getContext())
                            .setText(tooltipMessage)
                            .setArrowSize(10)
                            .setArrowOrientation(ArrowOrientation.TOP)
                            .setWidth(BalloonSizeSpec.WRAP)
                            .setHeight(BalloonSizeSpec.WRAP)
                            .setTextSize(15f)
                            .setPadding(10)
                            .setArrowPosition(0.5f)
                            .setAutoDismissDuration(10000)
                            .setCornerRadius(5f)
                            .setTextColorResource(R.color.black)
                            .setBackgroundColorResource(R.color.legend_tooltip_color)
                            .setDismissWhenTouchOutside(true)
                            .setDismissWhenShowAgain(true)
                            .setLifecycleOwner(lifecycleOwner)
                            .build();

                    // A view without a window token is not attached to a window, so nothing is
                    // shown in that case.
                    if(v.getWindowToken() != null) {
                        balloon.showAlignBottom(v);
                    }
                }
            });

            editMemberIconWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBottomSheet = true;
                    // Before the sheet opens, every guest member takes the guest number of the
                    // guest rows under this ticket type. If several such rows exist, the last one
                    // in the list wins.
                    for (int j = 0; j < rows.size(); j++) {
                        if (Objects.equals(rows.get(j).getTicketTypeId(), row.getTicketTypeId())) {
                            for (int k = 0; k < attendeeList.size(); k++) {
                                if ( attendeeList.get(k).isGuest() &&  rows.get(j).isGuest()) {
                                    attendeeList.get(k).setGuestNumber(rows.get(j).getGuestNumber());
                                }
                            }
                        }
                    }
                    // Shown through the fragment manager given at construction, with the full
                    // rows, the attendees, this header row and the schedule item.
                    LegendAttendeeFragment legendAttendeeFragment = new LegendAttendeeFragment(rows,attendeeList,row,legendScheduleItem);
                    legendAttendeeFragment.show(fragmentManager, legendAttendeeFragment.getTag());

                }
            });
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView guestName;
        private TextView guestPrice;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            guestName = itemView.findViewById(R.id.guest_name);
            guestPrice = itemView.findViewById(R.id.guest_price);
        }

        /**
         * Guest rows append the guest count to the name, so a row named Guest with guest number 3
         * reads "Guest x 3".
         */
        public void bindData(LegendOffer row) {
            if(!row.isGuest()) {
                guestName.setText(row.getName());
            }
            else {
                String displayString =  row.getName() +" x "+row.getGuestNumber();
                guestName.setText(displayString);
            }
            // The currency comes from the row, while symbol placement and separators follow the
            // device locale.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(row.getCurrency());
            String formattedPrice = format.format(row.getPrice());
            guestPrice.setText(formattedPrice);
        }
    }
    /**
     * Counts the rows whose ticket type id equals the given row's, this row included, so a header
     * with no other matching rows gets 1.
     */
    public int countRowsWithTicketType(LegendOffer row){
        int occurrence = 0;
        for (int j = 0; j < rows.size(); j++) {
            if (row.getTicketTypeId().equals(rows.get(j).getTicketTypeId()) ) {
                occurrence++;
            }
        }
        return occurrence;
    }
    /**
     * Uses the row's ticket type id as its item id, so all rows of one ticket type report the same
     * id.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getTicketTypeId();
    }

    /**
     * Decided from each row's own header flag, so the order of the list alone decides where
     * headers appear.
     */
    @Override
    public int getItemViewType(int position) {
        if (rows.get(position).getIsHeader()) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        try {
            return rows.size();
        } catch (final NullPointerException exception) {
            return 0;
        }
    }

    public LegendOffer getItem(int position) {
        try {
            return rows.get(position);
        } catch (final Exception exception) {
            return null;
        }
    }
    /**
     * Replaces the three fields by reference and does not notify the adapter, so the caller has to
     * refresh it afterwards.
     */
    public void setData(LegendScheduleItem legendScheduleItem, ArrayList<LegendOffer> items, ArrayList<LegendLinkedMember> attendeeList){
        users = attendeeList;
        rows = items;
        this.legendScheduleItem = legendScheduleItem;
    }


}

/*
 * Backs a bottom sheet in which linked members and guest entries are assigned to one ticket type.
 * setData loads the members, stamps each with the ticket's currency, a price and an age check, and
 * records the slot budget. Each bound row then lets a member be toggled onto or off the ticket, or
 * a guest count be raised and lowered, while slotsSelected tracks used slots against
 * slotsRemaining. getData writes the final guest counts, prices and space onto the members and
 * hands the list with the ticket type id to the LegendGuestInterface listener. Members are edited
 * in place throughout, so the listener gets the same objects the rows changed.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.legend.LegendGuestInterface;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.legend.modal.LegendOffer;
import com.albelix.point.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class LegendBottomSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<LegendLinkedMember> members = new ArrayList<>();
    public LegendOffer selectedTicket;
    public LegendGuestInterface legendGuest;
    /**
     * selectedGuestCount is the starting number shown in every row's counter. slotsSelected grows
     * and shrinks by the ticket's space on each selection change and is checked against
     * slotsRemaining before any addition.
     */
    public Integer selectedGuestCount,slotsSelected,slotsRemaining;
    /**
     * Set by the plus and minus buttons. It stays null until one is pressed, and getData then
     * falls back to selectedGuestCount.
     */
    public Integer updatedGuestCount;
    /**
     * Reset to false by setData and set to true by any selection or count change in a row.
     */
    public Boolean applyButtonActive;
    /**
     * Side result of checkAgeRestriction that holds the age in months of the last member checked.
     */
    public int ageInMonths;

    /**
     * The context argument is not stored; rows take their context from their own views when bound.
     */
    public LegendBottomSheetAdapter(LegendGuestInterface listener,Context context) {
        legendGuest = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.legend_member_item, parent, false);
        return new ViewHolder(itemView, this);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LegendLinkedMember row = getItem(position);
        ((ViewHolder) holder).bindData(row, holder.itemView.getContext(),position);
    }


    @Override
    public int getItemCount() {
        return members.size();
    }

    public LegendLinkedMember getItem(final int position) {
        try {
            return members.get(position);
        } catch (final Exception e) {
            return null;
        }
    }
    /**
     * ticketItem must be non-null, because every member reads its currency and prices.
     */
    public void setData(ArrayList<LegendLinkedMember> items, LegendOffer ticketItem, Integer guestCount, Integer slotsRemainingData,Integer slotsSelectedData){
        members = items;
        selectedTicket = ticketItem;
        slotsRemaining = slotsRemainingData;
        slotsSelected = slotsSelectedData;
        applyButtonActive = false;
        selectedGuestCount = guestCount;

        // Rewrites each member in place: it is marked as not a header and given the ticket's
        // currency, a price and an approval flag.
        for(int i=0; i< members.size() ; i++){
            String birthday = items.get(i).getBirthday();
            items.get(i).setIsHeader(false);
            items.get(i).setCurrency(selectedTicket.getCurrency());
            // Guests are tied to this ticket type and priced at the guest price; other members
            // keep their ticket type and get the normal price.
            if(items.get(i).isGuest()){
                items.get(i).setTicketTypeId(selectedTicket.getTicketTypeId());
                items.get(i).setPrice(selectedTicket.getGuestPrice());
            }else{
               items.get(i).setPrice(selectedTicket.getPrice());
            }
            // Comparisons with NaN are false, so a ticket with both bounds NaN skips the check and
            // approves everyone, as does any member with no birthday. A maximum of 0 with a NaN
            // minimum skips it too.
            if(birthday != null && (ticketItem.getAgeMax() > 0.0 || ticketItem.getAgeMin() >= 0.0)){

                       Boolean isApproved = checkAgeRestriction(birthday,ticketItem);
                       members.get(i).setApproved(isApproved);
            }else{
                members.get(i).setApproved(true);
            }

        }

    }
    /**
     * Applies the pending guest count to the guest members that hold this ticket type, then
     * reports every member through the listener.
     */
    public void getData(){
        if(updatedGuestCount == null){
            updatedGuestCount = selectedGuestCount;
        }
        for(int i=0; i< members.size() ; i++){
            members.get(i).setSpace(selectedTicket.getSpace());

            if(members.get(i).isGuest() && Objects.equals(members.get(i).getTicketTypeId(), selectedTicket.getTicketTypeId()) && updatedGuestCount != null){
                members.get(i).setGuestNumber(updatedGuestCount);
                // The price here is the per-guest price set in setData, so 3 guests at 12.0 become
                // 36.0.
                members.get(i).setPrice(members.get(i).getPrice() * updatedGuestCount);
                // Zero guests clears the ticket type, so the guest entry no longer holds this
                // ticket.
                if(updatedGuestCount == 0) {
                    members.get(i).setTicketTypeId(null);
                }
            }
        }

        legendGuest.onMemberSelected(members, selectedTicket.getTicketTypeId());

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView shortName;
        Button plusButton, minusButton;
        TextView guestCount;
        LegendBottomSheetAdapter adapter;
        ImageView selectionIcon, profileIcon;
        View guest_details_container, counter;

        ViewHolder(View itemView, LegendBottomSheetAdapter adapter) {
            super((itemView));
            this.adapter = adapter;
            name = itemView.findViewById(R.id.legend_member_name);
            plusButton = (Button) itemView.findViewById(R.id.plus_button);
            minusButton = (Button) itemView.findViewById(R.id.minus_button);
            guestCount = itemView.findViewById(R.id.guest_count);
            selectionIcon = itemView.findViewById(R.id.selection_icon);
            guest_details_container = itemView.findViewById(R.id.guest_details_container);
            counter = itemView.findViewById(R.id.counter);

        }

        /**
         * Binds one member through several separate try blocks, so a null field in one part still
         * lets the later parts run. Every row's counter starts from selectedGuestCount.
         */
        public void bindData(LegendLinkedMember row, Context context, Integer position) {
            this.guestCount.setText(Integer.toString(selectedGuestCount));
            try {
                String firstName = row.firstName;
                // The logged-in user gets the user label appended. A guest shows the counter
                // instead, and its container stops taking taps.
                if (row.isloggedUser) {
                    firstName = firstName + " " + context.getString(R.string.legend_bottom_sheet_user_label);
                } else if (row.isGuest()) {
                    this.counter.setVisibility(View.VISIBLE);
                    guest_details_container.setClickable(false);
                }
                this.name.setText(firstName);
            } catch (NullPointerException exception) {
            }
            try {
                String firstName = row.firstName;
                String lastName = row.lastName;
                String user = context.getString(R.string.legend_bottom_sheet_user_label);
                if (!row.isGuest()) {
                    if (row.isloggedUser) {
                        String userName = firstName + " " + lastName +" "+ user;

                        // Shrinks the text from the first '(' through the next five characters,
                        // and greys it only for approved users.
                        int startUserIndex = userName.indexOf('(');
                        int endUserIndex  = startUserIndex + 5;
                        SpannableStringBuilder ssb = new SpannableStringBuilder(userName);
                        ForegroundColorSpan greyColorSpan = new ForegroundColorSpan(Color.GRAY);

                        ssb.setSpan(new RelativeSizeSpan(0.95f),startUserIndex, endUserIndex,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        if(row.isApproved) {
                            ssb.setSpan(greyColorSpan, startUserIndex, endUserIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        this.name.setText(ssb);
                    } else {
                        String memberName = firstName + " " + lastName;
                        this.name.setText(memberName);
                    }
                } else {
                    this.name.setText(firstName);
                }
            } catch (NullPointerException exception) {
            }
            try {
                if (row.isGuest()) {
                    counter.setVisibility(View.VISIBLE);
                    guest_details_container.setClickable(false);

                } else {
                    counter.setVisibility(View.GONE);
                }
            } catch (NullPointerException exception) {
            }

            //check for previous selection for a different category
            try {
                // A member holding a different ticket type is marked selected, and the tap handler
                // then ignores it. Holding no ticket or this ticket clears the flag.
                Boolean isSelectedForOtherTicket = false;

                if(row.getTicketTypeId() != null && !Objects.equals(row.getTicketTypeId(), selectedTicket.getTicketTypeId()) ){
                    isSelectedForOtherTicket = true;
                    row.setIsSelected(true);
                }
                else{
                    row.setIsSelected(false);
                }
                // Approved members not taken by another ticket, and every approved guest, appear
                // normal; all others are greyed and get the disabled icon.
                if (row.isApproved && ((!isSelectedForOtherTicket || row.isGuest()))) {
                    this.name.setTextColor(context.getResources().getColor(R.color.black));
                    selectionIcon.setImageResource(R.drawable.ic_lg_member_unselected);
                } else {
                    // A recycled holder gets the normal colour back in the branch above.
                    this.name.setTextColor(context.getResources().getColor(R.color.flash_message_text_color));
                    selectionIcon.setImageResource(R.drawable.lg_member_disabled);
                }
            } catch (NullPointerException exception) {
            }

            //check Selection for current category
            if (!row.isGuest()) {
                selectionIcon.setVisibility(View.VISIBLE);
                // Non-guests show the checkbox when they hold this ticket, the unselected icon
                // when they are free to pick, and the disabled icon otherwise. Guests hide the
                // icon and use the counter instead.
                if (row.getTicketTypeId() != null && Objects.equals(row.getTicketTypeId(), selectedTicket.getTicketTypeId())) {
                    selectionIcon.setImageResource(R.drawable.ic_bottom_sheet_checkbox);
                } else if (row.isApproved && !row.getIsSelected()) {
                    selectionIcon.setImageResource(R.drawable.ic_lg_member_unselected);
                } else {
                    selectionIcon.setImageResource(R.drawable.lg_member_disabled);
                }
            } else {
                selectionIcon.setVisibility(View.GONE);
            }

            // Lowering the count frees one ticket's space from slotsSelected, and at zero nothing
            // changes. The count is read back from the counter's text, so that text has to stay a
            // plain integer.
            minusButton.setOnClickListener(v -> {
                Integer slotInTicket = selectedTicket.getSpace();
                if (guestCount.getText() != null) {
                    String guest = (String) guestCount.getText();
                    int count = Integer.parseInt(guest);
                    if (count != 0) {
                        count = count - 1;
                        slotsSelected = slotsSelected - slotInTicket;
                        updatedGuestCount = count;
                        applyButtonActive = true;
                        row.setTicketTypeId(selectedTicket.getTicketTypeId());
                        row.setIsGuest(true);
                        guestCount.setText(Integer.toString(count));
                    }
                }

            });
            // Raising the count is allowed only while the unused slots cover one more ticket. With
            // 10 remaining, 8 selected and a space of 2, the press succeeds and leaves 10
            // selected, and the next press is refused.
            plusButton.setOnClickListener(v -> {
                Integer slotInTicket = selectedTicket.getSpace();
                if ((slotsRemaining - slotsSelected) >= slotInTicket) {
                    if (guestCount.getText() != null) {
                        String guest = (String) guestCount.getText();
                        int count = Integer.parseInt(guest);
                        {
                            applyButtonActive = true;
                            count = count + 1;
                            slotsSelected = slotsSelected + slotInTicket;
                            updatedGuestCount = count;
                            row.setTicketTypeId(selectedTicket.getTicketTypeId());
                            row.setIsGuest(true);

                            guestCount.setText(Integer.toString(count));
                        }
                    }
                }
            });


            // Toggles a non-guest member onto or off this ticket, but only when it is approved and
            // not held by another ticket type. A non-null id here can only be this ticket's, since
            // bindData marked members holding another ticket as selected.
            this.guest_details_container.setOnClickListener(v -> {
                if (!row.isGuest()) {
                    if (row.isApproved) {
                        if (!row.getIsSelected()) {
                            applyButtonActive = true;
                            Integer slotInTicket = selectedTicket.getSpace();
                            if ((row.getTicketTypeId() != null)) {
                                row.setTicketTypeId(null);
                                slotsSelected = slotsSelected - slotInTicket;
                            } else {
                                // Adding needs room for a whole ticket's space. Without that room
                                // the tap changes nothing, although applyButtonActive is already
                                // true.
                                if ((slotsRemaining - slotsSelected) >= slotInTicket) {
                                    row.setTicketTypeId(selectedTicket.getTicketTypeId());
                                    row.setIsGuest(false);
                                    slotsSelected = slotsSelected + slotInTicket;
                                }
                            }
                            // Refreshes the icon at once, using the same rules as bindData,
                            // instead of rebinding the row.
                            if ((row.getTicketTypeId() != null) && Objects.equals(row.getTicketTypeId(), selectedTicket.getTicketTypeId())) {
                                selectionIcon.setImageResource(R.drawable.ic_bottom_sheet_checkbox);
                            } else if (row.isApproved && !row.getIsSelected()) {
                                selectionIcon.setImageResource(R.drawable.ic_lg_member_unselected);
                            } else {
                                selectionIcon.setImageResource(R.drawable.lg_member_disabled);
                            }

                        }
                    }
                }
            });
        }


    }
    /**
     * A member qualifies when the whole-month age falls within [ageMin, ageMax]; an absent (NaN)
     * bound is no bound. Only the first 10 characters of birthday are read, as yyyy-MM-dd.
     */
    public Boolean checkAgeRestriction( String birthday, LegendOffer legendOffer){
        Boolean isEligible = true;

        // Today's date is turned into text and parsed back to get a yyyy-MM-dd string. Date's
        // text is always English, so it is parsed in English whatever the device's locale.
        String nowText = new Date().toString();
        Date now = null;
        SimpleDateFormat dateToStringFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            now  = dateToStringFormat.parse(nowText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The birthday needs at least 10 characters; anything after them, such as a time, is
        // dropped.
        String birthDate = birthday.substring(0, 10);
        String nowDate = dayFormat.format(now);
        try {
            // If either date fails to parse, ageInMonths keeps its previous value and the bounds
            // are compared with that.
            ageInMonths = monthsBetweenDates(birthDate,nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, with bounds 24 and 144, a member aged 24 months passes and one aged 145
        // months fails.
        if((legendOffer.getAgeMin().isNaN() || ageInMonths>=legendOffer.getAgeMin()) && (legendOffer.getAgeMax().isNaN() || ageInMonths<=legendOffer.getAgeMax())){
            isEligible = true;
        }
        else{
            isEligible = false;
        }
        return isEligible;

    }
    /**
     * Counts calendar months from the year and month of each yyyy-MM-dd date and ignores the day.
     * For example, 2015-06-20 to 2024-03-05 gives (2024-2015)*12 + (2-5) = 105, and 2020-01-31 to
     * 2020-02-01 gives 1. Calendar months start at 0, which cancels out in the difference.
     */
    public static int monthsBetweenDates(String startDate, String endDate) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date parsedStart = null;
        Date parsedEnd = null;
        int monthsBetween = 0;
        int startMonth,startYear;
        int endMonth, endYear;

        parsedStart = sdf.parse(startDate);
        parsedEnd = sdf.parse(endDate);
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(parsedStart);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);

        calendar.setTime(parsedEnd);
        endMonth = calendar.get(Calendar.MONTH);
        endYear = calendar.get(Calendar.YEAR);

        monthsBetween = (((endYear-startYear)*12))+(endMonth-startMonth);
        return monthsBetween;
    }

}

/*
 * Shows a bottom sheet where the user picks linked members and guests for one ticket type, then
 * writes those picks back into the shared ticket list. The constructor counts the slots already
 * used across the ticket list, finds the guest number already saved for this ticket's type, and
 * tags attendees with ticket types and price flags taken from the matching member rows.
 * onViewCreated builds the list and hands those values to the adapter, and onStart sizes the
 * sheet. The adapter receives this fragment, and onMemberSelected replaces this type's rows and
 * passes the list to the host if it implements LegendAttendeeSelectionInterface.
 */
package com.albelix.legend;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.legend.adapter.LegendBottomSheetAdapter;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.legend.modal.LegendOffer;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.point.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class LegendAttendeeFragment extends BottomSheetDialogFragment implements LegendGuestInterface {
    public ArrayList<LegendOffer> ticketList = new ArrayList<>();
    public ArrayList<LegendLinkedMember> legendAttendeeList = new ArrayList<>();
    public ArrayList<LegendLinkedMember> selectedAttendees = new ArrayList<>();
    public Boolean isGuestAdded;
    public Integer selectedGuestNumber = 0;
    public Integer slotsRemaining;
    public Integer slotsSelected = 0 ;
    public LegendOffer ticket;
    public LegendScheduleItem legendScheduleItem;
    public Context context;
    FrameLayout recLayout;
    public Integer recyclerViewHeight;
    public LegendAttendeeSelectionInterface legendAttendeeSelectionInterface;
    public LegendOffer memberData;
    public Integer selectedTicketId;
    public LegendLinkedMember guestSelected;
    public LegendGuestInterface legendGuest;
    LegendBottomSheetAdapter adapter;

    /**
     * ticket must be non-null whenever ticketList has rows, because its type id is read for every
     * row; slotsRemaining stays null when no schedule item is given.
     */
    public LegendAttendeeFragment(ArrayList<LegendOffer> ticketList, ArrayList<LegendLinkedMember> legendAttendeeList, LegendOffer ticket, LegendScheduleItem legendScheduleItem) {
        this.ticketList = ticketList;
        this.legendAttendeeList = legendAttendeeList;
        this.ticket = ticket;
        this.legendScheduleItem = legendScheduleItem;
        if (legendScheduleItem != null) {
            this.slotsRemaining = legendScheduleItem.getRemainingAttendeeCapacity();
        }
        for (int i = 0; i < this.ticketList.size(); i++) {
            // When several guest rows share this ticket's type, the last one in list order sets
            // selectedGuestNumber.
            if (ticketList.get(i).isGuest() && ticketList.get(i).guestNumber != null && Objects.equals(ticketList.get(i).getTicketTypeId(), ticket.getTicketTypeId())) {
                this.selectedGuestNumber = ticketList.get(i).guestNumber;
            }
            // Header rows add nothing. A guest row with space 2 and guest number 3 adds 6, and a
            // member row with space 1 adds 1; a guest row without a guest number adds 0.
            Integer ticketSpaceCount = ticketList.get(i).getSpace();
            if (!ticketList.get(i).isHeader) {
                if (this.ticketList.get(i).isGuest()) {
                    Integer ticketGuestSelected = ticketList.get(i).getGuestNumber();
                    this.slotsSelected += (ticketSpaceCount * (ticketGuestSelected != null ? ticketGuestSelected : 0));
                } else
                    this.slotsSelected += ticketSpaceCount;
            }
        }
        // Clears every attendee's price flag first, so only the rows currently in ticketList can
        // set it to false below.
        legendAttendeeList.forEach(legendLinkedMember -> legendLinkedMember.setUpdateMemberPrice(null));

        for (int i = 0; i < this.ticketList.size(); i++) {
            if (this.ticketList.get(i).getIsHeader()||this.ticketList.get(i).isGuest())
                continue;
            else {
                for (int j = 0; j < this.legendAttendeeList.size(); j++) {
                    // Only non-guest attendees whose identifier equals the row's memberId take the
                    // row's ticket type.
                    if (this.ticketList.get(i).getTicketTypeId() != null && !this.legendAttendeeList.get(j).isGuest && Objects.equals(ticketList.get(i).memberId, this.legendAttendeeList.get(j).getIdentifier()))
                        this.legendAttendeeList.get(j).setTicketTypeId(ticketList.get(i).getTicketTypeId());
                    // This match also covers guest attendees, unlike the ticket type copy above.
                    if (ticketList.get(i).getUpdateMemberPrice() != null && Objects.equals(ticketList.get(i).memberId, this.legendAttendeeList.get(j).getIdentifier()))
                        this.legendAttendeeList.get(j).setUpdateMemberPrice(false);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back press no longer dismisses the sheet, though onStart later allows dismissal by
        // touching outside it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.legend_guest_bottom_sheet, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((View) getView().getParent()).setBackgroundColor(Color.TRANSPARENT);
        // Needs recLayout, which onViewCreated assigns before onStart runs.
        arrangeViews();
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onMemberSelected(ArrayList<LegendLinkedMember> selectedMembers, Integer ticketId) {

        // The list edits below don't touch the view, so they still run after the sheet is
        // dismissed.
        dismiss();
        // Walks backwards so each removal leaves the indices still to visit unchanged; header rows
        // of this type are kept.
        for (int i = this.ticketList.size() - 1; i >= 0; i--) {
            if (Objects.equals(this.ticketList.get(i).getTicketTypeId(), ticketId) && !this.ticketList.get(i).isHeader) {
                this.ticketList.remove(i);
            }
        }

        // Boolean ordering puts false before true, so members come before guests in the inserted
        // rows.
        Collections.sort(selectedMembers, Comparator.comparing(LegendLinkedMember::isGuest));
        ArrayList<Integer> ticketTypeIds = new ArrayList<>();
        for (int i = 0; i < this.ticketList.size(); i++) {
            ticketTypeIds.add(this.ticketList.get(i).getTicketTypeId());
        }
        // After the removal, the first row with this type is its header; with no such row,
        // position is -1 and insertion starts at index 0.
        int position = ticketTypeIds.indexOf(ticketId);
        // Insert the matching members right after the ticket's header; skipped members shift the offset back
        for (int i = 0, j = position + 1; i < selectedMembers.size(); i++) {
            if (selectedMembers.get(i).getTicketTypeId() != null && Objects.equals(selectedMembers.get(i).getTicketTypeId(), ticketId)) {
                LegendLinkedMember legendLinkedMember = selectedMembers.get(i);
                LegendOffer memberRow = new LegendOffer(legendLinkedMember);
                // Example with the header at 4 and selected members A (match), B (no match), C
                // (match): A goes to 0+5=5, B lowers j to 4, and C goes to 2+4=6, directly after
                // A.
                this.ticketList.add(i + j, memberRow);

            } else
                j--;
        }
        // Without a host that implements the interface, the edited list is kept only in this
        // fragment.
        if(legendAttendeeSelectionInterface!=null)
            legendAttendeeSelectionInterface.onDataPass(this.ticketList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host doesn't implement the interface, the cast exception is swallowed and the
            // field stays null.
            legendAttendeeSelectionInterface = (LegendAttendeeSelectionInterface)context;
        } catch (Exception e) {
        }
    }

        @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         // Passes this fragment to the adapter.
         adapter = new LegendBottomSheetAdapter(this, context);
        RecyclerView recyclerView = view.findViewById(R.id.bottom_sheet_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        ViewGroup.LayoutParams recLayoutParams = recyclerView.getLayoutParams();
        recLayout = view.findViewById(R.id.view_container);
        recyclerView.setLayoutParams(recLayoutParams);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Sends the values the constructor worked out to the adapter once it is attached.
        setAdapterData(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        Button applyButton = view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                adapter.getData();

            }
        });
    }

    public void setAdapterData(LegendBottomSheetAdapter adapter) {

        // slotsRemaining may be null here when the fragment was built without a schedule item.
        adapter.setData(legendAttendeeList, ticket, selectedGuestNumber, slotsRemaining, slotsSelected);

    }

    public void arrangeViews() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        // Caps the list at three fifths of the screen height; for example, 2400 pixels gives 1440.
        height = (height * 3) / 5;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height);
        // With six or fewer attendees, the container keeps the height set in its layout.
        if (legendAttendeeList.size() > 6) {
            params.height = height;
            recLayout.setLayoutParams(params);
        }

    }
}

/*
 * Shows a bottom sheet that lists linked family members' bookings, read from
 * FamilyAccessDataService, and starts family-access QR scanning. The scan action sets the
 * service's scanning flag. If the host is MainActivity it opens QRCodeScannActivity; otherwise it
 * tells the host QRCodeScannActivity to scan. It then logs an analytics event and closes the
 * sheet. Cancel clears the stored bookings and the scanning flag. The sheet cannot be closed by
 * touching outside it or pressing back, opens fully expanded, and gets fixed heights when it lists
 * more than three members.
 */
package com.albelix.gsClass.familyAccess;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.home.MainActivity;
import com.albelix.point.R;
import com.albelix.qrcodescanner.QRCodeScannActivity;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;
import com.albelix.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FamilyAccessBottomSheet extends BottomSheetDialogFragment {
    Button cancel;
    Button scanAllButton;
    /**
     * The host screen. didClickScanAllButton relies on it being MainActivity or
     * QRCodeScannActivity.
     */
    BaseActivity activity;

    FamilyAccessLinkedMemberAdapter adapter;
    RecyclerView recyclerView;
    LinearLayout recLayout;
    FrameLayout roundView;

    public ArrayList<LinkedMemberBooking> members = new ArrayList<>();

    public FamilyAccessBottomSheet(BaseActivity activity) {
        this.activity = activity;
    }

    /** The framework's constructor, when it makes the sheet again for a recreated screen. */
    public FamilyAccessBottomSheet() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A recreated screen hosts the sheet in place of the one passed in.
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.family_access_bottom_sheet, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancel = view.findViewById(R.id.cancel_action_button);
        scanAllButton = view.findViewById(R.id.main_action_button);

        scanAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickScanAllButton(view.getContext(), null, null);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the bookings and the flag together leaves no half-started family scan
                // behind once the sheet closes.
                FamilyAccessDataService.deleteLinkedMembersBooking();
                FamilyAccessDataService.setScanning(false);
                dismiss();
            }
        });

        recyclerView = view.findViewById(R.id.linkedMembersRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter = new FamilyAccessLinkedMemberAdapter(getContext(), this);

        ArrayList<LinkedMemberBooking> familyListBooking = FamilyAccessDataService.getLinkedMembersBooking();
        // The adapter and arrangeViews both read getLinkedMembersBooking, so the row count and the
        // height rule match.
        adapter.setData(familyListBooking);

        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setHasFixedSize(true);

        recLayout = view.findViewById(R.id.recyclerLayout);
        roundView = view.findViewById(R.id.view_container);
        // With both off, the sheet closes only through cancel or the scan action, and each of
        // those sets the scanning flag first.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
    }

    /**
     * The button passes null ids, which scans everyone without reordering; a non-null bookingId
     * first narrows the member list through moveIndexToTop.
     */
    public void didClickScanAllButton(@NonNull Context context, String bookingId, String memberId) {


        if(bookingId != null) {
            moveIndexToTop(bookingId, memberId);
        }

        FamilyAccessDataService.setScanning(true);


        // Any host other than MainActivity is cast to QRCodeScannActivity, so showing this sheet
        // from a third kind of screen would throw a ClassCastException here.
        if (isFromMainActivity()) {
            Intent intent =
                    new Intent(context, QRCodeScannActivity.class);
            intent.putExtra("isFromDrawer", false);
            intent.putExtra("isFamilyAccess", true);
            startActivity(intent);
        }else {
            ((QRCodeScannActivity) activity).triggerFamilyAccessPersonForScanning();
        }

        //analytics
        KinesisEventLog eventLog = new KinesisEventLog();
        eventLog.addHeaderParam("sourceTypeId", EventSourceType.NATURAL.getValue());
        eventLog.addHeaderParam("sourceId", null);
        eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.FAMILY_ACCESS_SCAN_CLICKED.getValue());
        eventLog.save();
        eventLog.submit();

        dismiss();
    }

    /**
     * Replaces the service's member list with at most two entries: first the member matching both
     * ids (compared without case) who has no user id, then the first member who has a user id.
     * Example: [A(userId "u1"), B(booking "b1", member "m1", no userId), C(userId "u2")] with
     * "B1", "m1" gives [B, A].
     */
    public void moveIndexToTop(String bookingId, String memberId) {


        ArrayList<LinkedMemberBooking> list = FamilyAccessDataService.getAllMembers();


        // This is collected into a separate list before the clear below, so the booked members are
        // still available after the service list is emptied.
        List<LinkedMemberBooking> bookedMembersList = list.stream().filter(linkedMemberBooking -> {
            return linkedMemberBooking.getUserId() != null && !linkedMemberBooking.getUserId().isEmpty();
        }).collect(Collectors.toList());

        LinkedMemberBooking linkedMember = null;

        for (int i =0; i < list.size(); i++) {
            linkedMember = list.get(i);
            if( linkedMember.getBookingId() != null && linkedMember.getBookingId().equalsIgnoreCase(bookingId) && linkedMember.getMemberId() != null && linkedMember.getMemberId().equalsIgnoreCase(memberId) && (linkedMember.getUserId() == null || linkedMember.getUserId().isEmpty())) {
                break;
            }else {
                // Resetting on every miss means linkedMember ends the loop holding either the
                // match or null, never the last element.
                linkedMember = null;
            }
        }

        FamilyAccessDataService.getAllMembers().clear();
        if(linkedMember != null) {
            FamilyAccessDataService.getAllMembers().add(linkedMember);
        }

        if(!bookedMembersList.isEmpty()) {
            FamilyAccessDataService.getAllMembers().add(bookedMembersList.get(0));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog)  dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanding on show puts the whole list on screen without the user having to drag
                // the sheet up.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((View) getView().getParent()).setBackgroundColor(Color.TRANSPARENT);
        arrangeViews();
    }

    void arrangeViews() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int count = FamilyAccessDataService.getLinkedMembersBooking().size();

        // With three or fewer members the heights come from the XML layout. Above that, the
        // container is fixed at 420dp and the list at 300dp, so the extra rows scroll. On a
        // density-2.0 screen that is 840px and 600px.
        if (count > 3) {

            // Define a target height in DP
            int roundViewTargetHeightDp = 420;

            // Convert target height from DP to pixels
            int roundViewTargetHeightPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    roundViewTargetHeightDp, getResources().getDisplayMetrics()
            );

            // FrameLayout params suit a container whose parent is a FrameLayout; recLayout below
            // gets LinearLayout params for the same reason.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            roundViewTargetHeightPx
                    );

            roundView.setLayoutParams(layoutParams);


            //Define a target height in DP 300 for recycler view
            int targetHeightDp = 300;

            // Convert target height from DP to pixels
            int targetHeightPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    targetHeightDp, getResources().getDisplayMetrics()
            );

            LinearLayout.LayoutParams recyclerLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            targetHeightPx
                    );

            recLayout.setLayoutParams(recyclerLayoutParams);
        }

    }

    public boolean isFromMainActivity() {
        if(activity instanceof MainActivity) {
            return true;
        }

        return false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

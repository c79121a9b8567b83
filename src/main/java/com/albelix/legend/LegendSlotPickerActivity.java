/*
 * Lists the bookable slots of one activity and opens the chosen one. The schedule item comes from
 * the intent. If it has an activity, slots are requested from now until the last second of the
 * module's last bookable day, with times sent in UTC. Each slot becomes a button. Picking one
 * writes the slot into the item, clears its old booking state, opens the detail screen and
 * finishes this screen.
 */
package com.albelix.legend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.legend.api.LegendActivitySlotsRequest;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.module.LegendModule;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.parceler.Parcels;

/**
 * The other slots of an activity (extra "LegendScheduleItem.PARCEL_KEY") at its site, from now
 * until the module's last bookable day. Picking one opens its detail screen; opened from a detail
 * screen ("fromDetail"), it answers RESULT_OK so that the old one closes.
 */
public class LegendSlotPickerActivity extends LegendBaseActivity {
    private LinearLayout slotList;
    private boolean fromDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the inherited scheduleItem field; it may be null, and the lines below check for
        // that.
        scheduleItem = Parcels.unwrap(getIntent().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        fromDetail = getIntent().getBooleanExtra("fromDetail", false);
        slotList = new LinearLayout(this);
        slotList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(slotList);
        setContentView(scrollView);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(scheduleItem != null ? scheduleItem.getTitle() : getString(R.string.legend_pick_slot_title));
        // Without an item or an activity no request is sent, and the screen shows only its title.
        if (scheduleItem != null && scheduleItem.getActivity() != null) {
            loadSlots();
        }
    }

    private void loadSlots() {
        LegendActivitySlotsRequest request = new LegendActivitySlotsRequest(Config.getInstance().getLegendBaseUrl(), scheduleItem.getActivity().getIdentifier(),
                new BaseApiClient.Listener<LegendActivitySlotsRequest>() {
                    @Override
                    public void onSuccessResponse(BaseApiClient client, LegendActivitySlotsRequest response) {
                        runOnUiThread(() -> {
                            hideProgressWheel(true);
                            showSlots(response);
                        });
                    }

                    @Override
                    public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                        runOnUiThread(() -> {
                            hideProgressWheel(true);
                            showErrorDialog(error);
                        });
                    }
                });
        // The pattern's Z field prints the offset, which is "+0000" here because the zone is UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar end = Calendar.getInstance();
        // Example: with getUntilMidnightDays() at 3, the end is 23:59:59 local time three days
        // from today. Without a Legend module it is the end of today. That local instant is then
        // written out in UTC.
        end.add(Calendar.DATE, getLegendModule() != null ? getLegendModule().getUntilMidnightDays() : 0);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // The window starts at the current instant, not at the start of today.
        request.addParam("startDateTime", format.format(new Date()));
        request.addParam("endDateTime", format.format(end.getTime()));
        // The site filter is sent only when the item has a site.
        if (scheduleItem.getSite() != null) {
            request.addParam("siteId", scheduleItem.getSite().getId());
        }
        request.providerId = getModule().getProviderIdAsString();
        showProgressWheel();
        request.fire();
    }

    private void showSlots(LegendActivitySlotsRequest response) {
        // Clears earlier rows so that a repeated answer does not stack duplicates.
        slotList.removeAllViews();
        // For an empty list the message is added and the loop below adds nothing.
        if (response.slots.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.legend_pick_slot_none);
            slotList.addView(empty);
        }
        for (ActivitySlot slot : response.slots) {
            // Each slot takes the item's site before it is shown and before it can be attached to
            // the item.
            slot.setSite(scheduleItem.getSite());
            Button row = new Button(this);
            // Uses section key and time only when both a start time and a site are known;
            // otherwise the label falls back to the slot id.
            String day = slot.getStartTime() != null && scheduleItem.getSite() != null ? slot.getSectionKey() + "  " + slot.getTimeToDisplay() : slot.getId();
            row.setText(day + "  " + slot.getAvailabilityString(this));
            row.setOnClickListener(v -> didPickSlot(slot));
            slotList.addView(row);
        }
    }

    private void didPickSlot(ActivitySlot slot) {
        // item is the same object as scheduleItem, so the changes below also alter this screen's
        // field. The reservation and status belonged to the previously chosen slot and are reset.
        LegendScheduleItem item = scheduleItem;
        item.setSlot(slot);
        item.setReservationId(null);
        item.bookingStatus = LegendItemStatus.UNKNOWN;
        Intent intent = new Intent(this, LegendActivityScheduleDetails.class)
                .putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item))
                .putExtra(MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, getLegendModule()))
                .putExtra(LegendActivityScheduleDetails.LE_DETAIL_TYPE_PARCEL_KEY, LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
        startActivity(intent);
        // Only a caller that came from a detail screen gets RESULT_OK, which tells it to close the
        // old detail. The picker finishes in either case, so going back from the new detail screen
        // skips it.
        if (fromDetail) {
            setResult(RESULT_OK);
        }
        finish();
    }
}

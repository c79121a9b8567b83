package com.albelix.legend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.legend.modal.LegendStrikes;
import com.albelix.point.R;

import java.text.DateFormat;
import java.util.TimeZone;

/** A sheet with the member's strikes (or ban) for missed bookings, dates in the site's time zone. */
public class LegendStrikeBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public LegendStrikes strikes;
    public TimeZone timeZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        if (strikes == null) {
            return content;
        }
        TextView title = new TextView(getContext());
        title.setTextSize(18);
        content.addView(title);
        TextView summary = new TextView(getContext());
        content.addView(summary);
        if (strikes.currentlyBanned) {
            title.setText(R.string.legend_strike_banner);
            summary.setText(getString(R.string.legend_strike_ban_period, String.valueOf(strikes.banStartDateString), String.valueOf(strikes.banEndDateString)));
        } else {
            title.setText(R.string.legend_strike_left_banner);
            summary.setText(getString(R.string.legend_strike_summary, strikes.activeStrikesCount, strikes.strikesLeftToBan));
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        for (LegendStrikes.Strike strike : strikes.activeStrikes) {
            TextView row = new TextView(getContext());
            row.setText((strike.date != null ? format.format(strike.date) + "  " : "") + (strike.reason != null ? strike.reason : ""));
            content.addView(row);
        }
        return content;
    }
}

/*
 * Builds the sheet's view in code, with no layout file: a vertical padded column with a title, a
 * one-line summary and one row per active strike. The caller sets strikes and timeZone on the
 * instance before the view is created, because onCreateView reads both. Every date, whether a
 * strike's or a ban's, goes through one medium-length date format set to that zone, so all dates
 * on the sheet read alike.
 */
package com.albelix.legend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.legend.modal.LegendStrikes;
import com.albelix.point.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/** A sheet with the member's strikes (or ban) for missed bookings, dates in the site's time zone. */
public class LegendStrikeBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Read only in onCreateView; when it is null the sheet is just the empty padded column.
     */
    public LegendStrikes strikes;
    public TimeZone timeZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.0, with the fraction truncated by the cast.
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
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Without a zone, the format keeps the device's default zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        // A ban replaces the strike count: the summary shows the ban's start and end. Otherwise it
        // shows the active strike count and how many strikes are left before a ban.
        if (strikes.currentlyBanned) {
            title.setText(R.string.legend_strike_banner);
            summary.setText(getString(R.string.legend_strike_ban_period, day(format, strikes.banStartDateString), day(format, strikes.banEndDateString)));
        } else {
            title.setText(R.string.legend_strike_left_banner);
            summary.setText(getString(R.string.legend_strike_summary, strikes.activeStrikesCount, strikes.strikesLeftToBan));
        }
        // Strike rows follow the summary in list order, whether or not a ban is shown.
        for (LegendStrikes.Strike strike : strikes.activeStrikes) {
            TextView row = new TextView(getContext());
            // A missing part is left out: a strike with no date shows only its reason, with no
            // leading spaces.
            row.setText((strike.date != null ? format.format(strike.date) + "  " : "") + (strike.reason != null ? strike.reason : ""));
            content.addView(row);
        }
        return content;
    }

    /** A ban date from the server, as the strike rows show theirs. */
    private static String day(DateFormat format, String date) {
        // Dates go through the same parser the schedule items use. When it returns null, the raw
        // text is shown as it came, and String.valueOf turns a null text into the word null.
        Date parsed = LegendScheduleItem.parseDate(date);
        return parsed != null ? format.format(parsed) : String.valueOf(date);
    }
}

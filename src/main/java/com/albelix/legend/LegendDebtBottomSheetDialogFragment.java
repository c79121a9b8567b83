/*
 * Builds a bottom sheet, without a layout file, that lists a member's debts under a fixed title.
 * The caller fills the public debts, module and timeZone fields before the view is created. Each
 * debt becomes one text line: the amount formatted as currency, then an optional description and
 * an optional due date. Due dates use the given time zone, or the device default when it is null.
 */
package com.albelix.legend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.albelix.legend.modal.LegendDebt;
import com.albelix.module.LegendModule;
import com.albelix.point.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/** A sheet with what the member owes the club, due dates in the site's time zone. */
public class LegendDebtBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * With an empty list the sheet shows only the title.
     */
    public ArrayList<LegendDebt> debts = new ArrayList<>();
    /** The Legend module whose provider the debts are owed to. */
    public LegendModule module;
    public TimeZone timeZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getContext());
        title.setTextSize(18);
        title.setText(R.string.legend_debt_banner_text);
        content.addView(title);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // A null time zone leaves the formatter on the device's default zone.
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        for (LegendDebt debt : debts) {
            // A fresh formatter per debt, because each debt may carry its own currency.
            // setCurrency changes the symbol and fraction digits while keeping the default
            // locale's layout.
            NumberFormat amountFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            if (debt.currency != null) {
                amountFormat.setCurrency(debt.currency);
            }
            TextView row = new TextView(getContext());
            // Parts are joined by two spaces, and a missing description or due date is dropped
            // together with its spacing.
            row.setText(amountFormat.format(debt.amount)
                    + (debt.description != null ? "  " + debt.description : "")
                    + (debt.dueDate != null ? "  " + getString(R.string.legend_debt_due, dateFormat.format(debt.dueDate)) : ""));
            content.addView(row);
        }
        return content;
    }
}

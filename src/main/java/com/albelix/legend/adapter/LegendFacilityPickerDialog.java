/*
 * Shows a titled list dialog of facility names and hands the tapped facility to the
 * schedule-details screen that hosts it. newInstance stores the list in the fragment's arguments,
 * wrapped with Parceler, and onCreateDialog unwraps it. Because of this the list outlives a
 * rebuild of the fragment. The click's index maps back to the same position in the unwrapped list,
 * since the names array is built in list order.
 */
package com.albelix.legend.adapter;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.LegendFacility;
import com.albelix.point.R;

import java.util.ArrayList;

import org.parceler.Parcels;

/** A list of the facilities that an activity slot can be booked on; the tapped one goes to the detail screen. */
public class LegendFacilityPickerDialog extends DialogFragment {
    private static final String FACILITIES_KEY = "facilities";

    public static LegendFacilityPickerDialog newInstance(ArrayList<LegendFacility> facilities) {
        LegendFacilityPickerDialog dialog = new LegendFacilityPickerDialog();
        Bundle arguments = new Bundle();
        // Arguments rather than a field, so the framework can restore the list when it recreates
        // the fragment.
        arguments.putParcelable(FACILITIES_KEY, Parcels.wrap(facilities));
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<LegendFacility> facilities = Parcels.unwrap(requireArguments().getParcelable(FACILITIES_KEY));
        String[] names = new String[facilities.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = facilities.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.legend_facility_picker_title)
                .setItems(names, (dialog, which) -> {
                    // Only a LegendActivityScheduleDetails host receives the choice; in any other
                    // activity the tap just closes the dialog.
                    if (getActivity() instanceof LegendActivityScheduleDetails) {
                        ((LegendActivityScheduleDetails) getActivity()).didSelectFacility(facilities.get(which));
                    }
                })
                .create();
    }
}

/*
 * Callback through which the attendee sheet returns the updated ticket list.
 */
package com.albelix.legend;

import com.albelix.legend.modal.LegendOffer;

import java.util.ArrayList;

public interface LegendAttendeeSelectionInterface {
    void onDataPass(ArrayList<LegendOffer> ticketList);
}

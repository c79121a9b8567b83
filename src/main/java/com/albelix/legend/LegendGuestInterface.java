package com.albelix.legend;

import com.albelix.legend.modal.LegendLinkedMember;

import java.util.ArrayList;

/** Hears which members and guests the attendee sheet put on a ticket. */
public interface LegendGuestInterface {
    void onMemberSelected(ArrayList<LegendLinkedMember> selectedMembers, Integer ticketId);
}

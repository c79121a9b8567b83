package com.albelix.utils;

/** Flags that one screen raises for another, such as a bookings list to load again. */
public class MFBus {
    private static MFBus instance;
    private boolean needToUpdateLegendBookingsList;

    public static synchronized MFBus getInstance() {
        if (instance == null) {
            instance = new MFBus();
        }
        return instance;
    }

    public void setNeedToUpdateLegendBookingsList(boolean needToUpdate) {
        this.needToUpdateLegendBookingsList = needToUpdate;
    }
}

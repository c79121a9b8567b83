package com.albelix.gsActivity.utils;

/** Flags that the GS screens raise for one another, such as a bookings list to load again. */
public class GSBus {
    private static GSBus instance;
    private boolean needToUpdateBookingsList;

    public static synchronized GSBus getInstance() {
        if (instance == null) {
            instance = new GSBus();
        }
        return instance;
    }

    public boolean isNeedToUpdateBookingsList() {
        return needToUpdateBookingsList;
    }
}

package com.albelix.legend.modal;

/** Where the member stands with a class or activity: booked, reserved (in a cart, not paid), or neither. */
public enum LegendItemStatus {
    UNKNOWN,
    RESERVED,
    BOOKED;

    /** The status named by the server ("BOOKED", "Reserved", …); UNKNOWN for any other. */
    public static LegendItemStatus from(String name) {
        if (name != null) {
            for (LegendItemStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}

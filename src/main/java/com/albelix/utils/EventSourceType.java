package com.albelix.utils;

/** How the user came to an action, as the event log's "sourceTypeId". */
public enum EventSourceType {
    /** The user chose it on the screen. */
    NATURAL(1);

    private final int value;

    EventSourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

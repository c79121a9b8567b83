package com.albelix.utils;

import org.parceler.Parcel;

/** What led the user to a screen (a source type code) and its id, for the event log. */
@Parcel
public class SourceInfo {
    public int sourceType;
    public String sourceId;

    public int getSourceType() {
        return sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }
}

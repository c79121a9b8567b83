package com.albelix.legend.modal;

import org.json.JSONObject;
import org.parceler.Parcel;

import java.util.TimeZone;

/** A club site where classes and activities take place, with the time zone that their times are shown in. */
@Parcel
public class Site {
    public String id;
    public String name;
    /** A time-zone id such as "Europe/London"; the device's zone when missing. */
    public String timeZone;

    public Site() {
    }

    public Site(JSONObject json) {
        id = json.optString("identifier", null);
        name = json.optString("name", null);
        timeZone = json.optString("timeZone", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TimeZone getTimeZone() {
        return timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
    }
}

package com.albelix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String ISO8601_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /** Reads a time such as "2026-12-18T09:30:00.000Z"; null when it can't be read. */
    public static Date getDateFromISO8601_SSS_String(String text) {
        try {
            return new SimpleDateFormat(ISO8601_SSS, Locale.ENGLISH).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** The time of day in the device's time zone, as "HH:mm". */
    public static String getLocalTime24String(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /** The time in UTC with milliseconds, in English digits. */
    public static String getISO8601StringFromDateWithMilliSecEn(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

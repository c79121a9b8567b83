/*
 * Holds one Legend tile's booking settings as public fields with plain getters. ModelHomeScreen
 * fills them from the tile's JSON, where a missing flag reads as false and a missing
 * untilMidnightDays reads as 0.
 */
package com.albelix.module;

import org.parceler.Parcel;

/** Bookings through the Legend API, with the club's settings for them. */
@Parcel
public class LegendModule extends Module {
    /**
     * Null when the tile has no bannerImage.
     */
    public String bannerImage;
    public boolean isTicketedWithGuests;
    public boolean nonTicketedWithGuests;
    public boolean contactGroupBookings;
    public boolean hidePriceIfZero;
    public boolean showStrikes;
    public boolean showDebt;
    public boolean hideDuration;
    public boolean showWaitListDetail;
    public boolean activityLicensedForMyBookings;
    /** The member's saved filters, as JSON text. */
    public String favouriteFilters;
    /** How many days ahead, counted to midnight, the timetable goes. */
    public int untilMidnightDays;

    public String getBannerImage() {
        return bannerImage;
    }

    public boolean getIsTicketedWithGuests() {
        return isTicketedWithGuests;
    }

    public boolean getNonTicketedWithGuests() {
        return nonTicketedWithGuests;
    }

    public boolean getContactGroupBookings() {
        return contactGroupBookings;
    }

    public boolean getHidePriceIfZero() {
        return hidePriceIfZero;
    }

    public boolean getShowStrikes() {
        return showStrikes;
    }

    public boolean getShowDebt() {
        return showDebt;
    }

    public boolean getHideDuration() {
        return hideDuration;
    }

    public boolean getShowWaitListDetail() {
        return showWaitListDetail;
    }

    public boolean isActivityLicenesedForMyBookings() {
        return activityLicensedForMyBookings;
    }

    /**
     * Null unless the tile's favouriteFilters was a JSON object, which ModelHomeScreen stores as
     * its text.
     */
    public String getFavouriteFilters() {
        return favouriteFilters;
    }

    public int getUntilMidnightDays() {
        return untilMidnightDays;
    }
}

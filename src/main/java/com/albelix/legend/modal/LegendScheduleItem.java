/*
 * Turns one Legend schedule JSON object into public fields in a single constructor pass, then
 * formats those fields for the screen. Times are parsed by parseDate, and the end time is derived
 * from the start plus the ISO duration. Every display string is rendered in the site's time zone
 * and the device locale, with text drawn from string resources through App.instance(). An activity
 * that has no start of its own borrows its slot's start. The ticket list reads offersForTicket,
 * which clearOfferForTicket and setOfferForTicket build up; until one of them runs, it reads
 * offers.
 */
package com.albelix.legend.modal;

import android.text.format.DateFormat;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.Utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A class session or an activity slot of the Legend API, as the detail screen shows it: what it is,
 * where and when, its price and tickets, the member's booking of it, and which actions the server
 * allows the member (the show… flags). The same shape comes back for a member's bookings.
 */
@Parcel
public class LegendScheduleItem {
    public String id;
    public String title;
    public String description;
    public String imageURL;
    public LegendActivityScheduleDetails.BookableItemType bookableItemType = LegendActivityScheduleDetails.BookableItemType.CLASS;
    public Date startTime;
    public Date endTime;
    /** ISO-8601 duration such as "PT45M". */
    public String duration;
    public Site site;
    public LegendReference activity;
    public LegendReference category;
    public LegendReference type;
    public LegendFacility facility;
    public ArrayList<LegendLeader> leaders = new ArrayList<>();

    public double price;
    /** ISO 4217 code of the price. */
    public String priceCurrency;
    public String priceDescription;
    public boolean isTicketed;
    public boolean allowGuestBooking;
    public Integer remainingAttendeeCapacity;
    public int waitingListCount;
    public ArrayList<LegendOffer> offers = new ArrayList<>();
    public ArrayList<LegendOffer> guestOffers = new ArrayList<>();
    /** Offers shown in the ticket list in place of {@link #offers}; null shows the offers. */
    public ArrayList<LegendOffer> offersForTicket;

    public LegendItemStatus bookingStatus = LegendItemStatus.UNKNOWN;
    public String statusDesc;
    public String reservationId;
    /** The member that a booking from the bookings list belongs to (a contact member's id). */
    public String userId;
    public String contactMemberName;
    public boolean contactMember;
    public boolean isGuest;
    public String cancelMessage;
    public String favouriteId;

    public boolean didUpdateActivity;
    public boolean showBook;
    public boolean showBookGuest;
    public boolean showCancel;
    public boolean showAddToWaitingList;
    public boolean showRemoveFromWaitList;
    public boolean showCheckout;
    public boolean showPay;

    public ArrayList<LegendFacility> availableFacilities = new ArrayList<>();
    public LegendFacility selectedFacility;
    public ActivitySlot slot;

    /**
     * Empty item for Parceler to fill when it rebuilds one from a parcel.
     */
    public LegendScheduleItem() {
    }

    public LegendScheduleItem(JSONObject json) {
        id = json.optString("identifier", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        imageURL = json.optString("imageUrl", null);
        // A missing or unreadable startDate leaves startTime null, and the end time below then
        // stays null too.
        startTime = parseDate(json.optString("startDate", null));
        duration = json.optString("duration", null);
        // The end defaults to the start, so an item without a usable duration ends when it begins.
        // With a duration, Utils.parseDuration gives seconds: start 10:00 with "PT45M" gives 2700
        // s, which is 2,700,000 ms, so the end is 10:45.
        endTime = startTime;
        if (startTime != null && duration != null) {
            try {
                endTime = new Date(startTime.getTime() + Utils.parseDuration(duration) * 1000);
            } catch (RuntimeException e) {
                endTime = startTime;
            }
        }
        // Each nested object is optional; when it is absent, its field is null rather than an
        // empty instance.
        JSONObject object = json.optJSONObject("site");
        site = object != null ? new Site(object) : null;
        object = json.optJSONObject("activity");
        activity = object != null ? new LegendReference(object) : null;
        object = json.optJSONObject("category");
        category = object != null ? new LegendReference(object) : null;
        // The item's type comes from the JSON key "sessionType".
        object = json.optJSONObject("sessionType");
        type = object != null ? new LegendReference(object) : null;
        object = json.optJSONObject("facility");
        facility = object != null ? new LegendFacility(object) : null;
        JSONArray list = json.optJSONArray("leaders");
        // The null check sits in the loop condition, so a missing array leaves the list empty,
        // never null.
        for (int i = 0; list != null && i < list.length(); i++) {
            leaders.add(new LegendLeader(list.optJSONObject(i)));
        }

        // A missing price reads as 0, which getPriceToDisplay shows as free.
        price = json.optDouble("price", 0);
        priceCurrency = json.optString("priceCurrency", null);
        priceDescription = json.optString("priceDescription", null);
        isTicketed = json.optBoolean("isTicketed");
        allowGuestBooking = json.optBoolean("allowGuestBooking");
        // has() separates a missing capacity from zero. Missing gives null, and
        // getAvailabilityInfo then returns null; 0 gives "Full".
        remainingAttendeeCapacity = json.has("remainingAttendeeCapacity") ? json.optInt("remainingAttendeeCapacity") : null;
        waitingListCount = json.optInt("waitingListCount");
        list = json.optJSONArray("offers");
        for (int i = 0; list != null && i < list.length(); i++) {
            offers.add(new LegendOffer(list.optJSONObject(i)));
        }
        list = json.optJSONArray("guestOffers");
        for (int i = 0; list != null && i < list.length(); i++) {
            guestOffers.add(new LegendOffer(list.optJSONObject(i)));
        }

        // Any status the enum doesn't name, or none at all, becomes UNKNOWN.
        bookingStatus = LegendItemStatus.from(json.optString("bookingStatus", null));
        statusDesc = json.optString("statusDescription", null);
        reservationId = json.optString("reservationIdentifier", null);
        userId = json.optString("userId", null);
        contactMemberName = json.optString("contactMemberName", null);
        contactMember = json.optBoolean("isContactMember");
        isGuest = json.optBoolean("isGuest");
        cancelMessage = json.optString("cancellationMessage", null);
        favouriteId = json.optString("favouriteId", null);

        // Each flag is false when the server leaves it out, so an action shows only when the
        // server sends its flag as true.
        showBook = json.optBoolean("showBook");
        showBookGuest = json.optBoolean("showBookGuest");
        showCancel = json.optBoolean("showCancel");
        showAddToWaitingList = json.optBoolean("showAddToWaitingList");
        showRemoveFromWaitList = json.optBoolean("showRemoveFromWaitList");
        showCheckout = json.optBoolean("showCheckout");

        list = json.optJSONArray("availableFacilities");
        for (int i = 0; list != null && i < list.length(); i++) {
            availableFacilities.add(new LegendFacility(list.optJSONObject(i)));
        }
        // The slot takes this item's site, which must already be parsed above.
        object = json.optJSONObject("slot");
        if (object != null) {
            slot = new ActivitySlot(object);
            slot.setSite(site);
        }
        // "CLASS" or "ACTIVITY"; without it, an item with a slot is an activity
        String kind = json.optString("bookableItemType", slot != null ? "ACTIVITY" : "CLASS");
        // Only "ACTIVITY" (in any case) makes an activity; every other value becomes a class.
        bookableItemType = "ACTIVITY".equalsIgnoreCase(kind)
                ? LegendActivityScheduleDetails.BookableItemType.ACTIVITY
                : LegendActivityScheduleDetails.BookableItemType.CLASS;
    }

    /** A time as the Legend API writes it: "2026-08-01T10:00:00+0000" (or with "Z"/"+01:00"); null if unreadable. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // A new SimpleDateFormat is made per call because instances are not thread-safe.
        // Locale.ROOT keeps parsing independent of the device language.
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(text);
        } catch (ParseException e) {
            try {
                // Text that the first pattern rejects gets a second try as ISO-8601 with an
                // offset. Text that fails both yields null rather than an exception.
                return Date.from(OffsetDateTime.parse(text).toInstant());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private String format(String pattern, Date date) {
        // Day and month names follow the device locale, while the clock follows the site's zone,
        // or the device's zone when there is no site.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(site != null ? site.getTimeZone() : TimeZone.getDefault());
        return format.format(date);
    }

    private String timePattern() {
        // Follows the device's 24-hour setting: 14:00 shows as "14:00" or as "2:00 PM".
        return DateFormat.is24HourFormat(App.instance()) ? "HH:mm" : "h:mm a";
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public LegendActivityScheduleDetails.BookableItemType getBookableItemType() {
        return bookableItemType;
    }

    /** The slot's start for an activity that gives no start of its own. */
    public Date getStartTime() {
        // The slot is consulted only when the item's own start is null.
        return startTime != null || slot == null ? startTime : slot.getStartTime();
    }

    public Date getEndTime() {
        // The constructor copies a null start into endTime, so an activity timed only by its slot
        // reports the slot's start as its end as well.
        return endTime != null ? endTime : getStartTime();
    }

    public Site getSite() {
        return site;
    }

    public LegendReference getActivity() {
        return activity;
    }

    public LegendReference getCategory() {
        return category;
    }

    public LegendReference getType() {
        return type;
    }

    public LegendFacility getFacility() {
        return facility;
    }

    public List<LegendLeader> getLeaders() {
        return leaders;
    }

    public double getPrice() {
        return price;
    }

    public boolean getIsTicketed() {
        return isTicketed;
    }

    public Integer getRemainingAttendeeCapacity() {
        return remainingAttendeeCapacity;
    }

    public boolean isShowBook() {
        return showBook;
    }

    public LegendItemStatus getBookingStatus() {
        return bookingStatus;
    }

    /** "Booked" or "Reserved"; null for no booking. */
    public String getBookingStatusDisplayName() {
        // UNKNOWN gives null, so no status text exists for an unbooked item.
        switch (bookingStatus) {
            case BOOKED:
                return App.instance().getString(R.string.legend_status_booked);
            case RESERVED:
                return App.instance().getString(R.string.legend_status_reserved);
            default:
                return null;
        }
    }

    /** The colour (ARGB) behind the status on the detail screen. */
    public int getBookingStatusBgDetailColor() {
        // A booked item reuses the slots' "available" colour; UNKNOWN falls back to dark grey.
        switch (bookingStatus) {
            case BOOKED:
                return Utils.getColorFromResource(R.color.gs_slots_availability_available);
            case RESERVED:
                return Utils.getColorFromResource(R.color.legend_status_reserved_bg);
            default:
                return Utils.getColorFromResource(R.color.dark_grey);
        }
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public boolean isContactMember() {
        return contactMember;
    }

    public String getUserId() {
        return userId;
    }

    public String getContactMemberName() {
        return contactMemberName;
    }

    public ArrayList<LegendOffer> getOffers() {
        return offers;
    }

    public ArrayList<LegendOffer> getOffersForGuest() {
        return guestOffers;
    }

    public ArrayList<LegendOffer> getOffersForTicket() {
        // With no ticket list set, this returns the offers list itself, not a copy, so changes
        // made through it reach offers.
        return offersForTicket != null ? offersForTicket : offers;
    }

    /** The ticket list shows no offers until {@link #setOfferForTicket} adds some. */
    public void clearOfferForTicket() {
        // An empty list, unlike null, means "show none". Calling this again discards any offers
        // added since the last call.
        offersForTicket = new ArrayList<>();
    }

    public void setOfferForTicket(LegendOffer offer) {
        // Adding without a prior clear starts a fresh list, so the ticket list then shows only the
        // added offers and not the item's own offers.
        if (offersForTicket == null) {
            offersForTicket = new ArrayList<>();
        }
        offersForTicket.add(offer);
    }

    public ArrayList<LegendFacility> getAvailableFacilities() {
        return availableFacilities;
    }

    public LegendFacility getSelectedFacility() {
        return selectedFacility;
    }

    public void setSelectedFacility(LegendFacility selectedFacility) {
        this.selectedFacility = selectedFacility;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public ActivitySlot getSlot() {
        return slot;
    }

    public void setSlot(ActivitySlot slot) {
        this.slot = slot;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getFavouriteId() {
        return favouriteId;
    }

    /** Such as "45 min" or "1 h 30 min"; null without a duration. */
    public String getDurationToDisplay() {
        if (duration == null) {
            return null;
        }
        long minutes;
        try {
            // Integer division drops leftover seconds: "PT90S" gives 1 minute.
            minutes = Utils.parseDuration(duration) / 60;
        } catch (RuntimeException e) {
            return null;
        }
        // "PT1H30M" is 5400 s, which is 90 minutes; that is at least 60, so it splits into 1 hour
        // and 30 minutes, while "PT45M" stays at 45 minutes.
        return minutes < 60
                ? App.instance().getString(R.string.legend_duration_minutes, minutes)
                : App.instance().getString(R.string.legend_duration_hours_minutes, minutes / 60, minutes % 60);
    }

    /** The price in its currency, or "Free". */
    public String getPriceToDisplay() {
        // The comparison is exact, so only a price of exactly 0, including a missing one, reads as
        // free.
        if (price == 0d) {
            return App.instance().getString(R.string.legend_price_free);
        }
        // Symbol placement and separators follow the device locale even when the currency comes
        // from the item.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        if (priceCurrency != null) {
            try {
                format.setCurrency(Currency.getInstance(priceCurrency));
            } catch (IllegalArgumentException e) {
                // the device's currency then
            }
        }
        return format.format(price);
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    /** The start and end times in the site's time zone, as HTML: "<b>10:00</b> - 10:45". */
    public String getDateAndTimeToDisplay() {
        Date start = getStartTime();
        // With no start, either the item's own or the slot's, every date helper returns an empty
        // string rather than null.
        if (start == null) {
            return "";
        }
        // Only the start time is bold; both times use the device's 12- or 24-hour pattern.
        return "<b>" + format(timePattern(), start) + "</b> - " + format(timePattern(), getEndTime());
    }

    /** The day in the site's time zone: "Saturday 1 August". */
    public String getDay() {
        Date start = getStartTime();
        return start == null ? "" : format("EEEE d MMMM", start);
    }

    /** Day and start time in the site's time zone: "Sat 1 Aug, 10:00". */
    public String getDateToDisplay() {
        Date start = getStartTime();
        return start == null ? "" : format("EEE d MMM, ", start) + format(timePattern(), start);
    }

    /**
     * The spaces left, or "Full", as HTML, with the waiting list's length when asked for and not
     * empty; null when the server gave no capacity.
     */
    public String getAvailabilityInfo(boolean showWaitListDetail) {
        // Null is kept apart from 0 here, so a caller can hide availability entirely.
        if (remainingAttendeeCapacity == null) {
            return null;
        }
        String text;
        // 1 picks the singular text ("1 space"), and 3 picks the plural with 3. Zero or a negative
        // count shows "Full".
        if (remainingAttendeeCapacity > 0) {
            text = String.format(App.instance().getString(remainingAttendeeCapacity == 1
                    ? R.string.legend_slot_available_space : R.string.legend_slot_available_spaces), remainingAttendeeCapacity);
        } else {
            text = App.instance().getString(R.string.legend_availability_full);
        }
        // The waiting-list line is added after an HTML line break, and only when the caller asks
        // for it and someone is waiting.
        if (showWaitListDetail && waitingListCount > 0) {
            text += "<br/>" + String.format(App.instance().getString(R.string.legend_waiting_list_count), waitingListCount);
        }
        return text;
    }
}

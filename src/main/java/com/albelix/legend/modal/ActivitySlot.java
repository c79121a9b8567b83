/*
 * Models one bookable time slot and builds it from a JSON object: an identifier, the remaining
 * uses, a start time, an end time worked out from a duration, and the first offer of an "offer"
 * array. Parceler's @Parcel annotation lets instances be passed through Android parcels. The site
 * is never read from JSON, so callers must call setSite before using the display helpers. The
 * helpers format the start time in the site's time zone and turn the remaining uses into a
 * localized availability string.
 */
package com.albelix.legend.modal;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class ActivitySlot {

    private String id;
    private Date startTime;
    private Date endTime;
    /**
     * The JSON constructor never sets this field, so it stays 0 unless setMaximumUses is called.
     */
    private int maximumUses;
    private int remainingUses;
    private LegendOffer offer;
    /**
     * getSectionKey and getTimeToDisplay read this site's time zone, so it must be set before
     * either is called.
     */
    private Site site;

    public ActivitySlot() {
    }


    /**
     * Each key is parsed in its own try block, so a missing or malformed key leaves only that
     * field at its default. The start time must be parsed before the duration, and the end-time
     * fallback must come after both.
     */
    public ActivitySlot(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("identifier");
        } catch (JSONException e) {
        }

        try {
            this.setRemainingUses(jsonObject.getInt("remainingUses"));
        } catch (JSONException e) {
        }

        try {
            String s = jsonObject.getString("startDate");
            if (s != null) {
                // The Z pattern letter expects a numeric offset such as +0100; a value that fails
                // to parse leaves startTime null.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date date = simpleDateFormat.parse(s);
                this.setStartTime(date);
            }

        } catch (JSONException | ParseException e) {
        }

        try {
            String s = jsonObject.getString("duration");
            if(s != null && this.getStartTime() != null) {
                // Below API 26 the duration is skipped, so the end time falls back to the start
                // time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    long duration = Utils.parseDuration(s);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(this.getStartTime());
                    // The parsed duration is added as a number of seconds; for example, 5400 puts
                    // the end 90 minutes after the start.
                    calendar.add(Calendar.SECOND, (int) duration);
                    this.endTime = calendar.getTime();
                }
            }

        } catch (JSONException e) {
        }

        // The end time falls back to the start time when the duration is missing, so both are null
        // when the start date was absent.
        if(this.endTime == null) {
            this.endTime = this.getStartTime();
        }

        try{
            JSONArray jsonArray = jsonObject.getJSONArray("offer");
            // Only the first offer is used; an empty array leaves the offer null.
            if(jsonArray.length() >0){
                JSONObject offerJsonObj = jsonArray.getJSONObject(0);
                LegendOffer legendOffer = new LegendOffer(offerJsonObj);
                setOffer(legendOffer);
            }
        } catch (JSONException e) {
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getMaximumUses() {
        return maximumUses;
    }

    public void setMaximumUses(int maximumUses) {
        this.maximumUses = maximumUses;
    }

    public int getRemainingUses() {
        return remainingUses;
    }

    public void setRemainingUses(int remainingUses) {
        this.remainingUses = remainingUses;
    }

    public LegendOffer getOffer() {
        return offer;
    }

    public void setOffer(LegendOffer offer) {
        this.offer = offer;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    // Methods

    public String getSectionKey() {
        // The key is the calendar day in the site's zone, so slots group by local day. A start at
        // 23:30 UTC at a site two hours ahead of UTC gets the following day's key.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(site.getTimeZone());
        return simpleDateFormat.format(this.getStartTime());
    }

    public String getTimeToDisplay() {

        // This follows the device's 24-hour setting through the app-wide context, so 14:05 shows
        // either as 14:05 or as 02:05 PM.
        String formatString = DateFormat.is24HourFormat(App.instance()) ? "HH:mm" : "hh:mm a";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
        simpleDateFormat.setTimeZone(site.getTimeZone());
        return simpleDateFormat.format(this.getStartTime());
    }

    public String getAvailabilityString(Context context) {
        // Exactly 1 selects the singular string and 2 or more the plural one; 0 or a negative
        // count yields an empty string.
        if (remainingUses > 0) {
            return remainingUses == 1
                    ? String.format(context.getString(R.string.legend_slot_available_space), remainingUses)
                    : String.format(context.getString(R.string.legend_slot_available_spaces), remainingUses);

        } else {
            return "";
        }
    }
}

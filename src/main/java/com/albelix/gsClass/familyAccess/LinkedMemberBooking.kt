/*
 * Holds one linked member's booking, parsed from a JSON object, plus flags for the scan pass. It
 * is marked for Parceler bean serialization, and the empty constructor serves that path. The JSON
 * constructor reads each key in its own try block, so a missing or mistyped key leaves only that
 * field at its default. getTimeToDisplay formats startTime for display, and hasBooking decides
 * whether the member appears in the booked list.
 */
package com.albelix.gsClass.familyAccess

import com.albelix.utils.DateUtils

import org.json.JSONException
import org.json.JSONObject
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class LinkedMemberBooking {

    var activityId: String? = null
    var bookingId: String? = null
        private set
    var startTime: String? = null
        private set
    var className: String? = null
        private set
    var name: String? = null
    var memberId: String? = null
    var userId: String? = null
        private set
    var scanned: Boolean? = false
    var scanning: Boolean? = false
    var isGuest: Boolean? = false
        private set
    /**
     * Index in the member list, set by the data service when loading and when picking the member
     * to scan.
     */
    var pos: Int? = null

    constructor(json: JSONObject) {
        scanned = false
        scanning = false
        isGuest = false


        try {
            activityId = json.getString("activityId")
        } catch (e: JSONException) {
        }

        try {
            // The name comes from the "userName" key, not "name".
            name = json.getString("userName")
        } catch (e: JSONException) {
        }

        try {
            memberId = json.getString("memberId")
        } catch (e: JSONException) {
        }

        try {
            bookingId = json.getString("bookingId")
        } catch (e: JSONException) {
        }

        try {
            startTime = json.getString("startTime")
        } catch (e: JSONException) {
        }

        try {
            className = json.getString("className")
        } catch (e: JSONException) {
        }

        try {
            // optString does not throw for a missing key, so userId is set to a non-null value
            // even then, unlike the getString fields.
            userId = json.optString("userId")
        } catch (e: JSONException) {
        }

        try {
            // Example: a JSON object without "isGuest" leaves isGuest false, so the adapter shows
            // the scan area for that member.
            isGuest = json.getBoolean("isGuest")
        } catch (e: JSONException) {
        }


    }
    constructor() { }

    fun getTimeToDisplay(): String? {
        val startTime = this.startTime
        // Returns null when no startTime was read; otherwise the string passes through the two
        // DateUtils conversions.
        return if (startTime != null) {
            val startDate = DateUtils.getDateFromISO8601_SSS_String(startTime)
            DateUtils.getLocalTime24String(startDate)
        } else {
            null
        }
    }

    fun hasBooking(): Boolean? {
        // Never returns null despite the nullable type. Example: bookingId "b1" with no activityId
        // gives false, so getLinkedMembersBooking leaves that member out.
        return bookingId != null && activityId != null
    }

}

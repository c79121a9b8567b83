/*
 * Keeps the family-access member list in the shared Config singleton and tracks a scan pass over
 * it. saveLinkedMembersBookings rebuilds the list from a JSON array, and the getters read it back,
 * either whole or filtered to members with a booking. While the scanning flag is set,
 * getScanningUser flags the next unscanned member as scanning, and setLinkedMemberScannedResponse
 * then moves that member to scanned, so the two are called in turn to step through the list.
 * deleteLinkedMembersBooking ends the pass and empties the list.
 */
package com.albelix.gsClass.familyAccess

import com.albelix.config.Config

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FamilyAccessDataService {

    companion object {

        /**
         * Process-wide flag shared by every caller through the companion; getScanningUser returns
         * null whenever it is false.
         */
        private var isScanning: Boolean = false

        @JvmStatic
        fun isScanning(): Boolean {
            return isScanning
        }

        @JvmStatic
        fun setScanning(isScanning: Boolean) {
            FamilyAccessDataService.isScanning = isScanning
        }

        @JvmStatic
        fun saveLinkedMembersBookings(list: JSONArray ) {
            // remove old data
            Config.getInstance().FALinkedMembers = ArrayList()

            // A JSONException ends the loop early, keeping the entries already added; each kept
            // entry's pos equals its index in the array.
            try {
                for (i in 0 until list.length()) {
                    var booking = LinkedMemberBooking(list.get(i) as JSONObject)
                    booking.pos = i
                    Config.getInstance().FALinkedMembers.add(booking)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun updateData(list: ArrayList<LinkedMemberBooking>) {
            // Clears and refills the existing list in place, so holders of the list from
            // getAllMembers see the new contents.
            Config.getInstance().FALinkedMembers.clear()
            Config.getInstance().FALinkedMembers.addAll(list)
        }

        @JvmStatic
        fun deleteLinkedMembersBooking() {
            // Dropping the flag first makes getScanningUser return null from here on, even before
            // the list is refilled.
            setScanning(false)
            Config.getInstance().FALinkedMembers.clear()
        }

        @JvmStatic
        fun getLinkedMembersBooking(): ArrayList<LinkedMemberBooking> {
            // Builds a new list holding the same member objects, filtered by hasBooking, so flag
            // changes on them still reach the stored list.
            var bookings: ArrayList<LinkedMemberBooking> = ArrayList()
            for(data in Config.getInstance().FALinkedMembers) {
                if (data.hasBooking() == true) {
                    bookings.add(data)
                }
            }
            return bookings
        }

        @JvmStatic
        fun getAllMembers(): ArrayList<LinkedMemberBooking> {
            return Config.getInstance().FALinkedMembers
        }

        // Marks the first member not yet scanned as the one being scanned
        @JvmStatic
        fun getScanningUser(): LinkedMemberBooking? {
            if(isScanning()) {
                val length = getAllMembers().size
                for(i in 0 until length) {
                    var user = getAllMembers()[i]
                    // Example: with three members where only the first is scanned, index 0 gets
                    // scanning false and index 1 is returned with pos 1 and scanning true; index 2
                    // is not touched. A scanned value of null counts as not scanned.
                    if (user.scanned != true) {
                        user.pos = i
                        user.scanning = true
                        return user
                    }
                    user.scanning = false
                }
            }
            return null
        }

        @JvmStatic
        fun setLinkedMemberScannedResponse(status: Boolean): LinkedMemberBooking? {
            val length = getAllMembers().size
            for(i in 0 until length) {
                var user = getAllMembers()[i]
                // Returns the first member flagged by getScanningUser, now marked scanned so the
                // next getScanningUser call moves past it; null if no member is flagged.
                if (user.scanning == true) {
                    user.scanning = false
                    user.scanned = true
                    return user
                }
            }
            return null
        }
    }
}

/*
 * RecyclerView adapter that shows one row per linked member with class name, member name and start
 * time. setData swaps the whole list and redraws it. Each view holder binds one row, hides the
 * scan area for guests, and otherwise makes it call back into the bottom sheet with the row's
 * booking and member ids, passing the adapter's context. The context given to the constructor is
 * cast to Activity, so it must be an Activity or null.
 */
package com.albelix.gsClass.familyAccess

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albelix.point.R

class FamilyAccessLinkedMemberAdapter(context: Context?, bottomSheet: FamilyAccessBottomSheet): RecyclerView.Adapter<FamilyAccessLinkedMemberAdapter.ViewHolder>() {

    private val context: Activity?
    private val  bottomFragment: FamilyAccessBottomSheet?
    var rows: List<LinkedMemberBooking?> = ArrayList()
    /**
     * Keeps the given list by reference rather than copying it, and notifyDataSetChanged rebinds
     * every visible row.
     */
    fun setData(rows: List<LinkedMemberBooking?>) {
        this.rows = rows
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        var count = 0
        try {
            count = rows.size
        } catch (e: NullPointerException) {
        }
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.gs_family_access_linked_member, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    /**
     * Returns null for a position outside the list instead of throwing; bindData then sets the
     * three text views to null, which TextView shows as empty.
     */
    fun getItem(position: Int): LinkedMemberBooking? {
        var row: LinkedMemberBooking? = null
        try {
            row = rows[position]
        } catch (e: Exception) {
        }
        return row
    }

    /**
     * Ids are the row positions, so an item's id changes when rows shift.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Inner class so the click listener can reach the adapter's context and bottomFragment.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        var className: TextView = view.findViewById(R.id.family_access_title)
        var name: TextView = view.findViewById(R.id.family_access_member)
        var time: TextView = view.findViewById(R.id.family_access_time)
        private var scanButton: LinearLayout

        init {
            scanButton = view.findViewById(R.id.tap_or_scan_view)
        }

        fun bindData(row: LinkedMemberBooking?) {
            try {
                className.text = row?.className
            } catch (e: java.lang.NullPointerException) {
            }
            try {
                name.text = row?.name

            } catch (e: java.lang.NullPointerException) {
            }
            try {
                time.text = row?.getTimeToDisplay()

            } catch (e: java.lang.NullPointerException) {
            }

            // Only isGuest true hides the scan area; false or null shows it. Visibility is set in
            // both branches because holders are recycled, and a view hidden for a guest would
            // otherwise stay hidden for a later member.
            if(row?.isGuest == true) {
                scanButton.visibility = View.GONE
            }
            else {
                scanButton.visibility = View.VISIBLE
                // The listener captures this binding's row and is replaced on each rebind; the
                // position check skips clicks while the holder has no adapter position.
                scanButton.setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        bottomFragment?.didClickScanAllButton(
                            this@FamilyAccessLinkedMemberAdapter.context!!,
                            row?.bookingId,
                            row?.memberId
                        )
                    }
                }
            }
        }

        override fun onClick(v: View) {
        }
    }
    init {
        // The cast throws ClassCastException for a Context that is not an Activity; null passes
        // through.
        this.context = context as Activity?
        this.bottomFragment = bottomSheet
    }
}

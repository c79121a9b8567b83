/*
 * Reads a cart entry's title and the identifiers of its vouchers from JSON. Each voucher may
 * arrive as an object carrying "identifier" or as a plain string.
 */
package com.albelix.legend.modal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** One entry of a cart, with the identifiers of the vouchers that apply to it. */
public class OrderItem {
    private String title;
    private final ArrayList<String> vouchers = new ArrayList<>();

    public OrderItem(JSONObject json) {
        title = json.optString("title", null);
        JSONArray list = json.optJSONArray("vouchers");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject voucher = list.optJSONObject(i);
                // An object entry yields its "identifier", or an empty string when it has none;
                // any other entry is taken as text.
                vouchers.add(voucher != null ? voucher.optString("identifier") : list.optString(i));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getVouchers() {
        return vouchers;
    }
}

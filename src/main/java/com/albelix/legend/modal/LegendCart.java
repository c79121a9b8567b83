/*
 * Reads a cart from the server's JSON once, in the constructor: its identifier, its entries as
 * OrderItem objects and the creditAvailable flag. After that it offers only getters.
 */
package com.albelix.legend.modal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The member's Legend cart: what is reserved and not yet paid, and whether account credit can pay for it. */
public class LegendCart {
    private String id;
    private final List<OrderItem> items = new ArrayList<>();
    private boolean creditAvailable;

    public LegendCart(JSONObject json) {
        id = json.optString("identifier", null);
        JSONArray list = json.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Entries that aren't JSON objects are skipped, not failed on, so [object, 5,
                // object] gives two items.
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    items.add(new OrderItem(item));
                }
            }
        }
        // A missing flag reads as false.
        creditAvailable = json.optBoolean("creditAvailable");
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the cart's own list, not a copy.
     */
    public List<OrderItem> getItems() {
        return items;
    }

    public boolean isCreditAvailable() {
        return creditAvailable;
    }
}

/*
 * Fetches the signed-in member's debts into debts, one LegendDebt per entry of the "debts" array,
 * then passes this request to the listener.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendDebt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GET /contacts/current/debts: what the member owes; the listener gets this request, with {@link #debts}. */
public class LegendCurrentContactDebtApi extends LegendBaseRequest {
    /** Never null. */
    public ArrayList<LegendDebt> debts = new ArrayList<>();

    /**
     * Typed Listener<Object>, yet the result handed over is this request, so the listener casts it
     * to read debts.
     */
    public LegendCurrentContactDebtApi(String baseUrl, Listener<Object> listener) {
        super(baseUrl, listener);
    }

    @Override
    public String getPath() {
        return "/contacts/current/debts";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        // No array means no debts: the list stays empty instead of failing.
        JSONArray list = response.optJSONArray("debts");
        for (int i = 0; list != null && i < list.length(); i++) {
            debts.add(new LegendDebt(list.getJSONObject(i)));
        }
        return this;
    }
}

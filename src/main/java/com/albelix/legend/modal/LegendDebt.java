package com.albelix.legend.modal;

import org.json.JSONObject;

import java.util.Currency;
import java.util.Date;

/** An amount that the member owes the club. */
public class LegendDebt {
    public String description;
    public double amount;
    /** ISO 4217 code; null when the server gives none. */
    public Currency currency;
    public Date dueDate;

    public LegendDebt(JSONObject json) {
        description = json.optString("description", null);
        amount = json.optDouble("amount", 0);
        try {
            currency = Currency.getInstance(json.optString("currency"));
        } catch (IllegalArgumentException e) {
            currency = null;
        }
        dueDate = LegendScheduleItem.parseDate(json.optString("dueDate", null));
    }
}

package com.albelix.legend.api;

import com.albelix.legend.modal.LegendCart;

import org.json.JSONObject;

/** POST /carts: the member's open cart (a new one when there is none); the listener gets it. */
public class LegendCreateCart extends LegendBaseRequest {

    public LegendCreateCart(String baseUrl, Listener<LegendCart> listener) {
        super(baseUrl, listener);
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "/carts";
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return new LegendCart(response);
    }
}

package com.albelix.legend.api;

import org.json.JSONObject;

/** PUT /carts/{cartId}: places the cart's order ("orderStatus": "Active") where nothing is left to pay. */
public class ConfirmOrderApi extends LegendBaseRequest {
    private final String cartId;

    public ConfirmOrderApi(String baseUrl, String cartId, Listener<ConfirmOrderApi> listener) {
        super(baseUrl, listener);
        this.cartId = cartId;
        httpMethodName = "PUT";
    }

    @Override
    public String getPath() {
        return "/carts/" + segment(cartId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return this;
    }
}

package com.albelix.legend.api;

import com.albelix.legend.LegendActivityScheduleDetails;

import org.json.JSONObject;

/**
 * POST /carts/{cartId}/items: reserves a class (by its identifier and ticket) or an activity slot
 * (by slot and facilities) in the cart. The body also says which of the two it is ("itemType").
 */
public class LegendAddToCart extends LegendBaseRequest {
    private final String cartId;
    public LegendActivityScheduleDetails.BookableItemType bookableItemType;
    /** The cart entry's identifier. */
    public String id;
    /** The reservation that the entry holds. */
    public String reservationIdentifier;

    public LegendAddToCart(String baseUrl, String cartId, LegendActivityScheduleDetails.BookableItemType bookableItemType, Listener<LegendAddToCart> listener) {
        super(baseUrl, listener);
        this.cartId = cartId;
        this.bookableItemType = bookableItemType;
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "/carts/" + segment(cartId) + "/items";
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addParam("itemType", bookableItemType != null ? bookableItemType.name() : null);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        id = response.optString("identifier", null);
        reservationIdentifier = response.optString("reservationIdentifier", null);
        return this;
    }
}

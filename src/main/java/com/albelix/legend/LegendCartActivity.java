/*
 * Shows the member's cart and confirms its order. On create it asks LegendCreateCart for the cart
 * of the module's provider and hides this screen's own cart menu item. The answer is drawn as one
 * text row per item plus a confirm button. Confirming sends ConfirmOrderApi with the cart's id and
 * orderStatus "Active"; success sets RESULT_OK and closes the screen. Errors only show a dialog,
 * and the screen stays open.
 */
package com.albelix.legend;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.legend.api.ConfirmOrderApi;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.OrderItem;
import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;

/**
 * The member's cart ({@link LegendBaseActivity#loadCart}): what they have reserved, and the order
 * confirmed with {@link ConfirmOrderApi}, which answers RESULT_OK.
 */
public class LegendCartActivity extends LegendBaseActivity {
    private LinearLayout content;
    private LegendCart cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onPrepareOptionsMenu in the base class reads this flag, so the cart icon is not offered
        // on the cart screen itself.
        showCartMenu = false;
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
        ActionBarUtils.setActionBar(this, true);
        setTitle(R.string.legend_cart_title);
        // Both callbacks post their work with runOnUiThread before touching views or dialogs.
        LegendCreateCart request = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<LegendCart>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, LegendCart response) {
                runOnUiThread(() -> showCart(response));
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                // After this error no rows or button are added, so confirmOrder can never run and
                // cart stays null.
                runOnUiThread(() -> showErrorDialog(error));
            }
        });
        request.providerId = getModule().getProviderIdAsString();
        request.fire();
    }

    private void showCart(LegendCart cart) {
        // The cart is kept for confirmOrder, which needs its id; it is set before the button
        // exists, so a click always finds it.
        this.cart = cart;
        for (OrderItem item : cart.getItems()) {
            TextView row = new TextView(this);
            row.setText(item.getTitle());
            content.addView(row);
        }
        Button confirm = new Button(this);
        // An empty cart gets a disabled button with the empty label, so an order with no items is
        // never confirmed.
        confirm.setText(cart.getItems().isEmpty() ? R.string.legend_cart_empty : R.string.legend_cart_confirm);
        confirm.setEnabled(!cart.getItems().isEmpty());
        confirm.setOnClickListener(v -> confirmOrder());
        content.addView(confirm);
    }

    private void confirmOrder() {
        ConfirmOrderApi api = new ConfirmOrderApi(Config.getInstance().getLegendBaseUrl(), cart.getId(), new BaseApiClient.Listener<ConfirmOrderApi>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, ConfirmOrderApi response) {
                runOnUiThread(() -> {
                    // The caller that opened this screen with CART_REQUEST receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                // On failure the screen stays open with the button enabled, so the member can try
                // confirming again.
                runOnUiThread(() -> showErrorDialog(error));
            }
        });
        api.addParam("orderStatus", "Active");
        api.providerId = getModule().getProviderIdAsString();
        api.fire();
    }
}

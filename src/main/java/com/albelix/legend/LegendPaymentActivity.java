// Stand-in for the payment (billing) service, which is not rebuilt: it takes no payment and
// answers unpaid (RESULT_CANCELED).
package com.albelix.legend;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.point.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

/**
 * Stand-in for the club's billing service (the cart's checkout and payment), which is not rebuilt:
 * it says so, takes no payment and answers unpaid (RESULT_CANCELED).
 */
public class LegendPaymentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText(R.string.legend_payment_unavailable_message);
        message.setGravity(Gravity.CENTER);
        Button close = new Button(this);
        close.setText(R.string.legend_payment_close);
        close.setOnClickListener(v -> finish());
        content.addView(message);
        content.addView(close);
        setContentView(content);
        ActionBarUtils.setActionBar(this, true);
        setTitle(R.string.legend_payment_title);
        setResult(RESULT_CANCELED);
    }
}

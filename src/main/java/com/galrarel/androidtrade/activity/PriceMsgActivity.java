/*
 * Shows the result of a market order that SellandBuyActivity sent. The "price" bundle carries
 * priceOdd (order number), priceName (product), priceReason (empty on success), priceNum (price),
 * priceSB (buy/sell text) and priceNums (amount). A success shows the order fields, a failure the
 * reason; both buttons go back.
 */
package com.galrarel.androidtrade.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;

/**
 * Builds the result screen entirely in onCreate from the "price" bundle: the reason text alone
 * decides success, which sets the status text and colour and chooses which of the success and
 * failure layouts is visible, while every order field is filled either way.
 */
public class PriceMsgActivity extends FragmentActivity {
    private static final int COLOR_SUCCESS = 0xFF46ED00;
    private static final int COLOR_FAILURE = 0xFFFF0200;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved app language so the status strings and layout text come out in it.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_msg);
        ActivityBarUtils.showStatusBar(this, R.id.price_msg_title_bar);

        Bundle result = getIntent().getBundleExtra("price");
        // Without the bundle an empty one is used, so every field is blank and, since the reason
        // is then empty, the screen reads as a success.
        if (result == null) {
            result = new Bundle();
        }
        String reason = result.getString("priceReason", "");
        // Any non-empty reason counts as failure, for example "Insufficient margin." gives the red
        // failure status and the failure layout.
        boolean success = TextUtils.isEmpty(reason);

        TextView statusView = findViewById(R.id.price_msg_status);
        statusView.setText(success ? R.string.scr_result_ok : R.string.scr_result_fail);
        statusView.setTextColor(success ? COLOR_SUCCESS : COLOR_FAILURE);
        ((TextView) findViewById(R.id.price_msg_product)).setText(result.getString("priceName", ""));
        ((TextView) findViewById(R.id.price_msg_order_no)).setText(result.getString("priceOdd", ""));
        ((TextView) findViewById(R.id.price_msg_side)).setText(result.getString("priceSB", ""));
        ((TextView) findViewById(R.id.price_msg_price)).setText(result.getString("priceNum", ""));
        ((TextView) findViewById(R.id.price_msg_amount)).setText(result.getString("priceNums", ""));
        ((TextView) findViewById(R.id.price_msg_reason)).setText(reason);
        // Both layouts were filled above; only their visibility differs.
        findViewById(R.id.price_msg_success_layout).setVisibility(success ? View.VISIBLE : View.GONE);
        findViewById(R.id.price_msg_fail_layout).setVisibility(success ? View.GONE : View.VISIBLE);

        // One listener serves both the back and OK buttons; each just finishes the activity.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.price_msg_back).setOnClickListener(back);
        findViewById(R.id.price_msg_ok).setOnClickListener(back);
    }
}

/*
 * Exercises LimitedAddActivity, the limit-order form, against the server from AppTestSupport. It
 * covers the product, lot and validity spinners, the sell price range, the price and stop
 * steppers, refresh after a price broadcast, the error dialog for a rejected order, and lot sizes
 * after a product switch or an edited order. Each test logs in first. openForm then builds the
 * form with a "limit" bundle extra and stores it in the form field, which the helpers click, text
 * and items read. reset clears the saved customer, sets the country code and pauses the server's
 * price feed, so quotes stay fixed while expected prices are computed. resumeFeed undoes the
 * pause.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrarel.android.jb.R;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.DataRepository;
import app.db.DbOpenHelper;
import common.AppUtils;
import support.AppTestSupport;

/** The limit-order form against the stand-in: quotes, ranges, steppers, price updates and results. */
@RunWith(RobolectricTestRunner.class)
public class LimitedAddActivityTest {
    private static final String USER = "100000115";

    /**
     * Set by every openForm call, so the helpers always act on the most recently opened form.
     */
    private LimitedAddActivity form;

    @Before
    public void reset() {
        AppUtils.clearCustomer();
        BaseActivity.countryCode = "US";
        // With the feed paused, the quote read from DataRepository stays the one the form shows.
        AppTestSupport.server().setFeedPaused(true);
    }

    @After
    public void resumeFeed() {
        AppTestSupport.server().setFeedPaused(false);
    }

    @Test
    public void formShowsQuotesRangesAndSteppersAndFollowsPrices() throws Exception {
        AppTestSupport.login(USER, "123456", false);
        openForm();
        assertArrayEquals(new String[]{"LLGUSD", "LLSUSD", "EURUSD"}, items(R.id.product_spinner));
        assertEquals("LLGUSD", text(R.id.product_ID));
        assertArrayEquals(new String[]{"0.1", "0.5", "1", "5"}, items(R.id.amount_spinner));
        assertEquals("×100", text(R.id.multiple));
        assertArrayEquals(form.getResources().getStringArray(R.array.validity), items(R.id.validity_spinner));

        // Submitting before a side is chosen only shows a toast; no dialog opens.
        form.findViewById(R.id.present).performClick();
        idle();
        assertEquals("Please choose Buy or Sell first.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A sell limit order starts limit_order points (0.50) above the bid.
        String[] quote = new DataRepository(form).getPriceString("LLGUSD").split(",");
        BigDecimal bid = new BigDecimal(quote[0]);
        form.findViewById(R.id.sell_radio).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_price_range).getVisibility());
        assertEquals(quote[0], text(R.id.now_Price));
        assertEquals(quote[1], text(R.id.tv_buy_price));
        // Example with a bid of 1900.00: the order price starts at "1900.50", the bound reads "≥
        // 1900.5" and the range reads "1900.5 ~ 2185" (1900 × 1.15).
        assertEquals(price(bid, "0.50"), text(R.id.orderPrice));
        assertEquals("≥ " + plain(bid.add(new BigDecimal("0.50"))), text(R.id.tv_order_price));
        assertEquals(plain(bid.add(new BigDecimal("0.50"))) + " ~ " + plain(bid.multiply(new BigDecimal("1.15"))),
                text(R.id.tv_limit_price_range));

        // Steps of 0.1; stop loss and take profit start rate_control points (1.00) from the order price.
        click(R.id.order_right);
        click(R.id.order_right);
        click(R.id.order_left);
        assertEquals(price(bid, "0.60"), text(R.id.orderPrice));
        // For a sell, take profit sits 1.00 below the order price: 0.60 − 1.00 = −0.40 from the
        // bid. limited_left then lowers it one step to −0.50.
        click(R.id.Profit_check);
        assertEquals(price(bid, "-0.40"), text(R.id.stopProfitprice));
        click(R.id.limited_left);
        assertEquals(price(bid, "-0.50"), text(R.id.stopProfitprice));
        // For a sell, stop loss sits 1.00 above the order price: 0.60 + 1.00 = 1.60 from the bid.
        // stop_right then raises it one step to 1.70.
        click(R.id.loss_check);
        assertEquals(price(bid, "1.60"), text(R.id.stoplossprice));
        click(R.id.stop_right);
        assertEquals(price(bid, "1.70"), text(R.id.stoplossprice));
        // Unchecking take profit clears its field.
        click(R.id.Profit_check);
        assertEquals("", text(R.id.stopProfitprice));

        // A new quote moves the shown prices and ranges, not the order price typed.
        JSONObject message = new JSONObject(AppTestSupport.ask("{\"PATH\":\"INIT\",\"COMMAND\":\"PRICE\"}")).getJSONObject("message");
        JSONObject gold = message.getJSONArray("Prices").getJSONObject(0);
        BigDecimal newBid = bid.add(BigDecimal.ONE);
        gold.put("Bid", newBid.toPlainString()).put("Ask", new BigDecimal(quote[1]).add(BigDecimal.ONE).toPlainString());
        new DataRepository(form).storePrices(message);
        form.sendBroadcast(new Intent("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION").setPackage(form.getPackageName()));
        idle();
        assertEquals(newBid.toPlainString(), text(R.id.now_Price));
        assertEquals("≥ " + plain(newBid.add(new BigDecimal("0.50"))), text(R.id.tv_order_price));
        // The order price keeps bid + 0.60 from the old bid, while the shown price and the bound
        // move to the new bid.
        assertEquals(price(bid, "0.60"), text(R.id.orderPrice));
    }

    @Test
    public void rejectedOrderShowsReasonWithLiveOrDemoPrefix() {
        AppTestSupport.login(USER, "123456", false);
        // In live mode, a buy at the ask is refused and the reason is shown without a prefix.
        assertEquals("The limit price is on the wrong side of or too close to the market price.", submitAtMarket());

        // Logging in again with the second login type switches to demo mode, and the same refusal
        // then carries the demo prefix.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((Spinner) login.get().findViewById(R.id.spinner_type)).setSelection(1);
        idle();
        AppTestSupport.typeAndLogin(login.get(), USER, "123456", false);
        // Waits up to 15 seconds for the login screen to start its next activity, which marks the
        // login as finished.
        AppTestSupport.waitUntil(() -> shadowOf(login.get()).getNextStartedActivity() != null, 15000);
        assertFalse(AppUtils.isLiveMode());
        assertEquals("Demo account: the limit price is on the wrong side of or too close to the market price.", submitAtMarket());
    }

    @Test
    public void lotSizesFollowTheProductAndAnEditedOrderOutsideThemKeepsTheFirst() {
        AppTestSupport.login(USER, "123456", false);
        // Here LLSUSD offers two lot sizes, LLGUSD four.
        new DbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("update pricehandtab set hands = '100_500_1000' where pricename = 'LLSUSD'");
        openForm();
        // Three right steps from 0.1 walk through 0.5, 1 and 5, the last of LLGUSD's four sizes.
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_lots_right);
        }
        assertEquals("5", text(R.id.et_lots));
        ((Spinner) form.findViewById(R.id.product_spinner)).setSelection(1);
        idle();
        assertEquals("LLSUSD", text(R.id.product_ID));
        // Switching product resets the lots to the new product's first size.
        assertEquals("0.1", text(R.id.et_lots));

        // An order of 2 lots, a size the form does not offer.
        Bundle edit = new Bundle();
        edit.putBoolean("isEdit", true);
        edit.putString("productName", "LLGUSD");
        edit.putString("sellbuy", "1");
        edit.putString("duration", form.getResources().getStringArray(R.array.validity)[0]);
        edit.putString("lots", "2");
        edit.putString("orderNo", "77");
        openForm(edit);
        assertEquals("77", form.editOrderNo);
        // 2 is not among the offered sizes, so the lots fall back to the first size, while the
        // edited order number is kept.
        assertEquals("0.1", text(R.id.et_lots));
    }

    /** A buy order at the ask itself: the stand-in's price check refuses it and the form stays. */
    private String submitAtMarket() {
        openForm();
        form.findViewById(R.id.buy_radio).performClick();
        ((EditText) form.findViewById(R.id.orderPrice)).setText(text(R.id.now_Price));
        // Remembers the latest dialog so that the wait ends only when the reply opens a new one.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.present).performClick();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 15000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(result).getTitle().toString());
        // Dismissing the error must leave the form open, so the price can be changed and the order
        // sent again.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(form.isFinishing());
        return shadowOf(result).getMessage().toString();
    }

    /** The form as the tab's add button opens it. */
    private void openForm() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEdit", false);
        openForm(bundle);
    }

    private void openForm(Bundle bundle) {
        // The form reads its arguments from the "limit" bundle extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LimitedAddActivity.class).putExtra("limit", bundle);
        form = Robolectric.buildActivity(LimitedAddActivity.class, intent).setup().get();
        idle();
    }

    private String[] items(int spinner) {
        // Labels are read with String.valueOf on each adapter item.
        Adapter adapter = ((Spinner) form.findViewById(spinner)).getAdapter();
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        return items;
    }

    private void click(int id) {
        form.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Scale 2 matches the form's two-decimal price fields. setScale without a rounding mode throws
     * ArithmeticException if the sum has more decimals. Example: 1900.5 plus "0.50" gives
     * "1901.00".
     */
    private static String price(BigDecimal base, String offset) {
        return base.add(new BigDecimal(offset)).setScale(2).toPlainString();
    }

    /**
     * Drops trailing zeros for the bound and range labels, so 1900.50 becomes "1900.5" and 2185.00
     * becomes "2185".
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static void idle() {
        // Runs everything already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

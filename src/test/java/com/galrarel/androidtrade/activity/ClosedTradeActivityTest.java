/*
 * Checks the closed-trade screen that opens from the home page's popup menu. It is empty for a
 * fresh client, then shows one row after a buy is reduced by a sell. open taps the popup item and
 * builds ClosedTradeActivity from the intent that the tap started, so each call gives a new screen
 * that loads its own data.
 */
package com.galrarel.androidtrade.activity;

import static app.chart.HomeFragmentTest.popupItem;
import static app.chart.HomeFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.chart.HomeFragmentTest;
import com.galrarel.android.jb.R;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ClosedTradeActivityTest {
    private static final String CLIENT = "100000106";

    private static ClosedTradeActivity open(BaseActivity main) {
        popupItem(main, R.id.tv_close_trade).performClick();
        return Robolectric.buildActivity(ClosedTradeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tradeClosedByAReducingOrderShowsWithItsProfit() {
        BaseActivity main = HomeFragmentTest.openMain(CLIENT, false);
        ClosedTradeActivity none = open(main);
        TextView empty = none.findViewById(R.id.closed_trade_empty);
        // The list loads asynchronously, so the test polls up to five seconds for the empty view
        // to appear.
        waitFor(empty::isShown, 5000);
        assertEquals(none.getString(R.string.scr_closed_empty), empty.getText().toString());

        // A buy of one lot, then a sell that reduces it first, as the trade screen sends them.
        String bought = AppTestSupport.marketOrder(CLIENT, "1", true, "100", "1");
        AppTestSupport.marketOrder(CLIENT, "1", false, "100", "2");
        ClosedTradeActivity screen = open(main);
        ListView list = screen.findViewById(R.id.closed_trade_list);
        // Exactly one row is expected: the buy and the sell that reduced it make a single closed
        // trade.
        waitFor(() -> list.getChildCount() == 1, 5000);
        View row = list.getChildAt(0);
        assertEquals("LLGUSD", text(row, R.id.closed_product));
        assertEquals(screen.getString(R.string.buy), text(row, R.id.closed_side));
        // The order-number field ends with the number that the buy order returned.
        assertTrue(text(row, R.id.closed_order_no).endsWith(" " + bought));
        // The pattern takes two space-separated decimals, the second at the very end of the text.
        // The test treats the first as the open price and the second as the close price.
        Matcher prices = Pattern.compile(".* ([0-9.]+) .* ([0-9.]+)").matcher(text(row, R.id.closed_prices));
        assertTrue(prices.matches());
        // For a buy, the profit is close minus open, times 100 for the one lot. For example, open
        // 1900.10 and close 1900.50 give 0.40 × 100, shown as "40.00".
        BigDecimal profit = new BigDecimal(prices.group(2)).subtract(new BigDecimal(prices.group(1)));
        assertEquals(profit.multiply(BigDecimal.valueOf(100)).toPlainString(), text(row, R.id.closed_pl));
    }
}

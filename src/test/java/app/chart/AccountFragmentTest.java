/*
 * Robolectric tests of the account page of AccountFragment, run against the test server reached
 * through AppTestSupport.server(). Each test opens the page's tab for an account with openAccount,
 * which blocks until the loading ProgressDialog is gone, and then reads the shown numbers through
 * text and shown. summary checks the arithmetic that links the summary fields before it returns
 * balance, used margin and floating profit. amounts reads the bought, sold and net amounts of one
 * product from the position list. The first test pauses the price feed so that floating profit
 * moves only by the spread, and tearDown resumes the feed after every test.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.marketOrder;
import static support.AppTestSupport.openTab;
import static support.AppTestSupport.server;
import static support.AppTestSupport.text;
import static support.AppTestSupport.waitUntil;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrarel.android.jb.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    /**
     * Account used by the first test, which places its own orders with it.
     */
    private static final String TRADER = "100000112";

    private AccountFragment page;

    /**
     * Resumes the feed that the first test pauses, so later tests see moving prices again.
     */
    @After
    public void tearDown() {
        server().setFeedPaused(false);
    }

    private void openAccount(String account) {
        page = openTab(account, R.id.radioButton_account1, AccountFragment.class);
        // Opening the tab starts the load; the wait ends once the ProgressDialog is hidden, or
        // fails after 5 s.
        waitUntil(() -> !loading().isShowing(), 5000);
    }

    private static ProgressDialog loading() {
        // Takes the first ProgressDialog Robolectric has shown; get() throws if none has been
        // shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
    }

    private BigDecimal shown(int id) {
        // Drops "%" so the margin-ratio field parses like the plain amounts.
        return new BigDecimal(text(page.getView(), id).replace("%", ""));
    }

    /** Bought, sold and net amount in the rows of a product. */
    private String amounts(String product) {
        // Each row is built with a null convertView, so every call binds a fresh view. The
        // matching rows' texts are appended; if no row shows the product, the result is "".
        ListAdapter rows = ((ListView) page.getView().findViewById(R.id.acount_list)).getAdapter();
        String amounts = "";
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            if (product.equals(text(row, R.id.item_position_product))) {
                amounts += text(row, R.id.item_position_buy) + " " + text(row, R.id.item_position_sell) + " "
                        + text(row, R.id.item_position_net);
            }
        }
        return amounts;
    }

    /** Balance, margin and floating profit; checks equity = balance + profit, usable and risk rate. */
    private String summary() {
        // Equity is balance plus floating profit. For example balance 18000.00 and floating -20.00
        // give 17980.00; with used margin 1000.00 the usable margin must be 16980.00 and the ratio
        // 1000.00 × 100 / 17980.00 = 5.56 after HALF_UP rounding to two places.
        BigDecimal equity = shown(R.id.metal_balance).add(shown(R.id.metal_current_num));
        assertEquals(equity + " " + equity, shown(R.id.metal_effec_num) + " " + shown(R.id.metal_asset_num));
        assertEquals(equity.subtract(shown(R.id.metal_useddeposit_num)), shown(R.id.metal_available_num));
        assertEquals(shown(R.id.metal_useddeposit_num).multiply(BigDecimal.valueOf(100)).divide(equity, 2, RoundingMode.HALF_UP),
                shown(R.id.metal_marginratio_num));
        return shown(R.id.metal_balance) + " " + shown(R.id.metal_useddeposit_num) + " " + shown(R.id.metal_current_num);
    }

    @Test
    public void showsTheSummaryAndReloadsOnRefreshAndPull() throws Exception {
        // With prices standing still a new position's floating profit is known: minus the spread.
        server().setFeedPaused(true);
        Thread.sleep(1100);
        marketOrder(TRADER, "3", true, "100000", "1");
        openAccount(TRADER);
        // Bought, sold and net: one bought lot of 100000 and nothing sold.
        assertEquals("100000 0 100000", amounts("EURUSD"));
        String[] before = summary().split(" ");

        // One lot more bought (commission 5, margin 1000, spread 0.00020), then the refresh button.
        marketOrder(TRADER, "3", true, "100000", "1");
        page.getView().findViewById(R.id.referch).performClick();
        // The refresh loads asynchronously, so the test polls until the second lot shows, then
        // checks the summary.
        waitUntil(() -> amounts("EURUSD").equals("200000 0 200000"), 5000);
        // Spread 0.00020 × 100000 = 20.00 of floating loss. For example a before summary of
        // 17995.00 1000.00 -20.00 must become 17990.00 2000.00 -40.00.
        assertEquals(new BigDecimal(before[0]).subtract(new BigDecimal("5.00")) + " " + new BigDecimal(before[1])
                .add(new BigDecimal("1000.00")) + " " + new BigDecimal(before[2]).subtract(new BigDecimal("20.00")), summary());

        // One lot sold without reducing adds to the sell side; pulling the page down shows it.
        marketOrder(TRADER, "3", false, "100000", "1");
        View pull = page.getView().findViewById(R.id.main_pull_refresh_view);
        // Drags from y=20 to y=420 in 20-pixel steps: DOWN at 20, MOVE at 40 to 400 and UP at 420,
        // a 400-pixel pull.
        for (int y = 20; y <= 420; y += 20) {
            int action = y == 20 ? MotionEvent.ACTION_DOWN : y == 420 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        }
        // Net is bought minus sold: 200000 − 100000 = 100000.
        waitUntil(() -> amounts("EURUSD").equals("200000 100000 100000"), 5000);
        // Called only for its assertions, which must hold after the pull refresh too.
        summary();
    }

    @Test
    public void showsTheSummaryWithoutPositionsAndCapsTheRiskRateAtHundredPercent() {
        openAccount("100000113");
        // Account 100000113 has no positions, so the usable margin equals the balance and the used
        // margin is 0.00.
        assertEquals("18000.00 0.00 18000.00", text(page.getView(), R.id.metal_balance) + " "
                + text(page.getView(), R.id.metal_useddeposit_num) + " " + text(page.getView(), R.id.metal_available_num));
        assertEquals(0, ((ListView) page.getView().findViewById(R.id.acount_list)).getAdapter().getCount());

        // The summary is fed straight in with MarginRate 135.5, and the page must show it capped
        // at "100.00%".
        page.updateSummary("{\"Summary\":{\"Balance\":\"1\",\"EffectEquity\":\"1\",\"NetEquity\":\"1\",\"UsedMargin\":\"1\","
                + "\"UsableMargin\":\"0\",\"FloatPnl\":\"0\",\"MarginRate\":\"135.5\"},\"ProductAmount\":[]}");
        assertEquals("100.00%", text(page.getView(), R.id.metal_marginratio_num));

        // The time receiver takes the app's own broadcasts only, and ends with the page.
        assertEquals("[" + Context.RECEIVER_NOT_EXPORTED + "]", timeReceiverFlags());
        page.getParentFragmentManager().beginTransaction().remove(page).commitNow();
        // After the fragment is removed no TimeChangeReceiver is still registered, so the list is
        // empty.
        assertEquals("[]", timeReceiverFlags());
    }

    private static String timeReceiverFlags() {
        // Lists each registered TimeChangeReceiver's flags masked to RECEIVER_NOT_EXPORTED.
        // "[2]"-style output with one entry means one registration that has the flag set.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof AccountFragment.TimeChangeReceiver)
                .map(r -> r.flags & Context.RECEIVER_NOT_EXPORTED).collect(java.util.stream.Collectors.toList()).toString();
    }
}

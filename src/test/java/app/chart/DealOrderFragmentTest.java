/*
 * Checks the today's-deals tab. Deals placed through marketOrder on the trading server appear as
 * groups of an expandable list, newest first, each with one child row of details. openOrders opens
 * the tab for an account through AppTestSupport.openTab and returns the list's adapter. row
 * flattens a group and its first child into one string for comparison. Tests that make
 * TODAYDEALORDER fail check the ten-second timeout alert, the retry and its cancellation; tearDown
 * restores the server so later tests get replies.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.marketOrder;
import static support.AppTestSupport.openTab;
import static support.AppTestSupport.position;
import static support.AppTestSupport.server;
import static support.AppTestSupport.text;
import static support.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galrarel.android.jb.R;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DealOrderFragmentTest {
    /**
     * The account whose market orders these tests place.
     */
    private static final String TRADER = "100000111";

    private DealOrderFragment page;

    @After
    public void tearDown() {
        server().setFailingCommand(null);
    }

    private ExpandableListAdapter openOrders(String account) {
        page = openTab(account, R.id.radioButton_order, DealOrderFragment.class);
        return ((ExpandableListView) page.getView().findViewById(R.id.storage_eplist)).getExpandableListAdapter();
    }

    /** Product, side, price of a group; amount, lots, commission, input user of its child. */
    private static String row(ExpandableListAdapter rows, int i) {
        // The views are built straight from the adapter rather than read from the screen, so rows
        // that are off screen still compare.
        View group = rows.getGroupView(i, true, null, null);
        View child = rows.getChildView(i, 0, true, null, null);
        return String.join(" ", text(group, R.id.item_order_product), text(group, R.id.item_order_side),
                text(group, R.id.item_order_price), text(child, R.id.item_order_amount), text(child, R.id.item_order_lots),
                text(child, R.id.item_order_commission), text(child, R.id.item_order_input_user));
    }

    @Test
    public void showsTodaysDealsNewestFirst() {
        // The buy of 200 on product 1 shows as LLGUSD with 2.00 lots. The later sell of 100000 on
        // product 3 shows as EURUSD with 1.00000 lots and comes first.
        String buyNo = marketOrder(TRADER, "1", true, "200", "1");
        String sellNo = marketOrder(TRADER, "3", false, "100000", "1");
        ExpandableListAdapter rows = openOrders(TRADER);
        waitUntil(() -> rows.getGroupCount() >= 2, 5000);
        // The empty label stays hidden once there are deals.
        assertEquals(View.GONE, page.getView().findViewById(R.id.order_no).getVisibility());

        // Prices, lots and commission keep the product's decimals (5 for EURUSD, 2 for LLGUSD).
        assertEquals("EURUSD " + page.getString(R.string.sell) + " " + position(TRADER, sellNo).getString("DealPrice") + " 100000 1.00000 5.00000 " + TRADER,
                row(rows, 0));
        assertEquals("LLGUSD " + page.getString(R.string.buy) + " " + position(TRADER, buyNo).getString("DealPrice") + " 200 2.00 20.00 " + TRADER,
                row(rows, 1));
        // The child row's time starts with today's date, followed by a time of day.
        assertTrue(text(rows.getChildView(0, 0, true, null, null), R.id.item_order_time)
                .matches(LocalDate.now() + " \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void offersARetryWhenNoReplyCameInTenSecondsAndThenShowsTheEmptyLabel() {
        server().setFailingCommand("TODAYDEALORDER");
        ExpandableListAdapter rows = openOrders("100000113");
        // shownAlert waits up to 12 s for the alert raised when no reply came within ten seconds.
        // The empty label stays hidden because nothing was answered.
        AlertDialog dialog = AppTestSupport.shownAlert(12000);
        assertEquals(page.getString(R.string.no_client), shadowOf(dialog).getMessage().toString());
        View empty = page.getView().findViewById(R.id.order_no);
        assertEquals(View.GONE, empty.getVisibility());

        server().setFailingCommand(null);
        // Retries with the server answering. This account has no deals today, so there are zero
        // groups and the empty label shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> empty.getVisibility() == View.VISIBLE, 5000);
        assertEquals(0, rows.getGroupCount());
    }

    @Test
    public void aNewViewShowsEachDealOnce() {
        marketOrder(TRADER, "1", true, "200", "1");
        ExpandableListAdapter rows = openOrders(TRADER);
        waitUntil(() -> rows.getGroupCount() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        int deals = rows.getGroupCount();
        // Detaching and attaching rebuilds the fragment's view and loads again; the deal count
        // must not double.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(deals, rows.getGroupCount());
    }

    @Test
    public void leavingBeforeAReplyEndsTheTimeout() throws Exception {
        server().setFailingCommand("TODAYDEALORDER");
        openOrders("100000113");
        // Removing the fragment while its request waits must dismiss the progress dialog. Sleeping
        // 10.5 s of real time and then idling shows that no timeout alert was still queued.
        page.getParentFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

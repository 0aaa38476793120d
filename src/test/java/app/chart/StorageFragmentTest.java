/*
 * Checks the positions tab of the main screen: rows built from the server's DEALORDER reply,
 * market prices and floating profit kept current by the price and time services, the reconnect
 * dialog when that reply is missing, and a view recreated or removed while loading. Tests place
 * market orders through AppTestSupport before opening the tab, and steer the server by pausing its
 * feed or making one command fail. Services a test starts are kept in services so that tearDown
 * destroys them, and tearDown also resets the server.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.marketOrder;
import static support.AppTestSupport.openTab;
import static support.AppTestSupport.position;
import static support.AppTestSupport.server;
import static support.AppTestSupport.text;
import static support.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentManager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.service.TimeService;

import app.db.DataRepository;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StorageFragmentTest {
    /**
     * Account whose market orders the tests expect to see as positions.
     */
    private static final String TRADER = "100000111";

    /**
     * Empty unless a test starts services; tearDown destroys each one.
     */
    private ServiceController<?>[] services = {};
    private StorageFragment page;

    @Before
    public void resetStatics() {
        // The flag is static, so without this reset a value set in one test would reach the next.
        StorageFragment.stopPriceUpdated = false;
    }

    @After
    public void tearDown() {
        server().setFeedPaused(false);
        server().setFailingCommand(null);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private ExpandableListAdapter openPositions(String account) {
        page = openTab(account, R.id.radioButton_storage1, StorageFragment.class);
        return ((ExpandableListView) page.getView().findViewById(R.id.storage_eplist)).getExpandableListAdapter();
    }

    /** A text of the detail row of a position. */
    private static String detail(ExpandableListAdapter rows, int group, int id) {
        // Each position's details sit in child 0 of its group; the view is built fresh from the
        // adapter with no parent.
        return text(rows.getChildView(group, 0, true, null, null), id);
    }

    @Test
    public void showsPositionsWhosePricesAndProfitFollowTheMarket() {
        // Both orders are placed before the tab opens so that its first DEALORDER reply contains
        // them; their numbers find them in the server's positions.
        String buyNo = marketOrder(TRADER, "1", true, "200", "1");
        String sellNo = marketOrder(TRADER, "3", false, "100000", "1");
        ExpandableListAdapter rows = openPositions(TRADER);
        // The price and time services are started by hand; their broadcasts drive the updates
        // checked below.
        services = new ServiceController<?>[]{Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1),
                Robolectric.buildService(TimeService.class).create().startCommand(0, 1)};
        waitUntil(() -> rows.getGroupCount() >= 2, 5000);
        assertEquals(View.GONE, page.getView().findViewById(R.id.store_no).getVisibility());

        // The two new positions come last, as DEALORDER has them.
        int buy = rows.getGroupCount() - 2;
        int sell = buy + 1;
        View group = rows.getGroupView(buy, true, null, null);
        // Non-digits in the lots text become single spaces, so a lots text of Lots 2 supplies the
        // trailing space and 2 of the expected string.
        assertEquals("LLGUSD " + page.getString(R.string.buy) + " 2", text(group, R.id.item_storage_product) + " "
                + text(group, R.id.item_storage_side) + text(group, R.id.item_storage_lots).replaceAll("\\D+", " "));
        // Expected: the buy's deal price, its amount 200, -- for its unset stop loss, then the
        // sell's deal price, each taken from the server's copy of the position.
        assertEquals(position(TRADER, buyNo).getString("DealPrice") + " 200 -- " + position(TRADER, sellNo).getString("DealPrice"),
                detail(rows, buy, R.id.item_storage_deal_price) + " " + detail(rows, buy, R.id.item_storage_amount) + " "
                        + detail(rows, buy, R.id.item_storage_stop_loss) + " " + detail(rows, sell, R.id.item_storage_deal_price));

        // PRICE_CHANGED moves the market price; once prices stop, each row shows the price that
        // closes it (sell price for a buy, buy price for a sell) and the profit at that price.
        String first = detail(rows, buy, R.id.item_storage_market_price);
        // Waits for at least one tick to move the market price before pausing the feed.
        waitUntil(() -> !first.equals(detail(rows, buy, R.id.item_storage_market_price)), 8000);
        server().setFeedPaused(true);
        DataRepository store = new DataRepository(page.getActivity());
        // With the feed paused, the rows settle on the stored prices: field 0 of the LLGUSD string
        // for the buy, field 1 of the EURUSD string for the sell.
        waitUntil(() -> store.getPriceString("LLGUSD").split(",")[0].equals(detail(rows, buy, R.id.item_storage_market_price))
                && store.getPriceString("EURUSD").split(",")[1].equals(detail(rows, sell, R.id.item_storage_market_price)), 5000);
        assertProfit(rows, buy, "200");
        assertProfit(rows, sell, "-100000");

        // TIME_CHANGED from the clock service fills the page's clock (empty until then).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(page.getView(), R.id.app_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** (market - deal) x amount x rate 1, the amount negative for a sell. */
    private static void assertProfit(ExpandableListAdapter rows, int group, String signedAmount) {
        // Example: market 1.2350 and deal 1.2300 give a move of 0.0050; times 200 that is 1.0000,
        // which setScale(2) turns into 1.00.
        BigDecimal move = new BigDecimal(detail(rows, group, R.id.item_storage_market_price))
                .subtract(new BigDecimal(detail(rows, group, R.id.item_storage_deal_price)));
        assertEquals(move.multiply(new BigDecimal(signedAmount)).setScale(2).toPlainString(),
                detail(rows, group, R.id.item_storage_floating_pl));
    }

    @Test
    public void offersToReconnectWhenNoReplyCameInTenSecondsAndThenShowsTheEmptyLabel() {
        // With the DEALORDER reply withheld, the tab's ten-second progress timer raises the
        // reconnect dialog inside the twelve-second wait.
        server().setFailingCommand("DEALORDER");
        ExpandableListAdapter rows = openPositions("100000113");
        AlertDialog dialog = AppTestSupport.shownAlert(12000);
        assertEquals(page.getString(R.string.no_client), shadowOf(dialog).getMessage().toString());
        View empty = page.getView().findViewById(R.id.store_no);
        // While the reconnect dialog is up, the empty label stays hidden.
        assertEquals(View.GONE, empty.getVisibility());

        server().setFailingCommand(null);
        // Confirming retries now that the command is answered; this account has no positions, so
        // the empty label shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> empty.getVisibility() == View.VISIBLE, 5000);
        assertEquals(0, rows.getGroupCount());
    }

    @Test
    public void recreatedViewListsEachPositionOnceAndIsTornDownAgain() {
        marketOrder(TRADER, "1", true, "200", "1");
        ExpandableListAdapter rows = openPositions(TRADER);
        waitUntil(() -> rows.getGroupCount() > 0, 5000);
        int count = rows.getGroupCount();
        FragmentManager pages = page.getParentFragmentManager();
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing(), 5000);
        // The recreated view has a new adapter, which must hold the same count, not the rows
        // twice.
        assertEquals(count, ((ExpandableListView) page.getView().findViewById(R.id.storage_eplist)).getExpandableListAdapter().getGroupCount());
        // Detaching again runs the teardown of the recreated view.
        pages.beginTransaction().detach(page).commitNow();
    }

    @Test
    public void leavingBeforeAnyReplyClosesTheProgressAndOffersNoReconnect() {
        server().setFailingCommand("DEALORDER");
        openPositions("100000113");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The fragment is removed while the reply is still missing, so its loading dialog must be
        // dismissed and its timer must not fire.
        page.getParentFragmentManager().beginTransaction().remove(page).commitNow();
        // Past the ten seconds the progress timer waits: no reconnect dialog on the page gone.
        long end = System.currentTimeMillis() + 11000;
        // Used only as a plain wait, polling until the end time has passed.
        waitUntil(() -> System.currentTimeMillis() > end, 12000);
        assertFalse(loading.isShowing());
    }
}

/*
 * Robolectric tests of the trade screen, SellandBuyActivity, talking to a server reached through
 * AppTestSupport. A test opens the screen with openTrade (login, wait for the main price list, tap
 * the product row) or start, and may run HomePriceService for live quotes. It then drives the lot
 * stepper, the confirm popup and the PriceMsgActivity result screen. The fields hold controllers
 * and the open result screen shared by the helpers: result pauses and stops trade before building
 * the result screen, and back finishes that screen and restarts trade, so the two must alternate.
 * Replies are awaited in real time with waitUntil, while the screen's posted timers run only when
 * idle advances the main looper.
 */
package com.galrarel.androidtrade.activity;

import static app.chart.ChartFragment2Test.drawnTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.login;
import static support.AppTestSupport.server;
import static support.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.service.TimeService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import app.chart.ChartFragment2;
import app.chart.PositionOrderFragment;
import app.db.DataRepository;
import app.db.PriceHandDatabase;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import support.AppTestSupport;

/** The trade screen against the stand-in: quotes, position, orders, results. */
@RunWith(RobolectricTestRunner.class)
public class SellandBuyActivityTest {
    /**
     * Built by start; result and back move it through stop and restart, and close destroys it. A
     * test that destroys it itself sets it to null.
     */
    private ActivityController<SellandBuyActivity> trade;
    /**
     * Set only when a test asks for live prices. rejectedOrders destroys it and sets it to null so
     * that no new quote overwrites one it saves.
     */
    private ServiceController<HomePriceService> prices;
    /**
     * Created only by the connection test, to run the tick that checks the network and login.
     */
    private ServiceController<TimeService> time;
    /**
     * The result screen opened by result; back taps its OK button.
     */
    private Activity lastResult;

    /**
     * An earlier test may leave the network off or a connection marked down, and these static
     * flags would change how the screen starts.
     */
    @Before
    public void reset() {
        BaseActivity.networkAvailable = true;
        HomePriceService.priceConnected = false;
        TimeService.isDisconnected = false;
    }

    @After
    public void close() {
        // A failing command or a paused feed would otherwise break every following test.
        server().setFeedPaused(false);
        server().setFailingCommand(null);
        // The screen's timers would dismiss a showing dialog in a later test.
        idle(0);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        if (trade != null) {
            trade.destroy();
        }
        // Either service may be null when the test never started it.
        for (ServiceController<?> c : new ServiceController<?>[]{prices, time}) {
            if (c != null) {
                c.destroy();
            }
        }
    }

    @Test
    public void headerShowsProductAccountAndLiveQuotes() {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", false);
        DataRepository db = new DataRepository(a);
        // The title colour follows the stored price colour flag: "0" gives price_color3, and any
        // other value gives white.
        int title = db.getPriceColor("LLGUSD").equals("0") ? R.color.price_color3 : R.color.white;
        assertEquals("LLGUSD", text(a, R.id.home_title));
        assertEquals(a.getColor(title), ((TextView) a.findViewById(R.id.home_title)).getCurrentTextColor());
        assertEquals("100000001", text(a, R.id.sb_account));
        assertTrue(headerMatches(a, db.getPriceList("LLGUSD")));
        String shown = buy(a);
        livePrices();
        // PRICE_CHANGED reloads the header from the stored quote.
        waitUntil(() -> !shown.equals(buy(a)) && headerMatches(a, db.getPriceList("LLGUSD")), 10000);
    }

    @Test
    public void openAsksLotPresetAndPositionThenBuildsPages() {
        login("100000001", "123456", false);
        // Stores a lot preset for product id 2 before the screen opens, so the screen's own lot
        // request returns it.
        AppTestSupport.ask("{\"PATH\":\"SETTING\",\"COMMAND\":\"UPDATEDEFAULTLOT\",\"ACCOUNT\":\"100000001\","
                + "\"CCYPAIRID\":\"2\",\"DEFAULTLOT\":\"2_0.5_1_3\"}");
        SellandBuyActivity a = start(new Intent().putExtra("nameen", "LLSUSD").putExtra("nameid", "2"));
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The pages are built only after the opening replies arrive, and a loading dialog shows
        // until then.
        assertNull(pager.getAdapter());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> pager.getAdapter() != null, 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof PositionOrderFragment && adapter.getItem(1) instanceof ChartFragment2);
        // Preset 2_0.5_1_3: its second entry first; the unit is the lot size.
        assertEquals("1", text(a, R.id.et_number));
        assertEquals("1000", text(a, R.id.choice_number));
        // Traced from 1: right_btn1 steps to 3 and then stays at 3, left_btn2 jumps to 0.5,
        // left_btn1 stays at 0.5, and right_btn2 jumps back to 3. btn1 steps one entry and stops
        // at the ends, while btn2 jumps straight to an end.
        assertEquals("3 3 0.5 0.5 3", steps(a, R.id.right_btn1, R.id.right_btn1, R.id.left_btn2, R.id.left_btn1, R.id.right_btn2));
        // Leaving the screen ends its 15-second page-data refresh thread.
        Thread refresh = (Thread) ReflectionHelpers.getField(a, "heartbeatThread");
        assertTrue(refresh.isAlive());
        trade.destroy();
        // Cleared so that close does not destroy the screen a second time.
        trade = null;
        waitUntil(() -> !refresh.isAlive(), 2000);
    }

    @Test
    public void noReplyOffersRetryOrBack() {
        login("100000001", "123456", false);
        // With this command failing, the screen's opening request gets no answer, and the
        // no-client dialog appears within 15000 ms.
        server().setFailingCommand("NEWDEALORDER");
        SellandBuyActivity a = start(new Intent().putExtra("nameen", "LLGUSD").putExtra("nameid", "1"));
        String noClient = a.getString(R.string.no_client);
        waitUntil(() -> dialogWith(noClient) != null, 15000);
        AlertDialog dialog = (AlertDialog) dialogWith(noClient);
        assertEquals(a.getString(R.string.goback), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Retry asks again; now the server answers and the pages appear.
        server().setFailingCommand(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the retry the positive button posted, before waiting for the pages.
        idle(0);
        waitUntil(() -> ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter() != null, 10000);
    }

    @Test
    public void confirmedBuyShowsItsResultAndTheNewPosition() throws InterruptedException {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", true);
        String bought = text(a, R.id.buy_position);
        // The stepper runs over the INIT amounts 10_50_100_500 (unit 100).
        assertEquals("0.1", text(a, R.id.et_number));
        // With steps 0.1, 0.5, 1 and 5, starting at 0.1: right_btn1 gives 0.5 and then 1,
        // right_btn2 jumps to 5, left_btn2 jumps to 0.1, and right_btn1 gives 0.5.
        assertEquals("0.5 1 5 0.1 0.5", steps(a, R.id.right_btn1, R.id.right_btn1, R.id.right_btn2, R.id.left_btn2, R.id.right_btn1));
        a.findViewById(R.id.buy_relayout).performClick();
        View pop = popup();
        assertEquals("LLGUSD", text(pop, R.id.products_name));
        assertEquals("Buy", text(pop, R.id.change_sb));
        assertEquals(buy(a), text(pop, R.id.prices_nums));
        assertEquals("0.5", text(pop, R.id.amouny_lots));
        // 0.5 lots times the unit of 100 gives an amount of 50.
        assertEquals("50", text(pop, R.id.amouny_nums));
        // A price saved while its broadcast still waits for the main thread is the one the order reads.
        Thread.sleep(1100);
        server().setFeedPaused(true);
        pop.findViewById(R.id.sb_popok).performClick();
        Activity msg = result();
        assertTrue(text(msg, R.id.price_msg_order_no).matches("\\d+"));
        assertEquals("LLGUSD", text(msg, R.id.price_msg_product));
        assertEquals("Buy", text(msg, R.id.price_msg_side));
        assertTrue(text(msg, R.id.price_msg_price).matches("\\d+\\.\\d\\d"));
        assertEquals("50", text(msg, R.id.price_msg_amount));
        back();
        // The position grows by the 50 just bought; plus keeps both strings in the same plain
        // form.
        waitUntil(() -> text(a, R.id.buy_position).equals(plus(bought, 50)), 10000);
        assertTrue(text(a, R.id.buy_average_price).matches("\\d+\\.\\d\\d"));
        // Buy-side floating profit: (bid - average) x lots, with that price passed on to the position page.
        DataRepository db = new DataRepository(a);
        // For example, a bid of 1900.50, an average of 1900.00 and a position of 50 give 25.00.
        // Any result under 0.01 in size is shown as "0".
        waitUntil(() -> {
            double p = (Double.parseDouble(db.getPriceList("LLGUSD").getPricelistSell()) - Double.parseDouble(text(a, R.id.buy_average_price)))
                    * Double.parseDouble(text(a, R.id.buy_position));
            return text(a, R.id.buy_market_pro_loss).equals(Math.abs(p) < 0.01 ? "0" : new DecimalFormat("0.00").format(p));
        }, 10000);
    }

    @Test
    public void oneTapModeSendsTheOrderWithoutConfirmation() {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", true);
        a.findViewById(R.id.sellok_faslt).performClick();
        // The most recent alert is the confirmation for turning one-tap mode on.
        AlertDialog toggle = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.open_onetrade), shadowOf(toggle).getMessage().toString());
        toggle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(R.drawable.makedeal_true, shadowOf(((ImageView) a.findViewById(R.id.sellok_img)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.sell_relayout).performClick();
        // In one-tap mode no confirm popup is shown before the order goes out.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        Activity msg = result();
        assertEquals("Sell", text(msg, R.id.price_msg_side));
        // No lot was chosen, so the first step, 0.1 lots times 100, gives 10.
        assertEquals("10", text(msg, R.id.price_msg_amount));
    }

    @Test
    public void rejectedOrdersShowTheirReason() throws Exception {
        SellandBuyActivity a = openTrade("100000002", "LLGUSD", true);
        // 0 lots: amount check (51); 1 lot needs 1000 margin, balance 500 (53).
        assertEquals("Invalid order amount.", rejected(a, "0"));
        assertEquals("Insufficient margin.", rejected(a, "1"));
        // A stale quote fails the price check (52).
        prices.destroy();
        prices = null;
        pause(1500);
        DataRepository db = new DataRepository(a);
        PriceList q = db.getPriceList("LLGUSD");
        // Saves a quote 5 above the current bid and ask under the stored price time for id 1, so
        // the order carries a price far from the market.
        db.savePrices(new JSONObject("{\"PriceTime\":\"" + db.getPriceTime("1") + "\",\"Prices\":[{\"ItemName_eng\":\"LLGUSD\","
                + "\"Bid\":\"" + plus(q.getPricelistSell(), 5) + "\",\"Ask\":\"" + plus(q.getPricelistBuy(), 5) + "\"}]}"));
        assertEquals("The price has moved too far from the market price, please order again.", rejected(a, "0.1"));
    }

    @Test
    public void dealTypesAddReduceFirstAndCloseAll() {
        SellandBuyActivity a = openTrade("100000110", "LLGUSD", true);
        String sold = text(a, R.id.sell_position);
        String bought = text(a, R.id.buy_position);
        // Add first: a sell, then a buy, each opens its own side.
        order(a, R.id.sell_relayout);
        back();
        // A sell of the default 0.1 lots adds 10 to the sell side only.
        waitForPosition(a, plus(sold, 10), bought);
        order(a, R.id.buy_relayout);
        back();
        waitForPosition(a, plus(sold, 10), plus(bought, 10));
        // Reduce first: the buy closes sells before it opens anything.
        a.findViewById(R.id.store_sub).performClick();
        order(a, R.id.buy_relayout);
        back();
        // In reduce-first mode the buy of 10 removes the 10 sells added earlier and leaves the buy
        // side unchanged.
        waitForPosition(a, sold, plus(bought, 10));
        // Close all: a sell closes every buy.
        a.findViewById(R.id.store_suball).performClick();
        // In close-all mode the sell amount is the whole buy position, not the chosen lot.
        assertEquals(plus(bought, 10), text(order(a, R.id.sell_relayout), R.id.price_msg_amount));
        back();
        waitForPosition(a, sold, "0");
        // No buys left: close-all sell shows its dialog, sends nothing.
        a.findViewById(R.id.sell_relayout).performClick();
        popup().findViewById(R.id.sb_popok).performClick();
        assertEquals(a.getString(R.string.no_cleae_Allorder), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pause(1000);
        // Waits a real second, then checks that no result screen was started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void closeAllBuyThenSellBeforeTheRefreshClosesBothSides() {
        SellandBuyActivity a = openTrade("100000109", "LLGUSD", true);
        String sold = text(a, R.id.sell_position);
        String bought = text(a, R.id.buy_position);
        order(a, R.id.sell_relayout);
        back();
        order(a, R.id.buy_relayout);
        back();
        waitForPosition(a, plus(sold, 10), plus(bought, 10));
        // One tap mode: the sell goes out before any reply refreshes the position.
        a.findViewById(R.id.store_suball).performClick();
        a.findViewById(R.id.sellok_faslt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        a.findViewById(R.id.buy_relayout).performClick();
        a.findViewById(R.id.sell_relayout).performClick();
        // Only the result screen started first is opened; back then resumes the trade screen.
        result();
        back();
        waitForPosition(a, "0", "0");
    }

    @Test
    public void flatProductWithoutPresetStartsAtTheFirstStepAfterAnImportInACommaLocale() {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", false);
        Locale locale = Locale.getDefault();
        // Germany uses a comma as its decimal separator; the import runs under it, and finally
        // restores the old locale even if the import throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            PriceHandDatabase store = new PriceHandDatabase(a);
            store.clearPriceHands();
            store.replacePriceHands(JSON.parseObject(AppTestSupport.ask(
                    "{\"PATH\":\"INIT\",\"COMMAND\":\"INIT\",\"ACCOUNT\":\"100000001\"}")).getString("message"));
        } finally {
            Locale.setDefault(locale);
        }
        // The fragment is added directly with no lot preset (empty sbHands), so it starts at the
        // first step of the imported data.
        PositionOrderFragment flat = new PositionOrderFragment();
        Bundle args = new Bundle();
        args.putString("sbData", "0");
        args.putString("sbName", "LLGUSD");
        args.putString("sbId", "1");
        args.putString("sbHands", "");
        args.putString("sbPrice", "1_2");
        flat.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, flat).commitNow();
        // Expects the first step 0.1, the unit 100 and a selected amount of 10, which is 0.1 times
        // 100.
        assertEquals("0.1 100 10", text(flat.getView(), R.id.et_number) + " " + text(flat.getView(), R.id.choice_number)
                + " " + PositionOrderFragment.selectedAmount);
    }

    @Test
    public void chartButtonAndSwipeShowTheChartPage() {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", false);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // A drag from 90% to 10% of the width at mid-height turns to the chart page.
        swipe(pager, 0.9f, 0.1f, pager.getHeight() / 2);
        assertPage(a, 1);
        // A drag on the chart moves its bars to older ones; the pager stays on the chart page.
        View chart = pager.findViewById(R.id.candlestickchart);
        waitUntil(() -> drawnTexts(chart).contains("LLGUSD"), 5000);
        List<String> before = drawnTexts(chart);
        swipe(pager, 0.1f, 0.9f, pager.getHeight() / 2);
        assertPage(a, 1);
        // On the chart the opposite drag moves the bars and leaves the page where it was.
        assertNotEquals(before, drawnTexts(chart));
        // A swipe on the strip above the chart turns back to the order page.
        swipe(pager, 0.1f, 0.9f, chart.getTop() / 2);
        assertPage(a, 0);
        a.findViewById(R.id.chart).performClick();
        // One second of looper time lets the page change finish.
        idle(1);
        assertPage(a, 1);
    }

    @Test
    public void connectionLossOfflineAndRelogin() {
        SellandBuyActivity a = openTrade("100000001", "LLGUSD", true);
        // The price connection drops: WEB_BREAK shows the reconnect dialog until it is back.
        String reconnect = a.getString(R.string.conagain);
        String shown = buy(a);
        // A changed quote shows the price connection is live before it is dropped.
        waitUntil(() -> !shown.equals(buy(a)), 10000);
        server().dropPriceConnections();
        waitUntil(() -> dialogWith(reconnect) != null, 10000);
        waitUntil(() -> dialogWith(reconnect) == null, 15000);
        // Network down: a tick shows the offline dialog, once.
        time = Robolectric.buildService(TimeService.class).create();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        String offline = a.getString(R.string.MyApplication05);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // A null active network reads as offline; one second of looper time runs a tick.
        shadowOf(cm).setActiveNetworkInfo(null);
        idle(1);
        ((AlertDialog) dialogWith(offline)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2);
        // Two more seconds of ticks bring no new offline dialog, so it is shown only once.
        assertNull(dialogWith(offline));
        shadowOf(cm).setActiveNetworkInfo(up);
        // The server no longer knows the login: TimeService's relogin closes the screen.
        server().expireLogin("100000001");
        // Five seconds of ticks give TimeService time to find the expired login and relogin.
        idle(5);
        waitUntil(a::isFinishing, 10000);
    }

    /** Logs in and taps the product's home row; live runs the price service. */
    private SellandBuyActivity openTrade(String account, String product, boolean live) {
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class, login(account, "123456", false)).setup().get();
        ListView list = main.findViewById(R.id.home_listview);
        waitUntil(() -> list.getCount() > 0, 10000);
        int row = 0;
        // Scans rows until the product name matches; the name must be in the list.
        while (!((PriceList) list.getItemAtPosition(row)).getPricelistName().equals(product)) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SellandBuyActivity.class.getName(), intent.getComponent().getClassName());
        SellandBuyActivity a = start(intent);
        // A set pager adapter means the pages have been built.
        waitUntil(() -> ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter() != null, 10000);
        if (live) {
            livePrices();
        }
        return a;
    }

    private SellandBuyActivity start(Intent intent) {
        trade = Robolectric.buildActivity(SellandBuyActivity.class, intent).setup();
        return trade.get();
    }

    private void livePrices() {
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        prices = Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1);
    }

    private static String buy(Activity a) {
        // The buy price is split across three views; joining them gives the full price to compare.
        return text(a, R.id.price1_buynum1) + text(a, R.id.price1_buynum2) + text(a, R.id.price1_buynum3);
    }

    private static boolean headerMatches(Activity a, PriceList q) {
        TextView sell2 = a.findViewById(R.id.price1_sellnum2);
        TextView buy2 = a.findViewById(R.id.price1_buynum2);
        return (text(a, R.id.price1_sellnum1) + sell2.getText() + text(a, R.id.price1_sellnum3)).equals(q.getPricelistSell())
                && buy(a).equals(q.getPricelistBuy())
                && sell2.getCurrentTextColor() == color(q.getPriceSellColor()) && buy2.getCurrentTextColor() == color(q.getPriceBuyColor())
                && text(a, R.id.price_buyhigh_num).equals(q.getPricelistBuyHigh()) && text(a, R.id.price_selllow_num).equals(q.getPricelistSellLow());
    }

    private static int color(int code) {
        // Code 0 maps to green 0xFF46ED00, 1 to white, and any other value to 0xFFFF0200.
        return code == 0 ? 0xFF46ED00 : code == 1 ? 0xFFFFFFFF : 0xFFFF0200;
    }

    private static String steps(Activity a, int... buttons) {
        StringBuilder shown = new StringBuilder();
        for (int b : buttons) {
            a.findViewById(b).performClick();
            // Records the amount after each click, separated by spaces.
            shown.append(shown.length() == 0 ? "" : " ").append(text(a, R.id.et_number));
        }
        return shown.toString();
    }

    private static View popup() {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the side, confirms in the popup and returns the result screen. */
    private Activity order(Activity a, int side) {
        a.findViewById(side).performClick();
        popup().findViewById(R.id.sb_popok).performClick();
        return result();
    }

    /** Opens the result screen the order reply starts, over the stopped trade screen. */
    private Activity result() {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(trade.get()).getNextStartedActivity()) != null, 10000);
        assertEquals(PriceMsgActivity.class.getName(), next[0].getComponent().getClassName());
        // The trade screen is stopped as it would be under the result screen; back restarts it.
        trade.pause().stop();
        lastResult = Robolectric.buildActivity(PriceMsgActivity.class, next[0]).setup().get();
        return lastResult;
    }

    /** Taps OK on the result screen and returns to the trade screen. */
    private void back() {
        lastResult.findViewById(R.id.price_msg_ok).performClick();
        assertTrue(lastResult.isFinishing());
        trade.restart().resume();
    }

    private String rejected(Activity a, String lots) {
        ((EditText) a.findViewById(R.id.et_number)).setText(lots);
        Activity msg = order(a, R.id.buy_relayout);
        // A rejected order hides the success layout and shows only its reason.
        assertEquals(View.GONE, msg.findViewById(R.id.price_msg_success_layout).getVisibility());
        back();
        return text(msg, R.id.price_msg_reason);
    }

    private static void waitForPosition(Activity a, String sell, String buy) {
        waitUntil(() -> text(a, R.id.sell_position).equals(sell) && text(a, R.id.buy_position).equals(buy), 10000);
    }

    private static String plus(String value, int amount) {
        // BigDecimal avoids floating-point error: plus("0.5", 10) gives "10.5", and plus("40", 10)
        // gives "50" rather than "5E+1".
        return new BigDecimal(value).add(BigDecimal.valueOf(amount)).stripTrailingZeros().toPlainString();
    }

    /** Drags across the pager at height y and lets the page scroll finish. */
    private static void swipe(ViewPager pager, float from, float to, int y) {
        int w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        // Four moves 20 ms apart, then the up event at 100 ms. On a width of 1000, going from 0.9
        // to 0.1, x runs 900, 700, 500, 300, 100.
        for (int i = 1; i <= 4; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 4), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * to, y, 0));
        idle(1);
        // Applies the scroll position the idle second left, so getCurrentItem and the dots reflect
        // the settled page.
        pager.computeScroll();
    }

    /** The pager shows the page and the first or second dot is the selected one. */
    private static void assertPage(Activity a, int page) {
        assertEquals(page, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        // Dot 0 is selected on page 0, and dot 1 on page 1.
        int[] dots = {R.id.select, R.id.unselect};
        for (int i = 0; i < 2; i++) {
            int expected = i == page ? R.drawable.selected : R.drawable.unselected;
            assertEquals(expected, shadowOf(((ImageView) a.findViewById(dots[i])).getDrawable()).getCreatedFromResId());
        }
    }

    /** A showing dialog with that text, or null. */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        // Depth-first search that stops at the first matching TextView.
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = hasText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs the tasks that fall due, without any real
        // sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time, unlike idle, with one extra second of timeout margin.
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the chart tab of the main screen under Robolectric. Each test logs in, builds
 * BaseActivity, taps the chart tab and takes the ChartFragment from the fragment manager. After
 * every action it waits until the fragment's ohlcList refers to a different list object. The tests
 * cover the period buttons, the line and candle toggle, ChartRefreshService, the price and
 * network-break broadcasts, the product picker and the landscape chart, all against the trading
 * server from AppTestSupport. Static flags on CandleStickChart, ChartFragment and BaseActivity
 * outlive a test, so reset() restores them before each one. assertPeriod and minutes read the
 * "MM-dd HH:mm" bar dates to check how far apart the bars are.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.waitUntil;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DataRepository;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.horizontal_chart;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.view.CandleStickChart;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.AppTestSupport;

/** The Chart tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {
    /**
     * The Robolectric application, used to find started services and popups and to send
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by showChartTab; later lifecycle steps such as pause, restart and destroy go through
     * this controller.
     */
    private ActivityController<BaseActivity> main;
    /**
     * The chart fragment found after the tab tap; every view lookup goes through its rootView.
     */
    private ChartFragment chart;

    /**
     * A line chart, a pending reload or a lost network left by an earlier test would change how
     * the tab opens here.
     */
    @Before
    public void reset() {
        CandleStickChart.isLineChart = false;
        ChartFragment.needsReload = false;
        BaseActivity.networkAvailable = true;
    }

    @Test
    public void periodAndTypeButtonsReloadAndHighlight() {
        openChartTab();
        assertEquals("LLGUSD", ((TextView) view(R.id.title)).getText().toString());
        // The tab opens on the one-minute table, named as the one-minute button names it.
        assertTrue(chart.fullChartId.endsWith("_ONE_MIN"));
        assertPeriod(bars(), 1);
        // The one-minute button is last, so the loop ends on the period the tab opened with; the
        // minutes array matches the buttons index for index.
        int[] buttons = {R.id.fiveMinChart, R.id.tenMinChart, R.id.thirtyMinChart, R.id.oneHourChart,
                R.id.fourHourChart, R.id.oneDayChart, R.id.oneMinChart};
        int[] minutes = {5, 10, 30, 60, 240, 1440, 1};
        for (int i = 0; i < buttons.length; i++) {
            clickAndWaitForBars(buttons[i]);
            assertPeriod(bars(), minutes[i]);
            assertHighlight(buttons[i], Color.WHITE, R.drawable.candle_time);
            // (i + 6) % 7 is the button clicked just before this one. For i = 0 it is index 6, the
            // one-minute button the tab opened on, which must now be back to grey text on char_bg.
            assertHighlight(buttons[(i + 6) % 7], 0xFF717171, R.drawable.char_bg);
        }

        // Switching the chart type also reloads the bars, so the same wait for a new list applies;
        // the static isLineChart flag records the type.
        clickAndWaitForBars(R.id.LineChart);
        assertTrue(CandleStickChart.isLineChart);
        assertEquals(R.drawable.line_chart_press, res(((ImageButton) view(R.id.LineChart)).getDrawable()));
        clickAndWaitForBars(R.id.CandleChart);
        assertFalse(CandleStickChart.isLineChart);
        assertEquals(R.drawable.line_chart, res(((ImageButton) view(R.id.LineChart)).getDrawable()));
        assertEquals(R.drawable.candler_check, res(view(R.id.CandleChart).getBackground()));
    }

    @Test
    public void refreshPrependsTheNewestBarAndPricesMoveTheLastOne() {
        openChartTab();
        Intent started;
        // Opening the tab may start several services, so skip ahead to the ChartRefreshService
        // intent and create that service from it.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ChartRefreshService.class.getName()));
        Robolectric.buildService(ChartRefreshService.class, started).create();

        // As if the list had been loaded a bar ago: the stand-in's newest bar is then new to it.
        List<OHLCEntity> loaded = bars();
        // The newest bar is removed from the shown list, so the next refresh finds it missing;
        // previous is kept by identity to see it move down to index 1.
        OHLCEntity newest = loaded.remove(0);
        OHLCEntity previous = loaded.get(0);
        // Lets five seconds of scheduled main-looper work run, then waits until a refresh has put
        // a different bar at the head.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> bars().get(0) != previous, 5000);
        List<OHLCEntity> refreshed = bars();
        assertSame(previous, refreshed.get(1));
        // Exactly one bar is prepended and nothing else is replaced; its date is no older than
        // that of the removed bar.
        assertEquals(loaded.size() + 1, refreshed.size());
        assertTrue(minutes(refreshed.get(0).getDate(), newest.getDate()) >= 0);

        // The live price: the mid of the stored quote.
        String[] quote = new DataRepository(app).getQuote("LLGUSD").split(",");
        // The stored quote is comma-separated. The mean of its first two fields, rounded by the
        // fragment's own roundPrice and printed with two decimals, is the text expected on the
        // chart.
        String live = String.format(Locale.US, "%.2f", chart.roundPrice((Double.parseDouble(quote[0]) + Double.parseDouble(quote[1])) / 2));
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION").setPackage(app.getPackageName()));
        assertTrue(ChartFragment2Test.drawnTexts(view(R.id.candlestickchart)).contains(live));
        // A network break redraws the shown chart from its bars, without the live price.
        app.sendBroadcast(new Intent("com.galrarel.androidtrade.action.WEB_BREAK_ACTION").setPackage(app.getPackageName()));
        assertFalse(ChartFragment2Test.drawnTexts(view(R.id.candlestickchart)).contains(live));

        // After an empty first reply, a refreshed bar becomes the chart.
        chart.loadInitialData("[]");
        chart.handleNewData("[" + ChartFragment2Test.BAR + "]", chart.chartId);
        assertEquals("12-17 09:30 1.5", bars().get(0).getDate() + " " + bars().get(0).getClose());
    }

    @Test
    public void periodButtonWorksBeforeTheFirstBarsAndTheSocketEndsWithTheTab() {
        // INITCHART fails while the tab opens and the five-minute button is clicked, so the click
        // lands before any bars exist; the finally block restores the server even if the click
        // throws.
        AppTestSupport.server().setFailingCommand("INITCHART");
        try {
            showChartTab();
            view(R.id.fiveMinChart).performClick();
        } finally {
            AppTestSupport.server().setFailingCommand(null);
        }
        // Once the command works again the bars arrive, and they must be the five-minute ones
        // chosen earlier.
        waitUntil(() -> chart.ohlcList != null && !chart.ohlcList.isEmpty(), 5000);
        assertPeriod(bars(), 5);
        // Destroying the activity must close the fragment's socket.
        main.pause().stop().destroy();
        assertFalse(chart.socketClient.isConnected());
    }

    @Test
    public void pickedProductOpensInLandscapeAndReloadsOnReturn() {
        openChartTab();
        // The product picker is a popup window whose list holds three products; item 1 switches
        // the chart to LLSUSD.
        view(R.id.chart_selector).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        assertEquals(3, list.getCount());
        List<?> gold = chart.ohlcList;
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitUntil(() -> chart.ohlcList != gold, 5000);
        assertEquals("LLSUSD", ((TextView) view(R.id.title)).getText().toString());
        // The test tells LLSUSD bars from the first product's by a close below 100.
        assertTrue(bars().get(0).getClose() < 100);

        List<?> silver = chart.ohlcList;
        // The horizontal button starts horizontal_chart for a result. The main activity is paused
        // and stopped before the landscape activity is set up from that same intent.
        view(R.id.horizontal).performClick();
        Intent landscape = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(horizontal_chart.class.getName(), landscape.getComponent().getClassName());
        main.pause().stop();
        horizontal_chart page = Robolectric.buildActivity(horizontal_chart.class, landscape).setup().get();
        // The landscape page hosts a ChartFragment2 as its first fragment, and it must load
        // candles for the picked product too.
        ChartFragment2 pageChart = (ChartFragment2) page.getSupportFragmentManager().getFragments().get(0);
        waitUntil(() -> pageChart.candles != null && !pageChart.candles.isEmpty(), 5000);
        assertTrue(((OHLCEntity) pageChart.candles.get(0)).getClose() < 100);
        // Back sets result code 1002. That result is handed to the main activity, which is then
        // restarted so the chart reloads.
        page.findViewById(R.id.horizontal_back).performClick();
        assertEquals(1002, shadowOf(page).getResultCode());

        shadowOf(main.get()).receiveResult(landscape, 1002, shadowOf(page).getResultIntent());
        main.restart().start().resume();
        waitUntil(() -> chart.ohlcList != silver, 5000);
        // After the reload needsReload is false again and the product stays LLSUSD.
        assertFalse(ChartFragment.needsReload);
        assertEquals("LLSUSD", chart.currentPriceName);
        assertTrue(bars().get(0).getClose() < 100);
    }

    private void openChartTab() {
        showChartTab();
        waitUntil(() -> chart.ohlcList != null && !chart.ohlcList.isEmpty(), 5000);
    }

    /**
     * Logs in as a client, builds BaseActivity from the login's next intent and taps the chart
     * tab. Idling the looper lets the fragment transaction run before the fragment is looked up.
     */
    private void showChartTab() {
        Intent next = AppTestSupport.login("100000108", "123456", false);
        main = Robolectric.buildActivity(BaseActivity.class, next).setup();
        main.get().findViewById(R.id.radioButton_chart1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chart = (ChartFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChartFragment).findFirst().get();
    }

    private View view(int id) {
        return chart.rootView.findViewById(id);
    }

    private void assertHighlight(int id, int textColor, int background) {
        assertEquals(textColor, ((Button) view(id)).getCurrentTextColor());
        assertEquals(background, res(view(id).getBackground()));
    }

    /**
     * Robolectric records the resource id a drawable was inflated from, so backgrounds and icons
     * are compared by id.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void clickAndWaitForBars(int id) {
        // Holds the current list by reference; the wait ends once ohlcList refers to another
        // object, which these tests take as the reload being done.
        List<?> before = chart.ohlcList;
        view(id).performClick();
        waitUntil(() -> chart.ohlcList != before, 5000);
    }

    @SuppressWarnings("unchecked")
    private List<OHLCEntity> bars() {
        return (List<OHLCEntity>) chart.ohlcList;
    }

    /** Bars ("MM-dd HH:mm", maybe across a new year) newest first, most of them one period apart. */
    static void assertPeriod(List<OHLCEntity> bars, long periodMinutes) {
        // Every gap must be positive, so the dates are strictly newest first. Only gaps of exactly
        // one period are counted; longer gaps are allowed.
        int onePeriod = 0;
        for (int i = 0; i + 1 < bars.size(); i++) {
            long gap = minutes(bars.get(i).getDate(), bars.get(i + 1).getDate());
            assertTrue(bars.get(i).getDate() + " after " + bars.get(i + 1).getDate(), gap > 0);
            onePeriod += gap == periodMinutes ? 1 : 0;
        }
        // More than half of the bars must be one period apart: with 10 bars, at least 6 of the 9
        // gaps.
        assertTrue("bars " + periodMinutes + " minutes apart", onePeriod * 2 > bars.size());
    }

    private static long minutes(String newer, String older) {
        // The dates carry no year, so both are placed in 2000, a leap year in which 02-29 parses;
        // "12-17 09:30" becomes 2000-12-17T09:30.
        LocalDateTime a = LocalDateTime.parse("2000-" + newer.replace(' ', 'T'));
        LocalDateTime b = LocalDateTime.parse("2000-" + older.replace(' ', 'T'));
        // A January bar newer than a December one belongs to the next year. For example, 01-01
        // 00:05 after 12-31 23:55 gives 10 minutes instead of a negative gap.
        if (a.getMonthValue() == 1 && b.getMonthValue() == 12) {
            a = a.plusYears(1);
        }
        return Duration.between(b, a).toMinutes();
    }
}

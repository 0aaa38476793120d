/*
 * Robolectric tests of ChartFragment2, the chart page, both inside the trade screen
 * SellandBuyActivity and inside the landscape horizontal_chart activity. openTradeScreen logs in,
 * starts the trade screen with a product id and name, and waits for the view pager's adapter. The
 * first test then shows the chart page, waits for its candles and checks the bars and the texts
 * that drawnTexts records from a drawing canvas. It then calls loadInitialCandles and
 * updateLatestCandle directly to check the result of an empty load followed by one refreshed bar.
 * The second test checks that the chart's socket is connected while the landscape activity runs
 * and closed once the activity is destroyed.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.activity.horizontal_chart;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.view.Chart_Viewpager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import support.AppTestSupport;

/** The chart page of the trade screen: the product's one-minute bars with its title and price digits. */
@RunWith(RobolectricTestRunner.class)
public class ChartFragment2Test {
    /**
     * One bar in the JSON field layout that updateLatestCandle reads; its p_close of 1.5 is the
     * close the first test expects.
     */
    static final String BAR = "{\"p_date\":\"2026-12-17 09:30:00\",\"p_open\":\"1.4\",\"p_high\":\"1.6\",\"p_low\":\"1.3\",\"p_close\":\"1.5\"}";

    @Test
    @SuppressWarnings("unchecked")
    public void chartPageDrawsTheProductsOneMinuteBarsWhenFirstShown() {
        SellandBuyActivity trade = openTradeScreen("2", "LLSUSD");
        Chart_Viewpager pager = trade.findViewById(R.id.viewpager);
        // Page 1 of the pager is the chart. Its candles stay null until the page is first shown.
        ChartFragment2 chart = (ChartFragment2) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        assertNull(chart.candles);

        trade.findViewById(R.id.chart).performClick();
        AppTestSupport.waitUntil(() -> chart.candles != null && !chart.candles.isEmpty(), 5000);
        List<OHLCEntity> bars = (List<OHLCEntity>) chart.candles;
        // The first bar's close must lie strictly between 20 and 40.
        assertTrue(bars.get(0).getClose() > 20 && bars.get(0).getClose() < 40);
        ChartFragmentTest.assertPeriod(bars, 1);
        List<String> drawn = drawnTexts(chart.rootView.findViewById(R.id.candlestickchart));
        assertTrue(drawn.contains("LLSUSD") && bars.stream().anyMatch(bar -> drawn.contains(bar.getDate())));
        // Price labels carry the product's three decimals.
        assertTrue(drawn.stream().anyMatch(text -> text.matches("\\d+\\.\\d{3}")));
        // No drawn number may have one, two, or four or more decimals; for example "25.12" or
        // "25.1234" would fail the test, while "25.123" passes.
        assertTrue(drawn.stream().noneMatch(text -> text.matches("\\d+\\.(\\d\\d?|\\d{4,})")));

        // After an empty first reply, a refreshed bar becomes the chart.
        chart.loadInitialCandles("[]");
        chart.updateLatestCandle("[" + BAR + "]", chart.tableName);
        assertEquals(1, chart.candles.size());
        assertEquals(1.5, ((OHLCEntity) chart.candles.get(0)).getClose(), 0);
    }

    @Test
    public void landscapeChartClosesItsSocketWhenLeft() {
        AppTestSupport.login("100000108", "123456", false);
        ActivityController<horizontal_chart> page = Robolectric.buildActivity(horizontal_chart.class,
                new Intent(RuntimeEnvironment.getApplication(), horizontal_chart.class).putExtra("Landscape_chartID", "LLSUSD")).setup();
        ChartFragment2 chart = (ChartFragment2) page.get().getSupportFragmentManager().getFragments().get(0);
        // Waits for both the first candles and an open socket, so the destroy below is tested
        // against a live connection.
        AppTestSupport.waitUntil(() -> chart.candles != null && chart.socketClient.isConnected(), 5000);
        // Takes the activity through pause, stop and destroy in that order.
        page.pause().stop().destroy();
        assertFalse(chart.socketClient.isConnected());
    }

    /** The texts a view draws (Robolectric's recording canvas). */
    public static List<String> drawnTexts(View view) {
        // Runs pending main-thread work first, so the view draws with its loaded data and layout.
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap is the view's own size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas recorded = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        // The recording canvas keeps every drawText call in order, and only their strings are
        // collected.
        for (int i = 0; i < recorded.getTextHistoryCount(); i++) {
            texts.add(recorded.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** Logs in and opens a product's trade screen as the home list does; returns once its pages exist. */
    public static SellandBuyActivity openTradeScreen(String id, String name) {
        // Always logs in with the same test account before the screen opens.
        AppTestSupport.login("100000108", "123456", false);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SellandBuyActivity.class)
                .putExtra("nameid", id).putExtra("nameen", name);
        SellandBuyActivity trade = Robolectric.buildActivity(SellandBuyActivity.class, open).setup().get();
        // The pager's adapter is set asynchronously, so the method polls for it and then idles the
        // main looper once more, letting the pages attach before it returns.
        AppTestSupport.waitUntil(() -> ((Chart_Viewpager) trade.findViewById(R.id.viewpager)).getAdapter() != null, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return trade;
    }
}

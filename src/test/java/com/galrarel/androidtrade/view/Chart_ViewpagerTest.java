package com.galrarel.androidtrade.view;

import static app.chart.ChartFragment2Test.drawnTexts;
import static com.galrarel.androidtrade.view.CandleStickChartTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galrarel.android.jb.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.ChartFragment2Test;
import support.AppTestSupport;

/** The trade screen's pager: a drag on the order page turns the page, a drag on the chart moves the chart. */
@RunWith(RobolectricTestRunner.class)
public class Chart_ViewpagerTest {

    @Test
    public void dragsTurnPagesExceptOnTheChart() {
        Chart_Viewpager pager = ChartFragment2Test.openTradeScreen("1", "LLGUSD").findViewById(R.id.viewpager);
        drag(pager, 300, 20);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        View chart = pager.findViewById(R.id.candlestickchart);
        AppTestSupport.waitUntil(() -> drawnTexts(chart).contains("LLGUSD"), 5000);
        // The chart's date labels move to older bars; the pager stays on the chart.
        List<String> before = drawnTexts(chart);
        drag(pager, 20, 300);
        assertEquals(1, pager.getCurrentItem());
        assertNotEquals(before, drawnTexts(chart));
    }
}

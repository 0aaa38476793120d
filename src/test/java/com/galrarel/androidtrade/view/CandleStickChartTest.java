package com.galrarel.androidtrade.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galrarel.androidtrade.util.OHLCEntity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The chart view drawn to a bitmap: candles of both colours, the window, dragging, the live price, line mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandleStickChartTest {
    private static final int RISE = 0xFF46ED00, FALL = 0xFFFF0200, LINE = 0xFF4FC3F7, LIVE = 0xFFFFD54F;

    private CandleStickChart chart;

    @Before
    public void setUp() {
        CandleStickChart.isLineChart = false;
        chart = new CandleStickChart(RuntimeEnvironment.getApplication());
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        // Newest first: a falling bar after a rising one.
        chart.setOHLCData(new ArrayList<>(Arrays.asList(
                new OHLCEntity(11, 11.5, 9.5, 10, "06-01 10:01", "T"),
                new OHLCEntity(10, 11.5, 9.5, 11, "06-01 10:00", "T"))));
    }

    @Test
    public void drawsTheChosenWindowAsCandlesOrALineWithTheLivePrice() {
        assertColours(true, true);
        chart.setmShowCandleSticksNum(1);
        assertColours(false, true);
        chart.setmDataStartIndext(1);
        assertColours(true, false);

        // A drag to the left brings the newer bar back, unless moving is off.
        drag(chart, 390, 20);
        assertColours(false, true);
        chart.setDisMove(true);
        drag(chart, 20, 390);
        assertColours(false, true);

        // The live price becomes the newest bar's close: above its open, the bar turns rising.
        chart.setRefreshPrice(12);
        assertColours(true, false);
        assertTrue(count(render(), LIVE) > 0);

        CandleStickChart.isLineChart = true;
        chart.setmShowCandleSticksNum(2);
        Bitmap line = render();
        assertTrue(count(line, LINE) > 0);
        assertEquals(0, count(line, RISE) + count(line, FALL));
    }

    /** A horizontal drag across the middle of the view, as a finger makes it. */
    public static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private void assertColours(boolean rising, boolean falling) {
        Bitmap bitmap = render();
        assertEquals("rising", rising, count(bitmap, RISE) > 0);
        assertEquals("falling", falling, count(bitmap, FALL) > 0);
    }

    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (int) Arrays.stream(pixels).filter(p -> p == color).count();
    }
}

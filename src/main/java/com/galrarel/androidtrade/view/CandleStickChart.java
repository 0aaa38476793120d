/*
 * Price chart view. Draws the bars handed to setOHLCData (index 0 is the newest bar) as candles,
 * rising in green and falling in red, or as a line through the closes when the shared static
 * isLineChart is set. Prices are labelled on the right (setMpriceMantissa decimals) and dates
 * below, with optional horizontal (latitude) and vertical (longitude) grid lines. The newest bar
 * sits at the right edge; setmDataStartIndext and setmShowCandleSticksNum choose the visible
 * window, and a horizontal drag moves it unless setDisMove(true). setRefreshPrice draws the live
 * price line and moves the newest bar's close (and high/low) to it.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galrarel.androidtrade.util.OHLCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each frame, onDraw clamps the window to the data and takes the visible index range. From that
 * range's highs and lows it builds a padded price range, and every painter (grid, candles or line,
 * live price, crosshair) maps prices to y through priceToY and bars to x through barCenterX. open,
 * close, high and low are the single read path for bar values; for index 0 they fold in
 * refreshPrice, so the candle, the range and the crosshair all see the live price. The painters
 * share one Paint and one text Paint, and each one sets the style, colour, width and path effect
 * it needs before drawing. Setters and touch events only change fields and request a redraw; all
 * geometry is recomputed from those fields at draw time.
 */
public class CandleStickChart extends View {

    /** Line mode (closes joined by a line) instead of candles; shared by every chart. */
    public static boolean isLineChart = false;

    private static final int RISE_COLOR = 0xFF46ED00;
    private static final int FALL_COLOR = 0xFFFF0200;
    private static final int LINE_COLOR = 0xFF4FC3F7;
    private static final int LIVE_PRICE_COLOR = 0xFFFFD54F;
    private static final int CROSS_COLOR = 0xFFDDDDDD;
    /**
     * Four latitude bands give five price labels (j = 0..4), but only the three inner lines are
     * drawn because the frame covers the top and bottom edges; four longitude lines split the
     * width into five equal parts.
     */
    private static final int LATITUDE_NUM = 4;
    private static final int LONGITUDE_NUM = 4;
    private static final int DEFAULT_SHOWN_BARS = 50;

    private List<OHLCEntity> mOHLCData = new ArrayList<>();
    /**
     * Index of the newest visible bar, drawn at the right edge; clampStartIndex keeps it within
     * 0..maxStartIndex.
     */
    private int mDataStartIndext = 0;
    private int mShowCandleSticksNum = DEFAULT_SHOWN_BARS;
    private boolean disMove = false;

    /** Live price; NaN until setRefreshPrice is called for the current data. */
    private double refreshPrice = Double.NaN;

    /**
     * Sizes and margins are in pixels; init fills them from dp values scaled by the screen
     * density.
     */
    private int latitudeFontSize;
    private int longtitudeFontSize;
    private int axisMarginBottom;
    private int axisMarginTop;
    private int axisMarginRight;
    private int axisXColor = 0xFFCCCCCC;
    private int axisYColor = 0xFF888888;
    private int latitudeColor = 0xFF494949;
    private int longitudeColor = 0xFF494949;
    private int latitudeFontColor = 0xFF888888;
    private int longtitudeFontColor = 0xFFBBBBBB;
    private int backgroundColor = 0xFF000000;
    private int priceMantissa = 2;
    private boolean displayAxisXTitle = true;
    private boolean displayAxisYTitle = true;
    private boolean displayLatitude = true;
    private boolean displayLongitude = true;
    private boolean showXLine = false;
    private boolean showYLine = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Dash pattern of 8 px drawn, 6 px gap, used only for the live price line.
     */
    private final DashPathEffect dash = new DashPathEffect(new float[]{8f, 6f}, 0f);

    private float lastTouchX;
    /**
     * Finger movement that does not yet add up to a whole bar slot; it carries over between move
     * events so a slow drag still scrolls.
     */
    private float dragRemainder;
    /** X of the finger while it is down (for the crosshair); negative when none. */
    private float touchX = -1f;

    public CandleStickChart(Context context) {
        super(context);
        init();
    }

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // For example, a density of 2 gives 22 px fonts, a 44 px bottom margin and a 100 px right
        // margin for the price labels.
        float density = getResources().getDisplayMetrics().density;
        latitudeFontSize = Math.round(11 * density);
        longtitudeFontSize = Math.round(11 * density);
        axisMarginBottom = Math.round(22 * density);
        axisMarginTop = Math.round(10 * density);
        axisMarginRight = Math.round(50 * density);
    }

    // ---- data -----------------------------------------------------------------------------

    public static void setDisLineChart(boolean lineChart) {
        isLineChart = lineChart;
    }

    /** Bars to draw, newest first. A null list clears the chart. The live price is reset. */
    public void setOHLCData(List<OHLCEntity> data) {
        mOHLCData = data != null ? data : new ArrayList<OHLCEntity>();
        // Resetting here stops a live price from the previous series being applied to the new
        // newest bar.
        refreshPrice = Double.NaN;
        // The new list may be shorter than the old one, so the window start may now be past its
        // end.
        clampStartIndex();
        postInvalidate();
    }

    /** Live price: drawn as a line and applied to the newest bar's close, high and low. */
    public void setRefreshPrice(double price) {
        refreshPrice = price;
        postInvalidate();
    }

    public void setmDataStartIndext(int startIndex) {
        mDataStartIndext = startIndex;
        clampStartIndex();
        postInvalidate();
    }

    public void setmShowCandleSticksNum(int num) {
        // At least one slot, so slotWidth never divides by zero.
        mShowCandleSticksNum = Math.max(1, num);
        clampStartIndex();
        postInvalidate();
    }

    public void setDisMove(boolean disMove) {
        this.disMove = disMove;
    }

    // ---- appearance -----------------------------------------------------------------------

    public void setLatitudeFontSize(int size) {
        latitudeFontSize = size;
        postInvalidate();
    }

    public void setLongtitudeFontSize(int size) {
        longtitudeFontSize = size;
        postInvalidate();
    }

    public void setAxisMarginBottom(int margin) {
        axisMarginBottom = margin;
        postInvalidate();
    }

    public void setAxisMarginTop(int margin) {
        axisMarginTop = margin;
        postInvalidate();
    }

    public void setAxisMarginRight(int margin) {
        axisMarginRight = margin;
        postInvalidate();
    }

    public void setAxisXColor(int color) {
        axisXColor = color;
        postInvalidate();
    }

    public void setAxisYColor(int color) {
        axisYColor = color;
        postInvalidate();
    }

    public void setLatitudeColor(int color) {
        latitudeColor = color;
        postInvalidate();
    }

    public void setLongitudeColor(int color) {
        longitudeColor = color;
        postInvalidate();
    }

    public void setLatitudeFontColor(int color) {
        latitudeFontColor = color;
        postInvalidate();
    }

    public void setLongtitudeFontColor(int color) {
        longtitudeFontColor = color;
        postInvalidate();
    }

    public void setBackgroudColor(int color) {
        backgroundColor = color;
        postInvalidate();
    }

    public void setMpriceMantissa(int mantissa) {
        priceMantissa = Math.max(0, mantissa);
        postInvalidate();
    }

    public void setDisplayAxisXTitle(boolean display) {
        displayAxisXTitle = display;
        postInvalidate();
    }

    public void setDisplayAxisYTitle(boolean display) {
        displayAxisYTitle = display;
        postInvalidate();
    }

    public void setDisplayLatitude(boolean display) {
        displayLatitude = display;
        postInvalidate();
    }

    public void setDisplayLongitude(boolean display) {
        displayLongitude = display;
        postInvalidate();
    }

    public void setShowXLine(boolean show) {
        showXLine = show;
        postInvalidate();
    }

    public void setShowYLine(boolean show) {
        showYLine = show;
        postInvalidate();
    }

    // ---- window ---------------------------------------------------------------------------

    private int maxStartIndex() {
        // With 120 bars and 50 shown this is 70, which puts the oldest bar at the left edge; with
        // fewer bars than slots it is 0.
        return Math.max(0, mOHLCData.size() - mShowCandleSticksNum);
    }

    private void clampStartIndex() {
        // The upper bound is applied first; maxStartIndex is never negative, so the lower bound
        // that follows always leaves a valid start.
        if (mDataStartIndext > maxStartIndex()) {
            mDataStartIndext = maxStartIndex();
        }
        if (mDataStartIndext < 0) {
            mDataStartIndext = 0;
        }
    }

    private float chartLeft() {
        return 1f;
    }

    private float chartRight() {
        // At least one pixel wide, so slot widths and positions stay positive before layout, when
        // getWidth() is 0.
        return Math.max(chartLeft() + 1f, getWidth() - axisMarginRight);
    }

    private float chartTop() {
        return axisMarginTop;
    }

    private float chartBottom() {
        return Math.max(chartTop() + 1f, getHeight() - axisMarginBottom);
    }

    private float slotWidth() {
        // For example, a 500 px view with a 100 px right margin gives (400 - 1) / 50, about 7.98
        // px per bar.
        return (chartRight() - chartLeft()) / mShowCandleSticksNum;
    }

    /** X centre of the bar at data index i (the start index sits at the right edge). */
    private float barCenterX(int i) {
        // Bars are laid out right to left: with start index 10, bar 10 is centred half a slot left
        // of the right edge and bar 11 one slot further left.
        return chartRight() - (i - mDataStartIndext + 0.5f) * slotWidth();
    }

    private double open(int i) {
        return mOHLCData.get(i).getOpen();
    }

    private double close(int i) {
        // While a live price is set, it replaces the stored close of the newest bar only.
        if (i == 0 && !Double.isNaN(refreshPrice)) {
            return refreshPrice;
        }
        return mOHLCData.get(i).getClose();
    }

    private double high(int i) {
        double high = mOHLCData.get(i).getHigh();
        if (i == 0 && !Double.isNaN(refreshPrice)) {
            high = Math.max(high, refreshPrice);
        }
        return high;
    }

    private double low(int i) {
        double low = mOHLCData.get(i).getLow();
        if (i == 0 && !Double.isNaN(refreshPrice)) {
            low = Math.min(low, refreshPrice);
        }
        return low;
    }

    private String formatPrice(double price) {
        // Locale.US keeps the decimal point as '.'; with 2 decimals, 1.5 is shown as "1.50".
        return String.format(Locale.US, "%." + priceMantissa + "f", price);
    }

    // ---- drawing --------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Clamped again at draw time because the data or the window size may have changed since
        // the last setter call.
        clampStartIndex();

        int size = mOHLCData.size();
        int first = mDataStartIndext;
        // For example, 30 bars with start 0 and 50 shown gives last = 29; an empty list gives last
        // = -1, so hasData is false.
        int last = Math.min(size, mDataStartIndext + mShowCandleSticksNum) - 1;

        // Price range of the visible bars, padded so the extremes do not touch the frame.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (int i = first; i <= last; i++) {
            max = Math.max(max, high(i));
            min = Math.min(min, low(i));
        }
        boolean hasData = last >= first;
        if (hasData) {
            // The range is padded by 5% on each side.
            double pad = (max - min) * 0.05;
            if (pad <= 0) {
                // A flat range would make the padding zero and priceToY divide by zero. The
                // fallback is the larger of one unit in the last shown decimal and 0.1% of the
                // price: with 2 decimals and a price of 100 that is 0.1, giving a range of
                // 99.9..100.1.
                pad = Math.max(Math.pow(10, -priceMantissa), Math.abs(max) * 0.001);
            }
            max += pad;
            min -= pad;
        }

        drawGrid(canvas, hasData, max, min, first, last);
        if (hasData) {
            if (isLineChart) {
                drawLine(canvas, max, min, first, last);
            } else {
                drawCandles(canvas, max, min, first, last);
            }
            // The live price line and the crosshair are drawn after the bars so they lie on top of
            // them.
            drawLivePrice(canvas, max, min);
            drawCrossLines(canvas, max, min, first, last);
        }
        drawTitle(canvas);
    }

    private float priceToY(double price, double max, double min) {
        float top = chartTop();
        float bottom = chartBottom();
        // Linear map in which max lands on the top edge and min on the bottom edge; with top 10,
        // bottom 300 and a range of 90..110, a price of 100 maps to y = 10 + 0.5 * 290 = 155.
        return (float) (top + (max - price) / (max - min) * (bottom - top));
    }

    private void drawGrid(Canvas canvas, boolean hasData, double max, double min, int first, int last) {
        float left = chartLeft();
        float right = chartRight();
        float top = chartTop();
        float bottom = chartBottom();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setPathEffect(null);

        // Horizontal grid lines, each with its price on the right.
        textPaint.setTextSize(latitudeFontSize);
        textPaint.setColor(latitudeFontColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (int j = 0; j <= LATITUDE_NUM; j++) {
            float y = top + (bottom - top) * j / LATITUDE_NUM;
            // j = 0 and j = LATITUDE_NUM are the top and bottom edges, which the frame draws.
            if (displayLatitude && j > 0 && j < LATITUDE_NUM) {
                paint.setColor(latitudeColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            if (displayAxisYTitle && hasData) {
                double price = max - (max - min) * j / LATITUDE_NUM;
                // The baseline is moved down a third of the font size to centre the text on the
                // line, then kept inside the view for the top and bottom labels.
                float textY = y + latitudeFontSize / 3f;
                textY = Math.max(textY, latitudeFontSize);
                textY = Math.min(textY, getHeight() - 2f);
                canvas.drawText(formatPrice(price), right + 4f, textY, textPaint);
            }
        }

        // Vertical grid lines at evenly spaced bars, each with its date below; a date that would
        // overlap the one drawn to its right is left out.
        textPaint.setTextSize(longtitudeFontSize);
        textPaint.setColor(longtitudeFontColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float freeRight = Float.MAX_VALUE;
        for (int j = 1; j <= LONGITUDE_NUM; j++) {
            // With j = 1..4 and five parts, the lines sit 1/5 to 4/5 of the width in from the
            // right edge.
            float x = right - (right - left) * j / (LONGITUDE_NUM + 1);
            if (displayLongitude) {
                paint.setColor(longitudeColor);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (displayAxisXTitle && hasData) {
                // Counts whole slots from the right edge: an x 2.3 slots left of the edge selects
                // the bar at start + 2.
                int index = mDataStartIndext + (int) ((right - x) / slotWidth());
                if (index >= first && index <= last) {
                    String date = mOHLCData.get(index).getDate();
                    if (date != null) {
                        float half = textPaint.measureText(date) / 2f;
                        // The label centre is shifted so the whole text stays inside the view
                        // horizontally.
                        float textX = Math.max(half, Math.min(x, getWidth() - half));
                        // Labels are placed right to left, so each label must end before the
                        // previous label's left edge minus half a font size of gap.
                        if (textX + half < freeRight) {
                            canvas.drawText(date, textX, bottom + longtitudeFontSize + 4f, textPaint);
                            freeRight = textX - half - longtitudeFontSize / 2f;
                        }
                    }
                }
            }
        }

        // Frame: bottom axis and the axis between the chart and the price labels.
        paint.setColor(axisXColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(axisYColor);
        canvas.drawLine(right, top, right, bottom, paint);
        canvas.drawLine(left, top, right, top, paint);
    }

    private void drawCandles(Canvas canvas, double max, double min, int first, int last) {
        float slot = slotWidth();
        // The body is 70% of the slot width and at least 1 px wide.
        float bodyHalf = Math.max(0.5f, slot * 0.35f);
        paint.setPathEffect(null);
        paint.setStrokeWidth(Math.max(1f, slot * 0.1f));
        for (int i = first; i <= last; i++) {
            double open = open(i);
            double close = close(i);
            float x = barCenterX(i);
            float yHigh = priceToY(high(i), max, min);
            float yLow = priceToY(low(i), max, min);
            float yOpen = priceToY(open, max, min);
            float yClose = priceToY(close, max, min);
            // A bar whose close equals its open is drawn in the rising colour.
            paint.setColor(close >= open ? RISE_COLOR : FALL_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, yHigh, x, yLow, paint);
            paint.setStyle(Paint.Style.FILL);
            float bodyTop = Math.min(yOpen, yClose);
            float bodyBottom = Math.max(yOpen, yClose);
            // A body of at least 1 px keeps bars with equal open and close visible.
            if (bodyBottom - bodyTop < 1f) {
                bodyBottom = bodyTop + 1f;
            }
            canvas.drawRect(x - bodyHalf, bodyTop, x + bodyHalf, bodyBottom, paint);
        }
    }

    private void drawLine(Canvas canvas, double max, double min, int first, int last) {
        path.reset();
        for (int i = first; i <= last; i++) {
            float x = barCenterX(i);
            float y = priceToY(close(i), max, min);
            if (i == first) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        // The line is at least 2 px wide; the width is set back to 1 afterwards because the Paint
        // is shared with the other painters.
        paint.setStrokeWidth(Math.max(2f, getResources().getDisplayMetrics().density * 1.5f));
        paint.setColor(LINE_COLOR);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1f);
    }

    private void drawLivePrice(Canvas canvas, double max, double min) {
        // The line appears only when the live price falls within the padded range of the visible
        // bars. That is always true when bar 0 is visible, since its high and low include the live
        // price.
        if (Double.isNaN(refreshPrice) || refreshPrice > max || refreshPrice < min) {
            return;
        }
        float y = priceToY(refreshPrice, max, min);
        float right = chartRight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(LIVE_PRICE_COLOR);
        paint.setPathEffect(dash);
        canvas.drawLine(chartLeft(), y, right, y, paint);
        paint.setPathEffect(null);

        // Price tag in the label column.
        textPaint.setTextSize(latitudeFontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        String text = formatPrice(refreshPrice);
        float textWidth = textPaint.measureText(text);
        // The tag box is 1.3 font sizes tall and centred on the line; it is filled with the live
        // price colour left on the shared Paint, and the text is drawn in black on top.
        float half = latitudeFontSize * 0.65f;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(right, y - half, Math.min(getWidth(), right + textWidth + 8f), y + half, paint);
        textPaint.setColor(0xFF000000);
        canvas.drawText(text, right + 4f, y + latitudeFontSize / 3f, textPaint);
    }

    private void drawCrossLines(Canvas canvas, double max, double min, int first, int last) {
        if ((!showXLine && !showYLine) || touchX < 0) {
            return;
        }
        // Uses the same slot mapping as the date labels; the int cast truncates toward zero. A
        // touch outside the visible bars gives an index out of range, and nothing is drawn.
        int index = mDataStartIndext + (int) ((chartRight() - touchX) / slotWidth());
        if (index < first || index > last) {
            return;
        }
        float x = barCenterX(index);
        float y = priceToY(close(index), max, min);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(CROSS_COLOR);
        if (showXLine) {
            canvas.drawLine(x, chartTop(), x, chartBottom(), paint);
        }
        if (showYLine) {
            canvas.drawLine(chartLeft(), y, chartRight(), y, paint);
        }
    }

    private void drawTitle(Canvas canvas) {
        // The title is drawn only when the top margin is at least 80% of the label font size.
        if (mOHLCData.isEmpty() || axisMarginTop < latitudeFontSize * 0.8f) {
            return;
        }
        String title = mOHLCData.get(0).getTitle();
        if (title == null || title.isEmpty()) {
            return;
        }
        textPaint.setTextSize(Math.min(latitudeFontSize, axisMarginTop));
        textPaint.setColor(longtitudeFontColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, chartLeft() + 4f, axisMarginTop - 4f, textPaint);
    }

    // ---- touch ----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                dragRemainder = 0f;
                touchX = event.getX();
                // The parent is asked not to intercept only when dragging is enabled.
                if (!disMove) {
                    // Keep the pager or scroll view above from taking over the drag.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                if (!disMove && !mOHLCData.isEmpty()) {
                    // Dragging to the right brings older bars (higher indexes) into view.
                    dragRemainder += event.getX() - lastTouchX;
                    // For example, with 8 px slots an accumulated 20 px moves 2 bars and keeps 4
                    // px. A drag of -20 px gives -2 bars and keeps -4 px, because the cast
                    // truncates toward zero.
                    int bars = (int) (dragRemainder / slotWidth());
                    if (bars != 0) {
                        dragRemainder -= bars * slotWidth();
                        // A larger start index moves older bars into view; clampStartIndex then
                        // stops the window at either end of the data.
                        mDataStartIndext += bars;
                        clampStartIndex();
                    }
                }
                lastTouchX = event.getX();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchX = -1f;
                // Interception is handed back to the parent at the end of every gesture, whether
                // or not dragging was enabled.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                // Every event is consumed, so the view receives the rest of a gesture it started.
                return true;
        }
    }
}

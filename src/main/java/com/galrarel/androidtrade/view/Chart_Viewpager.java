/*
 * ViewPager of the trade screen (order page and chart page). A drag that starts on a
 * CandleStickChart belongs to the chart, which scrolls its bars with it, so the pager does not
 * intercept that gesture; every other drag pages as usual.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class Chart_Viewpager extends ViewPager {

    /** True from a down event on a chart until the gesture ends. */
    private boolean chartGesture = false;

    public Chart_Viewpager(Context context) {
        super(context);
    }

    public Chart_Viewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            chartGesture = findChartAt(this, ev.getX(), ev.getY());
        }
        if (chartGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                chartGesture = false;
            }
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A chart under the finger counts as a horizontally scrollable child.
        if (checkV && v instanceof CandleStickChart) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /** Whether a visible CandleStickChart lies under (x, y), given in the group's coordinates. */
    private static boolean findChartAt(ViewGroup group, float x, float y) {
        float localX = x + group.getScrollX();
        float localY = y + group.getScrollY();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            float childX = localX - child.getX();
            float childY = localY - child.getY();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            if (child instanceof CandleStickChart) {
                return true;
            }
            if (child instanceof ViewGroup && findChartAt((ViewGroup) child, childX, childY)) {
                return true;
            }
        }
        return false;
    }
}

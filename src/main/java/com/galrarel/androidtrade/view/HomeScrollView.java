/*
 * ScrollView of the home page. A ListView inside a ScrollView would be measured one row high, so
 * every ListView it contains is given the full height of all its rows and the scroll view does
 * the scrolling. The heights are recomputed on each measure pass, so a list that changes its data
 * (notifyDataSetChanged requests a layout) grows or shrinks with it.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

public class HomeScrollView extends ScrollView {

    public HomeScrollView(Context context) {
        super(context);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The lists now know their width: size them to their full content and measure again
        // when any height changed.
        if (expandLists(this)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // ScrollView measures its child with an unbounded height; a list given its full height
        // here keeps that height.
        if (child instanceof ListView && child.getLayoutParams() instanceof MarginLayoutParams
                && child.getLayoutParams().height >= 0) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int widthSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight()
                    + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            return;
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    /** Sets every ListView below group to its content height; true when one changed. */
    private static boolean expandLists(ViewGroup group) {
        boolean changed = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                changed |= expandList((ListView) child);
            } else if (child instanceof ViewGroup) {
                changed |= expandLists((ViewGroup) child);
            }
        }
        return changed;
    }

    private static boolean expandList(ListView list) {
        ViewGroup.LayoutParams params = list.getLayoutParams();
        if (params == null || list.getMeasuredWidth() <= 0) {
            return false;
        }
        int height = list.getPaddingTop() + list.getPaddingBottom();
        ListAdapter adapter = list.getAdapter();
        if (adapter != null) {
            int contentWidth = list.getMeasuredWidth() - list.getPaddingLeft() - list.getPaddingRight();
            int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View row = adapter.getView(i, null, list);
                if (row.getLayoutParams() == null) {
                    row.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.measure(widthSpec, heightSpec);
                height += row.getMeasuredHeight();
            }
            if (count > 1) {
                height += list.getDividerHeight() * (count - 1);
            }
        }
        if (params.height == height) {
            return false;
        }
        params.height = height;
        list.setLayoutParams(params);
        return true;
    }
}

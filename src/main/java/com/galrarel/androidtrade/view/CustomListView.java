/*
 * ListView of the sales user's customer list. Position 0 is a header row with the column titles,
 * the last row a "load more" footer; neither is a selectable item, so item positions are offset
 * by one. When the user scrolls to the footer, or taps it, while more can be loaded, the
 * OnLoadListener is called once; onLoadComplete() ends that load and setCanLoadMore(false) turns
 * the footer into a "no more data" row.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrarel.android.jb.R;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    private OnLoadListener loadListener;
    private boolean canLoadMore = true;
    private boolean loading = false;

    public CustomListView(Context context) {
        super(context);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.view_list_header, this, false);
        addHeaderView(headerView, null, false);
        footerView = inflater.inflate(R.layout.view_list_footer, this, false);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.view_footer_progress);
        footerText = (TextView) footerView.findViewById(R.id.view_footer_text);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });
        addFooterView(footerView, null, false);
        super.setOnScrollListener(this);
        updateFooter();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
        updateFooter();
    }

    /** Ends the running load; the footer offers loading again if more can be loaded. */
    public void onLoadComplete() {
        loading = false;
        updateFooter();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && getLastVisiblePosition() >= getCount() - 1) {
            startLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** Number of data rows, without header and footer. */
    private int dataCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void startLoad() {
        // Nothing is loaded before the first page has arrived, so that page is not asked twice.
        if (loading || !canLoadMore || loadListener == null || dataCount() <= 0) {
            return;
        }
        loading = true;
        updateFooter();
        loadListener.onLoad();
    }

    private void updateFooter() {
        if (loading) {
            footerProgress.setVisibility(View.VISIBLE);
            footerText.setText(R.string.lists_loading);
        } else if (canLoadMore) {
            footerProgress.setVisibility(View.GONE);
            footerText.setText(R.string.lists_load_more);
        } else {
            footerProgress.setVisibility(View.GONE);
            footerText.setText(R.string.lists_no_more_data);
        }
    }
}

/*
 * Vertical LinearLayout with a pull-down refresh header above its content. Pulling down while the
 * content under the finger is scrolled to its top reveals the header; releasing once it is fully
 * shown starts a refresh, which shows a progress header and calls the OnHeaderRefreshListener.
 * headerRefreshing() starts a refresh from code, onHeaderRefreshComplete() hides the header again
 * and may be called at any time.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrarel.android.jb.R;

public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private View headerView;
    private TextView headerArrow;
    private ProgressBar headerProgress;
    private TextView headerLabel;
    /**
     * Comes from the layout's fixed height, else its measured height, else 56 dp; it is both the
     * hide offset and the unit for the drag limits.
     */
    private int headerHeight;
    private int state = STATE_PULL;

    private OnHeaderRefreshListener headerRefreshListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastY;
    /**
     * True from the move that claims a drag as a pull until up, cancel or
     * onHeaderRefreshComplete(); while true, moves go to the header instead of the content.
     */
    private boolean pulling = false;

    public PullToRefreshView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        headerView = LayoutInflater.from(context).inflate(R.layout.view_pull_header, this, false);
        headerArrow = (TextView) headerView.findViewById(R.id.view_pull_arrow);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.view_pull_progress);
        headerLabel = (TextView) headerView.findViewById(R.id.view_pull_label);
        // The header layout's own height, else its measured content height.
        headerHeight = headerView.getLayoutParams() != null ? headerView.getLayoutParams().height : 0;
        if (headerHeight <= 0) {
            headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerHeight = headerView.getMeasuredHeight();
        }
        if (headerHeight <= 0) {
            // Last fallback, e.g. density 2.0 gives 112 px.
            headerHeight = Math.round(56 * getResources().getDisplayMetrics().density);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // A top margin of minus the header's height puts the header fully above the layout's top
        // edge, so it starts hidden; margin 0 shows it in full, and the touch code moves it only
        // through this margin.
        params.topMargin = -headerHeight;
        // Added first, so the content from XML follows it.
        addView(headerView, 0, params);
        showState(STATE_PULL);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerRefreshListener = listener;
    }

    /** Shows the refreshing header and calls the listener, as a completed pull would. */
    public void headerRefreshing() {
        showState(STATE_REFRESHING);
        setHeaderTopMargin(0);
        if (headerRefreshListener != null) {
            headerRefreshListener.onHeaderRefresh(this);
        }
    }

    /** Hides the header; harmless when no refresh is running. */
    public void onHeaderRefreshComplete() {
        // Header layout and text may only change on the main thread, so other threads re-post this
        // call there, where the check then passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    onHeaderRefreshComplete();
                }
            });
            return;
        }
        pulling = false;
        setHeaderTopMargin(-headerHeight);
        showState(STATE_PULL);
    }

    // ---- touch ----------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children get every event until a move qualifies as a pull; returning true then takes the
        // rest of the gesture into onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsPull(ev)) {
                    pulling = true;
                    // lastY restarts here, not at the down point, so the header does not jump by
                    // the slop already travelled.
                    lastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                pulling = false;
                // Taking the down matters when no child consumed it, e.g. a touch on empty space,
                // or no moves would arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    if (!startsPull(ev)) {
                        return true;
                    }
                    pulling = true;
                    lastY = ev.getY();
                }
                float delta = ev.getY() - lastY;
                lastY = ev.getY();
                // Half the finger movement, so the header follows with some resistance.
                int margin = getHeaderTopMargin() + Math.round(delta / 2f);
                // Kept between fully hidden (-headerHeight) and twice the header height of
                // overshoot; with height 100 and margin -100, a 60 px drag gives -70, another 140
                // px gives 0.
                margin = Math.max(-headerHeight, Math.min(margin, headerHeight * 2));
                setHeaderTopMargin(margin);
                // Margin 0 or more means the whole header is visible, which is the release
                // threshold.
                showState(margin >= 0 ? STATE_RELEASE : STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // Any overshoot snaps back because headerRefreshing() sets the margin to 0.
                    if (getHeaderTopMargin() >= 0) {
                        headerRefreshing();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                        showState(STATE_PULL);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** A downward, mostly vertical drag on content that is already at its top. */
    private boolean startsPull(MotionEvent ev) {
        // No new pull while refreshing; only onHeaderRefreshComplete() leaves that state.
        if (state == STATE_REFRESHING) {
            return false;
        }
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        // The drag must go down past the slop and more vertically than horizontally; with slop 16,
        // dy 20 and dx 25 it is rejected as sideways, and any upward dy fails.
        if (dy <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        // Checks the view under the original down point, not under the finger now.
        return !canScrollUpAt(this, downX, downY);
    }

    /** Whether a view under (x, y) of group could still scroll towards its top. */
    private boolean canScrollUpAt(ViewGroup group, float x, float y) {
        // Adding the scroll offset turns the point into the group's content coordinates, which
        // child.getX() and getY() use.
        float localX = x + group.getScrollX();
        float localY = y + group.getScrollY();
        // Walks from the last child, which draws on top, so an overlapping view that is topmost is
        // tested first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // The header never scrolls and lies above the content, so it cannot decide the answer.
            if (child == headerView || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            float childX = localX - child.getX();
            float childY = localY - child.getY();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            // canScrollVertically(-1) is true when the view is not yet at its top, so a pull there
            // would fight its own scrolling.
            if (child.canScrollVertically(-1)) {
                return true;
            }
            // Recurses with the point made relative to the child, so a list nested inside plain
            // containers is still found.
            if (child instanceof ViewGroup && canScrollUpAt((ViewGroup) child, childX, childY)) {
                return true;
            }
        }
        return false;
    }

    // ---- header ---------------------------------------------------------------------------

    private int getHeaderTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int margin) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        // Skipping unchanged margins avoids a layout request on every move that is clamped or
        // rounds to the same value.
        if (params.topMargin != margin) {
            params.topMargin = margin;
            headerView.setLayoutParams(params);
        }
    }

    private void showState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_RELEASE:
                headerArrow.setVisibility(View.VISIBLE);
                // Turned half round while the header is fully shown, then back to 0 in the pull
                // state.
                headerArrow.setRotation(180f);
                headerProgress.setVisibility(View.GONE);
                headerLabel.setText(R.string.lists_release_to_refresh);
                break;
            case STATE_REFRESHING:
                headerArrow.setVisibility(View.GONE);
                headerProgress.setVisibility(View.VISIBLE);
                headerLabel.setText(R.string.lists_refreshing);
                break;
            // Covers STATE_PULL and any other value.
            default:
                headerArrow.setVisibility(View.VISIBLE);
                headerArrow.setRotation(0f);
                headerProgress.setVisibility(View.GONE);
                headerLabel.setText(R.string.lists_pull_to_refresh);
                break;
        }
    }
}

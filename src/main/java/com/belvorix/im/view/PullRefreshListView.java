package com.belvorix.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh (a header that grows while the list is pulled down from its
 * top; released past REFRESH_DP it refreshes) and a get-more footer (tapped, or started by the
 * screen when its last row shows). onRefreshComplete ends either one.
 */
public class PullRefreshListView extends ListView {
    private static final int REFRESH_DP = 50;
    private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnGetMoreListener {
        void onGetMore();
    }

    private final TextView header;
    private final TextView footer;
    private final int refreshHeight;
    private OnRefreshListener refreshListener;
    private OnGetMoreListener getMoreListener;
    private boolean refreshable = true;
    private boolean getMoreEnabled = true;
    private boolean gettingMore;
    private boolean footerAdded;
    private int state = DONE;
    private float startY;
    private boolean pulling;

    public PullRefreshListView(Context context) {
        this(context, null);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (REFRESH_DP * getResources().getDisplayMetrics().density);
        header = newRow(context, "下拉刷新");
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(wrap(context, header), null, false);
        footer = newRow(context, "加载更多");
        footer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, refreshHeight));
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGetMore();
            }
        });
    }

    private static TextView newRow(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }

    /** Header and footer sit in a container, so that hiding them takes their row's height too. */
    private static View wrap(Context context, View v) {
        LinearLayout ll = new LinearLayout(context);
        ll.addView(v);
        return ll;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    /** Setting the listener adds the get-more footer. */
    public void setGetMoreListener(OnGetMoreListener listener) {
        getMoreListener = listener;
        if (!footerAdded) {
            addFooterView(wrap(getContext(), footer), null, false);
            footerAdded = true;
        }
    }

    /** Hidden, the footer also stops get-more; shown, it starts it again. */
    public void setGetMoreVisible(boolean visible) {
        footer.setVisibility(visible ? VISIBLE : GONE);
        setGetMoreEnabled(visible);
    }

    public void setGetMoreEnabled(boolean enabled) {
        getMoreEnabled = enabled;
        if (enabled) {
            footer.setVisibility(VISIBLE);
        }
        footer.setText(enabled ? "加载更多" : "没有更多了");
    }

    /** Asks the listener for more, unless get-more is off or a load is already running. */
    public void startGetMore() {
        if (getMoreListener == null || !getMoreEnabled || gettingMore || state == REFRESHING) {
            return;
        }
        gettingMore = true;
        footer.setText("正在加载...");
        getMoreListener.onGetMore();
    }

    /** Ends a refresh or a get-more: the header hides and the footer can load again. */
    public void onRefreshComplete() {
        state = DONE;
        setHeaderHeight(0, "下拉刷新");
        if (gettingMore) {
            gettingMore = false;
            footer.setText(getMoreEnabled ? "加载更多" : "没有更多了");
        }
    }

    private void setHeaderHeight(int height, String text) {
        header.getLayoutParams().height = height;
        header.setText(text);
        header.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = refreshable && state == DONE && getFirstVisiblePosition() == 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    // The header follows half the finger's way down.
                    int h = Math.max(0, (int) ((ev.getY() - startY) / 2));
                    state = h >= refreshHeight ? RELEASE : PULL;
                    setHeaderHeight(h, state == RELEASE ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        state = REFRESHING;
                        setHeaderHeight(refreshHeight, "正在刷新...");
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        } else {
                            onRefreshComplete();
                        }
                    } else {
                        onRefreshComplete();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

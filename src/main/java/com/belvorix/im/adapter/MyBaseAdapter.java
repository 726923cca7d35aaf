package com.belvorix.im.adapter;

import android.widget.BaseAdapter;

import com.belvorix.DemoCache;
import com.squareup.picasso.Picasso;

/**
 * Base of the list adapters. A subclass calls onPullToBottomListener when it binds its last row;
 * while the list scrolls, image loads tagged "Profile ListView" wait.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
    static final String PICASSO_TAG = "Profile ListView";

    protected OnPullToBottomListener onPullToBottomListener;

    public interface OnPullToBottomListener {
        void onPullToBottom();
    }

    public void setOnPullToBottomListener(OnPullToBottomListener listener) {
        onPullToBottomListener = listener;
    }

    public void setScorlling(boolean scrolling) {
        Picasso picasso = Picasso.with(DemoCache.getContext());
        if (scrolling) {
            picasso.pauseTag(PICASSO_TAG);
        } else {
            picasso.resumeTag(PICASSO_TAG);
        }
    }
}

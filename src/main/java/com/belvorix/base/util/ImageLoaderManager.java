package com.belvorix.base.util;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;

/**
 * Image loading for a list adapter: the context to load with, the handler of the list's thread
 * and the adapter to refresh. Loading itself goes through Picasso in the adapters.
 */
public class ImageLoaderManager {
    private final Context context;
    private final Handler handler;
    private final BaseAdapter adapter;

    public ImageLoaderManager(Context context, Handler handler, BaseAdapter adapter) {
        this.context = context;
        this.handler = handler;
        this.adapter = adapter;
    }
}

package com.belvorix.base.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.belvorix.im.activity.MyApplication;

/**
 * Base of every screen. While a screen lives it stays in MyApplication.allActivity, the list that
 * exitApp and clearOtherActivity act on.
 */
public class TActivity extends Activity {
    protected Context mContext;
    /** The title bar's back (ib_left) and right (ib_right) buttons, bound by each screen. */
    protected ImageButton btnBack;
    protected ImageButton ib_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        MyApplication.allActivity.add(this);
    }

    @Override
    protected void onDestroy() {
        MyApplication.allActivity.remove(this);
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }
}

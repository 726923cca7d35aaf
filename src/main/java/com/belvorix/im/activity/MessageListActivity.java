/*
 * Loads system messages page by page into a list view: pull-to-refresh reloads page 1, and
 * get-more loads the page held in mpage. getMessageList fetches a page and either replaces or
 * extends the shared messages list that MessageAdapter renders. It then switches between the list
 * and the empty view, and advances mpage only on success. Both requests send the stored access
 * token, and a 3001 code from either one opens WelcomeActivity.
 */
package com.belvorix.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.CTLog;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.adapter.MessageAdapter;
import com.belvorix.im.adapter.MyBaseAdapter;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Message_entity;
import com.belvorix.im.view.PullRefreshListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

/**
 * Screen listing system messages in pages of 20. Every list response but a 3001 is followed by a
 * call that marks system messages as read.
 */
public class MessageListActivity extends TActivity {
    /**
     * Used only to turn the msgList JSON text into Message_entity objects; fastjson parses the
     * outer response.
     */
    private Gson gson = new Gson();
    PullRefreshListView listview;
    MessageAdapter adapter;
    /**
     * Next page number for get-more. It starts at 1, pull-to-refresh resets it to 1, and it grows
     * by one after each code 0 list response, so a page that failed is asked for again on the next
     * get-more.
     */
    int mpage = 1;
    LinearLayout ll_null;
    private Button messageList;
    private static final String TAG="MessageListActivity";
    /**
     * The same list instance is handed to MessageAdapter, so it is changed in place and the
     * adapter is told afterwards through notifyDataSetChanged.
     */
    private ArrayList<Message_entity> messages = new ArrayList<Message_entity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagelist);
        initlayout();
        getMessageList(1);
        // On API 19 and up the root view is padded by the status bar height so content starts
        // below the bar; a height of 0 or less leaves the padding alone.
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(this.getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
    }

    private void initlayout() {
        ll_null = (LinearLayout) findViewById(R.id.ll_null);
        listview = (PullRefreshListView) findViewById(R.id.listview);
        messageList = (Button) findViewById(R.id.messageList);
        initListView();
        // btnBack is inherited from TActivity; when the layout has no ib_left view, no listener is
        // set.
        btnBack = (ImageButton) findViewById(R.id.ib_left);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    private void initListView() {
        adapter = new MessageAdapter(mContext, messages);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting mpage first means the success path turns it into 2, ready for the next
                // get-more.
                mpage = 1;
                getMessageList(1);
            }
        });
        listview.setGetMoreListener(new PullRefreshListView.OnGetMoreListener() {
            @Override
            public void onGetMore() {
                // Example: after the first page succeeds mpage is 2, so this sends start 20 and
                // size 20.
                getMessageList(mpage);
            }
        });
        // Ties the adapter's bottom-reached signal to the list's get-more action.
        adapter.setOnPullToBottomListener(new MyBaseAdapter.OnPullToBottomListener() {
            @Override
            public void onPullToBottom() {
                listview.startGetMore();
            }
        });
        listview.setDividerHeight(0);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling and flinging both mark the adapter as scrolling; only the idle
                // state clears the flag.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        adapter.setScorlling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        adapter.setScorlling(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        adapter.setScorlling(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Marks system messages as read. Code 0 does nothing, 3001 shows the info and opens
     * WelcomeActivity, and any other code only shows the info text.
     */
    void setRead() {
        try {
            String url = getString(R.string.baseUrl) + "message/setSystemMessageRead";
            OkHttpUtils
                    .get()
                    .url(url)
                    .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    // The error toast is chosen in order: network type 0 gives the offline
                    // message, then a build whose is_test string is "0" gives a generic server
                    // message, and otherwise the raw exception message is shown.
                    if (NetStateUtils.getAPNType(mContext) == 0) {
                        ToastManager.showToast(mContext, "网络连接不可用");
                    } else if (getString(R.string.is_test).equals("0")) {
                        ToastManager.showToast(mContext, "服务器连接异常");
                    } else {
                        ToastManager.showToast(mContext, "" + e.getMessage());
                    }
                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = JSONObject.parseObject(response);
                        LogUtil.i(TAG, response);
                        // getInteger returns an Integer, so a response without code throws on
                        // unboxing and lands in the catch below.
                        int c = obj.getInteger("code");
                        String info = obj.getString("info");
                        if (c == 0) {
                        } else if (c == 3001) {
                            ToastManager.showToast(mContext, info);
                            startActivity(new Intent(mContext, WelcomeActivity.class));
                        } else {
                            ToastManager.showToast(mContext, info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            // Catches anything thrown while the request is built or queued.
            e.printStackTrace();
        }
    }

    /**
     * page is 1-based and becomes an offset, start = (page - 1) * 20, so page 1 sends 0 and page 3
     * sends 40.
     */
    private void getMessageList(final int page) {
        String url = getString(R.string.baseUrl) + "message/getSystemMessageList";
        OkHttpUtils
                .get()
                .url(url)
                .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                .addParams("start", (page - 1) * 20 + "")
                .addParams("size", "20")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                if (NetStateUtils.getAPNType(mContext) == 0) {
                    ToastManager.showToast(mContext, "网络连接不可用");
                } else if (getString(R.string.is_test).equals("0")) {
                    ToastManager.showToast(mContext, "服务器连接异常");
                } else {
                    ToastManager.showToast(mContext, "" + e.getMessage());
                }
            }

            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int code = obj.getInteger("code");
                    if (code == 0) {
                        // Throws into the catch if data or msgList is absent, which ends the
                        // refresh and writes a crash log entry.
                        JSONArray js = obj.getJSONObject("data").getJSONArray("msgList");
                        js.toJSONString();
                        // The fastjson array is turned back into text so Gson can build typed
                        // Message_entity objects through the TypeToken.
                        ArrayList<Message_entity> arrayList = gson.fromJson(js.toJSONString(),
                                new TypeToken<ArrayList<Message_entity>>() {
                                }.getType());
                        // Page 1 replaces the list, so a refresh discards old rows; later pages
                        // append.
                        if (page == 1) {
                            messages.clear();
                        }
                        if (arrayList != null) {
                            // A page of ten or fewer items hides the get-more footer, and more
                            // than ten enables it. Example: a page of 20 enables get-more, and a
                            // page of 7 hides it.
                            if (arrayList.size() <= 10) {
                                listview.setGetMoreVisible(false);
                            } else {
                                listview.setGetMoreEnabled(true);
                            }
                            messages.addAll(arrayList);
                        }
                        // The choice uses the total count, not the page count, so an empty later
                        // page keeps existing rows visible.
                        if (messages.size() == 0) {
                            ll_null.setVisibility(View.VISIBLE);
                            listview.setVisibility(View.GONE);
                        } else {
                            ll_null.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        }
                        // This runs only on code 0, whatever page was asked for.
                        mpage += 1;
                    } else if (code == 3001) {
                        listview.onRefreshComplete();
                        startActivity(new Intent(mContext, WelcomeActivity.class));
                        // Returning here skips notifyDataSetChanged and setRead below.
                        return;
                    } else {
                        listview.onRefreshComplete();
                    }
                } catch (Exception e) {
                    listview.onRefreshComplete();
                    // Parse failures go to the crash log file rather than to the user.
                    CTLog.writeCrashLogToFile("CRASH", e.getMessage(), e);
                }
                // These run after every response but a 3001, which has already opened WelcomeActivity.
                // So refresh always ends and setRead is called unless the token was refused.
                adapter.notifyDataSetChanged();
                listview.onRefreshComplete();
                setRead();
            }
        });
    }
}

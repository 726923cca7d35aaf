/*
 * Fetches rooms from device/getDeviceList twenty at a time into the rooms list that
 * RoomlistAdapter shows. Pull-to-refresh reloads page 1, and the get-more footer, which the
 * adapter starts when it reaches the bottom, loads the next page. Each answer swaps between the
 * empty view and the list and then ends the refresh. onCreate registers the screen with
 * MyApplication and onDestroy clears it, so the message mark is shown only while the screen lives.
 */
package com.belvorix.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.belvorix.im.adapter.MyBaseAdapter;
import com.belvorix.im.adapter.RoomlistAdapter;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Room;
import com.belvorix.im.view.PullRefreshListView;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

/**
 * The main screen: the rooms in pages of 20, two a row. While it lives it is registered with
 * MyApplication, whose handler calls haveMes() to show the new-message mark.
 */
public class RoomListActivity extends TActivity {
    private static final String TAG = "RoomListActivity";
    private Gson gson = new Gson();
    PullRefreshListView listview;
    RoomlistAdapter adapter;
    /**
     * The next page to request. It starts at 1 and rises by one after each code-0 answer.
     */
    int mpage = 1;
    LinearLayout ll_null;
    ImageView iv_mes;
    /**
     * The same list object is handed to the adapter, so filling it here is what the adapter shows.
     */
    private ArrayList<Room> rooms = new ArrayList<Room>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomlist);
        initlayout();
        // Registered before the first fetch; onDestroy passes null so MyApplication stops holding
        // a destroyed screen.
        MyApplication.setMainActivity(this);
        getDeviceList(1);
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.setMainActivity(null);
        super.onDestroy();
    }

    /**
     * Called through MyApplication's handler when a new message arrives.
     */
    public void haveMes() {
        iv_mes.setVisibility(View.VISIBLE);
    }

    private void initlayout() {
        ll_null = (LinearLayout) findViewById(R.id.ll_null);
        iv_mes = (ImageView) findViewById(R.id.iv_mes);
        iv_mes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is hidden as soon as the message list is opened.
                iv_mes.setVisibility(View.GONE);
                startActivity(new Intent(mContext, MessageListActivity.class));
            }
        });
        listview = (PullRefreshListView) findViewById(R.id.listview);
        adapter = new RoomlistAdapter(mContext, rooms);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the counter to 1, and the code-0 answer raises it to 2, so the
                // next get-more asks for page 2.
                mpage = 1;
                getDeviceList(1);
            }
        });
        listview.setGetMoreListener(new PullRefreshListView.OnGetMoreListener() {
            @Override
            public void onGetMore() {
                // Get-more passes the current counter, which already points at the next page not
                // yet loaded.
                getDeviceList(mpage);
            }
        });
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
                // Every state other than idle counts as scrolling for the adapter.
                adapter.setScorlling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void getDeviceList(final int page) {
        String url = getString(R.string.baseUrl) + "device/getDeviceList";
        // start is the row offset: page 3 gives (3 - 1) * 20 = 40, and size asks for 20 rows.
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
                // The refresh indicator stops on failure too; mpage is unchanged, so a retry asks
                // for the same page.
                listview.onRefreshComplete();
            }

            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int code = obj.getInteger("code");
                    if (code == 0) {
                        JSONArray js = obj.getJSONObject("data").getJSONArray("deviceList");
                        ArrayList<Room> arrayList = gson.fromJson(js.toJSONString(),
                                new TypeToken<ArrayList<Room>>() {
                                }.getType());
                        // Page 1 replaces the list; later pages append to it.
                        if (page == 1) {
                            rooms.clear();
                        }
                        if (arrayList != null) {
                            // An answer of 10 or fewer rows hides the get-more footer, and more
                            // rows enable it: 8 rows hide it, 15 enable it.
                            if (arrayList.size() <= 10) {
                                listview.setGetMoreVisible(false);
                            } else {
                                listview.setGetMoreEnabled(true);
                            }
                            rooms.addAll(arrayList);
                        }
                        // The empty view depends on the whole list, so an empty later page keeps
                        // the rooms already shown.
                        if (rooms.size() == 0) {
                            ll_null.setVisibility(View.VISIBLE);
                            listview.setVisibility(View.GONE);
                        } else {
                            ll_null.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        }
                        // Only a code-0 answer moves the page on; error codes and parse failures
                        // leave it as it is.
                        mpage += 1;
                    } else if (code == 3001) {
                        // Code 3001 shows the server message and opens WelcomeActivity on top of
                        // this screen.
                        ToastManager.showToast(mContext, obj.getString("info"));
                        startActivity(new Intent(mContext, WelcomeActivity.class));
                    } else {
                        ToastManager.showToast(mContext, obj.getString("info"));
                    }
                } catch (Exception e) {
                    // Parse failures are written to the crash log file through CTLog, not only to
                    // logcat.
                    CTLog.writeCrashLogToFile("CRASH", e.getMessage(), e);
                }
                // Runs after every answer, error codes included, so the list view redraws from
                // rooms each time.
                adapter.notifyDataSetChanged();
                listview.onRefreshComplete();
            }
        });
    }
}

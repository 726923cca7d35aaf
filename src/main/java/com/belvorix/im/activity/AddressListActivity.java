/*
 * Loads the user's addresses once, in onCreate, from address/getAddressList using the stored
 * token. The answer's data.addressList is parsed with Gson into the addresses list that the
 * anonymous adapter reads, and then the list view is refreshed. Server code 0 fills the list, 3001
 * shows the message and opens WelcomeActivity, and any other code only shows the message. Taps do
 * nothing unless the screen was opened in select mode.
 */
package com.belvorix.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Address_entity;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

/**
 * The user's shipping addresses. Opened with extra is_select, a tap picks the address into
 * MyApplication.address and returns RESULT_OK.
 */
public class AddressListActivity extends TActivity {
    private static final String TAG = "AddressListActivity";
    /**
     * One Gson instance is reused for every response.
     */
    private Gson gson = new Gson();
    ListView listview;
    boolean is_select;
    /**
     * The adapter's only data source. It is refilled in place, so the adapter keeps reading the
     * same list object.
     */
    private ArrayList<Address_entity> addresses = new ArrayList<Address_entity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresslist);
        // Defaults to false, so a plain launch only shows the list.
        is_select = getIntent().getBooleanExtra("is_select", false);
        initlayout();
        getAddressList();
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
    }

    private void initlayout() {
        listview = (ListView) findViewById(R.id.listview);
        // The adapter field is set by its initializer, which runs before onCreate, so it already
        // exists when initlayout runs.
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (is_select) {
                    // The pick travels through the static MyApplication.address; setResult carries
                    // no data, so that field is the only way the chosen entity is passed back.
                    MyApplication.address = addresses.get(position);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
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

    private void getAddressList() {
        String url = getString(R.string.baseUrl) + "address/getAddressList";
        // The token goes as a query parameter; the callback below fills the list or reports the
        // error.
        OkHttpUtils.get().url(url).addParams("token", UserApi.getAccessToken(getApplicationContext())).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // The first matching case wins: no network gives the offline text;
                        // otherwise an is_test value of "0" shows a generic server message; any
                        // other is_test value shows the exception's own message.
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
                            // getInteger returns an Integer, so a missing code fails on unboxing
                            // and lands in the catch below, like any parse failure.
                            int code = obj.getInteger("code");
                            String info = obj.getString("info");
                            if (code == 0) {
                                // data.addressList is turned back into JSON text so that Gson can
                                // map it into Address_entity objects.
                                ArrayList<Address_entity> list = gson.fromJson(obj.getJSONObject("data").getJSONArray("addressList").toJSONString(),
                                        new TypeToken<ArrayList<Address_entity>>() {
                                        }.getType());
                                // Clearing happens only after parsing has succeeded, so a reload
                                // replaces the list instead of appending to it; a null result
                                // leaves the list empty.
                                addresses.clear();
                                if (list != null) {
                                    addresses.addAll(list);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (code == 3001) {
                                // Code 3001 shows the server's text and opens WelcomeActivity on
                                // top; this screen is not finished.
                                ToastManager.showToast(mContext, info);
                                startActivity(new Intent(mContext, WelcomeActivity.class));
                            } else {
                                ToastManager.showToast(mContext, info);
                            }
                        } catch (Exception e) {
                            // A failure anywhere in parsing is only printed; since it happens
                            // before the clear, the list keeps its earlier contents.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Address_entity getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: address_item is inflated only when there is no convertView to
            // reuse, and the three text views are filled on every call either way.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.address_item, parent, false);
            }
            // Appending "" makes a null name or phone show as the text "null"; the address line
            // joins province and address with a space.
            Address_entity a = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(a.getConsignee_name() + "");
            ((TextView) convertView.findViewById(R.id.tv_phone)).setText(a.getConsignee_phone() + "");
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(a.getProvince() + " " + a.getAddress());
            return convertView;
        }
    };
}

/*
 * Shows the welcome layout and moves it below the status bar. It then sends a login request keyed
 * by the device's ANDROID_ID. On a response with code 0, the token and user are cached through
 * UserApi and the user is added to the cached user list. RoomListActivity then replaces this
 * screen. Any other outcome leaves this screen up, with at most a toast.
 */
package com.belvorix.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.User;
import com.belvorix.im.entity.UserElse;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

/**
 * Launcher, and the screen every other screen opens on code 3001. Logs in with the device id,
 * stores token and user, and opens the room list.
 */
public class WelcomeActivity extends TActivity {
    private static final String TAG = "WelcomeActivity";
    /**
     * Maps the nested user object onto User, after fastjson has turned it back into JSON text with
     * toJSONString; fastjson itself reads only the response envelope.
     */
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // From API 19 the root view named main is padded down by the status bar height; a height
        // of 0 or less leaves it unpadded.
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
        // Runs on every onCreate, so a recreated activity sends the login request again.
        login();
    }

    private void login() {
        String url = getString(R.string.baseUrl) + "user/login";
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Appending "" turns a null ANDROID_ID into the text "null" rather than leaving the
        // parameter out.
        OkHttpUtils.get().url(url).addParams("deviceId", deviceId + "").build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                // Picks one of three toasts: a fixed text when getAPNType reports 0, another fixed
                // text when the is_test resource equals "0", and otherwise the exception's own
                // message.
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
                    // getInteger returns a boxed value, so a response without code fails when it
                    // is unboxed to int; that and any other parse error only print a stack trace,
                    // with no toast shown.
                    int code = obj.getInteger("code");
                    String info = obj.getString("info");
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        // The token and user are stored before RoomListActivity starts, and finish
                        // removes this screen so Back does not return to it.
                        UserApi.cacheAccessToken(mContext, data.getString("token"));
                        User user = gson.fromJson(data.getJSONObject("user").toJSONString(), User.class);
                        new UserApi(mContext).cacheUserInfo(user);
                        addToUserList(user);
                        startActivity(new Intent(mContext, RoomListActivity.class));
                        finish();
                    } else {
                        ToastManager.showToast(mContext, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the user with times 0 when the cached list has no entry with its id, so that
     * RoomZhiboActivity.is_ad_tx finds it.
     */
    private void addToUserList(User user) {
        UserApi userApi = new UserApi(mContext);
        ArrayList<UserElse> userlist = userApi.readUserList();
        if (userlist == null) {
            userlist = new ArrayList<UserElse>();
        }
        // Stops at the first entry with the same id, so an existing entry and its times count are
        // kept and nothing is written.
        for (int i = 0; i < userlist.size(); i++) {
            if (userlist.get(i).getId() == user.getId()) {
                return;
            }
        }
        UserElse ue = new UserElse();
        ue.setId(user.getId());
        ue.setTimes(0);
        userlist.add(ue);
        userApi.cacheUserList(userlist);
    }
}

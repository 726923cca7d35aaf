/*
 * Shows a live-video device room: it reads the current room and logged-in user, lays out the
 * screen and a sliding activity panel, asks for storage permission, then fetches device details
 * and starts RTMP playback from them. The device-detail reply replaces room and fills the rtmp
 * JSON, balance, maximum invite gold and discount mode. Start-game requests, group-message updates
 * and the recharge check all read those fields. Group messages for group_id are handled by a
 * listener that is registered only after a successful detail reply and removed in finish. Tapping
 * play or play_hui asks the server to start a game; code 0 opens RoomLianmaiActivity with the
 * connection data, and other codes show dialogs or toasts. Background music follows a stored
 * preference that the checkbox cb_1 toggles.
 */
package com.belvorix.im.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvorix.DemoCache;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.ServiceUtils;
import com.belvorix.base.util.SoundUtils;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.GamingDetail;
import com.belvorix.im.entity.Room;
import com.belvorix.im.entity.User;
import com.belvorix.im.entity.UserElse;
import com.belvorix.im.service.yypService;
import com.belvorix.im.view.CircleTransform;
import com.belvorix.im.view.Dialog_Custom;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupSystemElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ITXLivePlayListener because findViews hands this activity to the live player as its
 * play listener, so onPlayEvent and onNetStatus receive the player's callbacks.
 */
public class RoomZhiboActivity extends TActivity implements ITXLivePlayListener {
    /**
     * Read from local storage in onCreate; initlayout shows its nickname until a player's nickname
     * replaces it.
     */
    User self;
    /**
     * Starts as MyApplication.currentRoom and is replaced by a new Room parsed from the detail
     * JSON on each successful device-detail or refresh reply. Later reads see whichever object was
     * assigned last.
     */
    Room room;
    /**
     * Both come from the launching intent's extras: id is sent with every request, and group_id
     * filters incoming group messages.
     */
    private String id, group_id;
    /**
     * Balance as the raw string from data.detail.myGolds; it is displayed and also passed on to
     * RoomLianmaiActivity as "golds".
     */
    private String myGolds;
    private static final String TAG = "RoomZhiboActivity";

    /**
     * play is the normal start button and play_hui the discounted one; discount 0 shows play, and
     * 1 shows play_hui.
     */
    private RelativeLayout play;
    private RelativeLayout play_hui;

    private RelativeLayout rl_chongzhi;

    private RelativeLayout tv_add;
    private ImageView iv_user_face;
    TXCloudVideoView mPlayerView;
    private TXLivePlayer mLivePlayer;
    private TIMGroupManager timGroupManager;
    private TextView tv_user_name, tv_price, tv_price_hui, tv_zt, tv_try_count;
    TextView tv_try, tv_time1, tv_time2;
    private TextView deviceDetail_myGolds;
    /**
     * Holds data.detail from the last successful detail reply; findViews reads the stream URL from
     * it, and starting a game reads id, winning_time and delay_time. It stays null until the first
     * such reply.
     */
    private JSONObject rtmp;
    private RelativeLayout ll_user, rl_bb, ll_try;
    LinearLayout ll_notry;
    CheckBox cb_1;
    LinearLayout ll_ad;
    ImageView iv_ad, iv_ad1, iv_ad2;
    private Gson gson = new Gson();
    /**
     * Passed to PermissionActivity by quanxian on API 23 and above.
     */
    static final String[] PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CODE = 0; // 请求码
    /**
     * Discount mode, 0 or 1, set from the detail reply or from group messages; it is sent as the
     * discount parameter of the start-game request.
     */
    int discount = 0;
    /**
     * Ticks of the automatic panel slide; runnable1 decrements it once per run and it is never
     * reset, so the slide runs at most once per activity.
     */
    int countdown = 6;
    /**
     * Built by int_ani once the panel is measured; both are null before the first layout pass of
     * ll_ad.
     */
    TranslateAnimation translateAnimation_bottom, translateAnimation_top;
    /**
     * Handler of the main thread's looper, since the activity creates it; runnable1 therefore
     * touches views on the UI thread.
     */
    Handler handler1 = new Handler();
    FrameLayout fl_1, fl_2;
    /**
     * Runs once a second from 1 s after initlayout posts it. Trace from 6: runs with 6 and 5 only
     * repost; with 4 the panel slides up; 3 and 2 repost; with 1 it slides down and stops. So the
     * panel opens at about 3 s and closes at about 6 s.
     */
    Runnable runnable1 = new Runnable() {
        @Override
        public void run() {
            // Any value above 0 other than 4 and 1 just waits another second.
            if (countdown > 0 && countdown != 4 && countdown != 1) {
                handler1.postDelayed(this, 1000);
            } else if (countdown == 4) {//修改为上去动画
                ll_ad.startAnimation(translateAnimation_top);
                handler1.postDelayed(this, 1000);
            } else if (countdown == 1) {//修改为下来动画
                ll_ad.startAnimation(translateAnimation_bottom);
                // Stops the chain; without a repost here the runnable would not run again anyway,
                // and countdown falls to 0.
                handler1.removeCallbacks(runnable1);
            }
            // Decrementing after the branch lets the values 6 through 1 each be seen by exactly
            // one run.
            countdown--;
        }
    };
    /**
     * Default shown in the no-gold dialog until data.invitaMaxGold arrives in a detail reply.
     */
    String maxgold = "0";
    /**
     * Dialogs are created when needed; dc_try and dc_change are rebuilt on each matching server
     * code, so a field holds only the latest instance.
     */
    Dialog_Custom dc, dc_try, dc_nomoney, dc_change;

    /**
     * Decides whether the ad panel slides by itself on entry. If the cached list entry for the
     * logged-in user has times 0, it writes times 1 back to the cached list and returns true. So
     * the automatic slide happens until that flag is stored, and an entry with any other times
     * value returns false. The last entry with a matching id wins, because the loop does not stop
     * early. A user with no entry yet gets one with times 1; with no stored user it returns true and
     * stores nothing.
     */
    boolean is_ad_tx() {
        UserElse ue = null;
        ArrayList<UserElse> userlist = new UserApi(mContext).readUserList();
        User u = new UserApi(mContext).readUserInfoFromLocal();
        if (u != null) {
            if (userlist != null) {
                for (int i = 0; i < userlist.size(); i++) {
                    // Keeps scanning after a match, so with duplicate ids the last matching entry
                    // is the one used.
                    if (userlist.get(i).getId() == u.getId()) {
                        ue = userlist.get(i);
                    }
                }
            }
            if (ue == null) {
                ue = new UserElse();
                ue.setId(u.getId());
                // The new entry joins the list before its times is set, so the loop below finds it
                // and writes the list back through cacheUserList.
                userlist.add(ue);
                ue.setTimes(1);
                // cacheUserList runs inside the loop, once for each entry whose id matches; each
                // call writes the whole list.
                for (int i = 0; i < userlist.size(); i++) {
                    if (userlist.get(i).getId() == ue.getId()) {
                        userlist.get(i).setTimes(ue.getTimes());
                        new UserApi(mContext).cacheUserList(userlist);
                    }
                }
                return true;
            } else if (ue.getTimes() == 0) {
                // Marks the entry as shown, so later visits with this user return false and the
                // panel does not slide by itself.
                ue.setTimes(1);
                for (int i = 0; i < userlist.size(); i++) {
                    if (userlist.get(i).getId() == ue.getId()) {
                        userlist.get(i).setTimes(ue.getTimes());
                        new UserApi(mContext).cacheUserList(userlist);
                    }
                }
                return true;
            }
        } else {
            ue = new UserElse();
            ue.setTimes(1);
            for (int i = 0; i < userlist.size(); i++) {
                if (userlist.get(i).getId() == ue.getId()) {
                    userlist.get(i).setTimes(ue.getTimes());
                    new UserApi(mContext).cacheUserList(userlist);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * adHeight starts as the measured panel height and is then replaced by the sum of its header
     * and ad frame heights; adWidth scales those children. Both are 0 until ll_ad's first layout
     * pass.
     */
    int adCount = 0, adHeight = 0, adWidth = 0;
    /**
     * True while the panel is slid up; only the animation end listeners set it, and the header tap
     * reads it to choose the direction.
     */
    boolean is_top = false;
    /**
     * Only logs the event's time, id and message; playback state is not acted on here.
     */
    @Override
    public void onPlayEvent(int event, Bundle param) {
        LogUtil.i(TAG, "EVT_TIME=" + param.getLong("EVT_TIME"));
        LogUtil.i(TAG, "EVT_ID=" + param.getInt("EVT_ID"));
        LogUtil.i(TAG, "EVT_MSG=" + param.getString("EVT_MSG"));
    }

    /**
     * Logs the player's network statistics from the status bundle; no state changes.
     */
    @Override
    public void onNetStatus(Bundle status) {
        LogUtil.i(TAG, "DROP_SIZE=" + status.getInt("DROP_SIZE"));
        LogUtil.i(TAG, "SERVER_IP=" + status.getString("SERVER_IP"));
        LogUtil.i(TAG, "当前流媒体的音频码率，单位 kbps=" + status.getInt("AUDIO_BITRATE"));
        LogUtil.i(TAG, "当前流媒体的视频码率，单位 kbps=" + status.getInt("VIDEO_FPS"));
        LogUtil.i(TAG, "当前流媒体的视频帧率=" + status.getInt("VIDEO_FPS"));
        LogUtil.i(TAG, "缓冲区（jitterbuffer）大小=" + status.getInt("CACHE_SIZE"));
        LogUtil.i(TAG, "当前流媒体的视频码率=" + status.getInt("VIDEO_BITRATE"));
        LogUtil.i(TAG, "当前的网络数据接收速度=" + status.getInt("NET_SPEED"));
        LogUtil.i(TAG, "CODEC_CACHE=" + status.getInt("CODEC_CACHE"));
    }

    /**
     * The player is null until findViews runs after a successful detail reply, hence the check;
     * onResume resumes it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mLivePlayer != null) {
            LogUtil.i(TAG, "onStop:true");
            mLivePlayer.pause();
        }
    }

    /**
     * The order matters: room and self must be set before initlayout, which reads the user's
     * nickname and MyApplication.currentRoom. Any exception, such as an intent with no extras, is
     * printed and leaves the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomzhibo);
        try {
            room = MyApplication.currentRoom;
            self = new UserApi(mContext).readUserInfoFromLocal();
            Bundle bundle = getIntent().getExtras();
            id = bundle.getString("id");
            group_id = bundle.getString("group_id");
            LogUtil.i(TAG, id);
            initlayout();
            // From API 19 the main view is padded at the top by the status bar height, and only
            // when that height is positive.
            if (Utils.getApiLevel() >= 19) {
                int statusBarH = Utils.getStatusBarHeight_v2(getResources());
                if (statusBarH > 0) {
                    findView(R.id.main).setPadding(0, statusBarH, 0, 0);
                }
            }
            quanxian();
            // Asynchronous; playback and the message listener start later, from this request's
            // callback.
            getDevicedetail();
            getbanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Resumes the player, then brings music in line with the stored preference; a checked cb_1
     * means music is off. Changing cb_1 here also fires its listener, which stores the preference
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mLivePlayer != null) {
            mLivePlayer.resume();
        }
        if (UserApi.getisOpenmusic(mContext)) {
            cb_1.setChecked(false);
            // Both branches start music the same way when the app is in the foreground; the second
            // also resets isfinish_lianmai to 0 afterwards.
            if (MyApplication.isfinish_lianmai == 0) {
                if (MyApplication.lifecycle.isApplicationInForeground()) {
                    // If the shared media player exists and the music service is running, playback
                    // is just resumed; otherwise the service is started.
                    if (SoundUtils.mediaPlayer != null && ServiceUtils.isServiceRunning(mContext, "com.belvorix.im.service.yypService")) {
                        SoundUtils.mediaPlayer.start();
                    } else {
                        Intent intent = new Intent(mContext, yypService.class);
                        startService(intent);
                    }
                }
            } else {
                if (MyApplication.lifecycle.isApplicationInForeground()) {
                    if (SoundUtils.mediaPlayer != null && ServiceUtils.isServiceRunning(mContext, "com.belvorix.im.service.yypService")) {
                        SoundUtils.mediaPlayer.start();
                    } else {
                        Intent intent = new Intent(mContext, yypService.class);
                        startService(intent);
                    }
                }
                MyApplication.isfinish_lianmai = 0;
            }
        } else {
            // Pauses the shared media player if one exists.
            cb_1.setChecked(true);
            if (SoundUtils.mediaPlayer != null) {
                SoundUtils.mediaPlayer.pause();
            }
        }
    }

    //获取设备详情
    void getDevicedetail() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id", id);
        try {
            String url = getString(R.string.baseUrl) + "device/getDeviceDetail";
            // GET request carrying token, device id and the app version as parameters.
            OkHttpUtils.get().url(url).addParams("token", UserApi.getAccessToken(getApplicationContext())).addParams("id", id).addParams("version", Utils.getLocalAppVersion(mContext) + "").build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // getAPNType 0 is treated as no connection. Otherwise an is_test
                            // resource of "0" shows a generic server error, and any other value
                            // shows the exception message.
                            if (NetStateUtils.getAPNType(mContext) == 0) {
                                ToastManager.showToast(mContext, "网络连接不可用");
                            } else {
                                if (getString(R.string.is_test).equals("0")) {
                                    ToastManager.showToast(mContext, "服务器连接异常");
                                } else {
                                    ToastManager.showToast(mContext, e.getMessage() + "");
                                }
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            try {
                                LogUtil.i(TAG, response);
                                JSONObject obj = JSONObject.parseObject(response);
                                // Code 0 is success, 3001 shows info and opens WelcomeActivity,
                                // and any other code only shows info.
                                int c = obj.getInteger("code");
                                String info = obj.getString("info");
                                if (c == 0) {
                                    rtmp = obj.getJSONObject("data").getJSONObject("detail");
                                    // Gson builds a new Room from the detail JSON, so room no
                                    // longer refers to MyApplication.currentRoom.
                                    room = gson.fromJson(rtmp.toJSONString(), new TypeToken<Room>() {
                                    }.getType());
                                    myGolds = obj.getJSONObject("data").getJSONObject("detail").getString("myGolds");
                                    maxgold = obj.getJSONObject("data").getString("invitaMaxGold");
                                    // discount changes only when the key is present; otherwise it
                                    // keeps its earlier value, 0 on first load.
                                    if (obj.getJSONObject("data").containsKey("discount")) {
                                        discount = obj.getJSONObject("data").getInteger("discount");
                                        room.setDiscount(discount);
                                    }
                                    // A discount other than 0 or 1 leaves both buttons as they
                                    // were.
                                    if (discount == 0) {
                                        play.setVisibility(View.VISIBLE);
                                        play_hui.setVisibility(View.GONE);
                                    } else if (discount == 1) {
                                        play.setVisibility(View.GONE);
                                        play_hui.setVisibility(View.VISIBLE);
                                    }
                                    tv_price.setText(room.getGolds() + "");
                                    // Both price views show the same golds value; only the
                                    // discount mode decides which button is visible.
                                    tv_price_hui.setText("超优惠 " + room.getGolds());
                                    // Room type 1 skips the recharge check; initlayout hides the
                                    // recharge view for that type. For other types, recharge shows
                                    // when the price exceeds the balance. Example: golds 20 with
                                    // myGolds "15" shows it, and 15 with "15" hides it. myGolds is
                                    // parsed as a long, and only the JSON parse errors are caught
                                    // below.
                                    if (room.getType() != 1) {
                                        if (room.getGolds() > Long.parseLong(room.getMyGolds())) {
                                            rl_chongzhi.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_chongzhi.setVisibility(View.GONE);

                                        }
                                    }
                                    // Starts the player and registers the message listener;
                                    // onCreate is the only caller of getDevicedetail, so this runs
                                    // once per activity.
                                    findViews();
                                } else if (c == 3001) {
                                    ToastManager.showToast(mContext, info);
                                    startActivity(new Intent(mContext, WelcomeActivity.class));
                                } else {
                                    ToastManager.showToast(mContext, info);
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    //获取banner
    void getBanner() {
    }

    //获取banner
    void getbanner() {
        try {
            String url = getString(R.string.baseUrl) + "banner/listInProgress";
            OkHttpUtils.get().url(url).addParams("token", UserApi.getAccessToken(getApplicationContext())).addParams("id", id).build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            if (NetStateUtils.getAPNType(mContext) == 0) {
                                ToastManager.showToast(mContext, "网络连接不可用");
                            } else {
                                if (getString(R.string.is_test).equals("0")) {
                                    ToastManager.showToast(mContext, "服务器连接异常");
                                } else {
                                    ToastManager.showToast(mContext, e.getMessage() + "");
                                }
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtil.i(TAG, response);
                            try {
                                JSONObject obj = JSONObject.parseObject(response);
                                int c = obj.getInteger("code");
                                String info = obj.getString("info");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {

        }

    }

    //刷新金币
    void refresh_golds() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id", id);
        try {
            String url = getString(R.string.baseUrl) + "device/getDeviceDetail";
            OkHttpUtils.get().url(url).addParams("token", UserApi.getAccessToken(getApplicationContext())).addParams("id", id).addParams("version", Utils.getLocalAppVersion(mContext) + "").build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            if (NetStateUtils.getAPNType(mContext) == 0) {
                                ToastManager.showToast(mContext, "网络连接不可用");
                            } else {
                                if (getString(R.string.is_test).equals("0")) {
                                    ToastManager.showToast(mContext, "服务器连接异常");
                                } else {
                                    ToastManager.showToast(mContext, e.getMessage() + "");
                                }
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            try {
                                LogUtil.i(TAG, response);
                                JSONObject obj = JSONObject.parseObject(response);
                                int c = obj.getInteger("code");
                                String info = obj.getString("info");
                                if (c == 0) {
                                    rtmp = obj.getJSONObject("data").getJSONObject("detail");
                                    room = gson.fromJson(rtmp.toJSONString(), new TypeToken<Room>() {
                                    }.getType());
                                    myGolds = obj.getJSONObject("data").getJSONObject("detail").getString("myGolds");
                                    // Unlike the first load, this path updates the balance and
                                    // trial-card texts itself, because findViews is not called
                                    // here.
                                    deviceDetail_myGolds.setText(myGolds + "");
                                    tv_try_count.setText("试玩卡：" + room.getMyBalance());
                                    if (obj.getJSONObject("data").containsKey("discount")) {
                                        discount = obj.getJSONObject("data").getInteger("discount");
                                        room.setDiscount(discount);
                                    }
                                    if (discount == 0) {
                                        play.setVisibility(View.VISIBLE);
                                        play_hui.setVisibility(View.GONE);
                                    } else if (discount == 1) {
                                        play.setVisibility(View.GONE);
                                        play_hui.setVisibility(View.VISIBLE);
                                    }
                                    tv_price.setText(room.getGolds() + "");
                                    tv_price_hui.setText("超优惠 " + room.getGolds());
                                    if (room.getType() != 1) {
                                        if (room.getGolds() > Long.parseLong(room.getMyGolds())) {
                                            rl_chongzhi.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_chongzhi.setVisibility(View.GONE);

                                        }
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    private void quanxian() {
        //判断当前的版本是否不低于23，从23起可调出应用权限控制
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Runtime permissions exist only from API 23; below that PermissionActivity is not opened.
        // The request code passed is REQUEST_CODE, 0.
        if (currentapiVersion >= 23) {
            Intent intent = new Intent(this, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putStringArray("permission", PERMISSIONS);
            PermissionActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs when the activity comes back from stopped, for example after ProductListActivity or
     * RoomLianmaiActivity was opened from here, so balance and price are fetched again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refresh_golds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the two slide animations for ll_ad; it must run after adHeight is final, since both
     * distances use it. Example: adHeight 521 and 35dp at 105 px give a 416 px move either way,
     * leaving a 35dp strip visible when closed.
     */
    void int_ani() {
        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) ll_ad.getLayoutParams();
        // Slides down by adHeight minus 35dp, from the open position back to the closed strip.
        translateAnimation_bottom = new TranslateAnimation(0, 0, 0, adHeight - Utils.dipToPixels(mContext, 35));
        translateAnimation_bottom.setDuration(800);
        // setFillAfter holds the moved image until the end listener clears the animation and moves
        // the real layout by the same amount, so the panel does not jump back.
        translateAnimation_bottom.setFillAfter(true);
        translateAnimation_bottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_ad.clearAnimation();
                // Lowers the bottom margin by the slide distance; with the example numbers it goes
                // from 0 to -416.
                params1.bottomMargin = params1.bottomMargin - adHeight + Utils.dipToPixels(mContext, 35);
                ll_ad.setLayoutParams(params1);
                is_top = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // getLayoutParams returns ll_ad's own params object, so both listeners change the same
        // margins.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ll_ad.getLayoutParams();
        // Slides up by the same distance, from the closed strip to fully open.
        translateAnimation_top = new TranslateAnimation(0, 0, 0, -adHeight + Utils.dipToPixels(mContext, 35));
        translateAnimation_top.setDuration(800);
        translateAnimation_top.setFillAfter(true);
        translateAnimation_top.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_ad.clearAnimation();
                // Raises the bottom margin by the slide distance, -416 to 0 in the example, so the
                // open position holds after clearAnimation.
                params.bottomMargin = params.bottomMargin + adHeight - Utils.dipToPixels(mContext, 35);
                ll_ad.setLayoutParams(params);
                is_top = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Builds the screen from MyApplication.currentRoom before any server reply: dialogs, music
     * checkbox, user and game state, ad panel, layout sizes measured after the first pass, and the
     * trial or coin variant.
     */
    private void initlayout() {
        //操作失败弹窗
        dc_nomoney = new Dialog_Custom(mContext, R.layout.play_failed, 1);
        // b_no only closes this dialog; b_yes closes it and opens ProductListActivity.
        dc_nomoney.getCustomView().findViewById(R.id.b_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dc_nomoney.cancel();
            }
        });
        dc_nomoney.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dc_nomoney.cancel();
                Intent intent = new Intent();
                intent.setClass(mContext, ProductListActivity.class);
                startActivity(intent);
            }
        });
        // The checkbox is inverted: preference true (music on) leaves it unchecked.
        cb_1 = (CheckBox) findViewById(R.id.cb_1);
        //处理选中状态
        if (UserApi.getisOpenmusic(mContext)) {
            cb_1.setChecked(false);
        } else {
            cb_1.setChecked(true);
        }

        fl_1 = (FrameLayout) findViewById(R.id.fl_1);
        fl_2 = (FrameLayout) findViewById(R.id.fl_2);
        tv_try = (TextView) findViewById(R.id.tv_try);
        iv_ad = (ImageView) findViewById(R.id.iv_ad);
        iv_ad1 = (ImageView) findViewById(R.id.iv_ad1);
        iv_ad2 = (ImageView) findViewById(R.id.iv_ad2);
        tv_time1 = (TextView) findViewById(R.id.tv_time1);
        tv_time2 = (TextView) findViewById(R.id.tv_time2);
        ll_ad = (LinearLayout) findViewById(R.id.ll_ad);
        ll_notry = (LinearLayout) findViewById(R.id.ll_notry);
        ll_user = (RelativeLayout) findViewById(R.id.ll_user);
        rl_bb = (RelativeLayout) findViewById(R.id.rl_bb);
        play = (RelativeLayout) findViewById(R.id.play);
        // Listeners are set now and may be removed below when the room shows a game in progress.
        play.setOnClickListener(buttonClickListener);
        play_hui = (RelativeLayout) findViewById(R.id.play_hui);
        play_hui.setOnClickListener(buttonClickListener);
        tv_zt = (TextView) findViewById(R.id.tv_zt);
        tv_add = (RelativeLayout) findViewById(R.id.tv_add);
        rl_chongzhi = (RelativeLayout) findViewById(R.id.rl_chongzhi);
        ll_try = (RelativeLayout) findViewById(R.id.ll_try);
        iv_user_face = (ImageView) findViewById(R.id.iv_user_face);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_price_hui = (TextView) findViewById(R.id.tv_price_hui);
        deviceDetail_myGolds = (TextView) findViewById(R.id.deviceDetail_myGolds);
        tv_try_count = (TextView) findViewById(R.id.tv_try_count);
        // Shows the logged-in user's nickname until a player's nickname replaces it.
        if (!StringUtils.isEmpty(self.getNickname())) {
            tv_user_name.setText(self.getNickname() + "");
        }
        // Read from MyApplication.currentRoom because the detail reply has not arrived yet.
        tv_price.setText(MyApplication.currentRoom.getGolds() + "");
        tv_price_hui.setText("超优惠 " + MyApplication.currentRoom.getGolds());
        tv_add.setOnClickListener(buttonClickListener);
        rl_chongzhi.setOnClickListener(buttonClickListener);
        // Checked pauses music and stores false. Unchecked, while the app is in the foreground,
        // resumes the shared player when it exists and the service runs, else starts yypService;
        // it then stores true.
        cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {     //当前控件选中
                    if (SoundUtils.mediaPlayer != null) {
                        SoundUtils.mediaPlayer.pause();
                    }
                    UserApi.cacheisOpenmusic(mContext, false);
                } else {
                    if (MyApplication.lifecycle.isApplicationInForeground()) {
                        if (SoundUtils.mediaPlayer != null && ServiceUtils.isServiceRunning(mContext, "com.belvorix.im.service.yypService")) {
                            SoundUtils.mediaPlayer.start();
                        } else {
                            Intent intent = new Intent(mContext, yypService.class);
                            startService(intent);
                        }
                    }
                    UserApi.cacheisOpenmusic(mContext, true);
                }
            }
        });
        /**
         * 设置布局
         */
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Here room is still MyApplication.currentRoom, as set in onCreate.
        if (room != null) {
            //加载用户头像、昵称
            if (!StringUtils.isEmpty(room.getHeadimgurl())) {
                tv_user_name.setVisibility(View.VISIBLE);
                iv_user_face.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(room.getHeadimgurl()).transform(new CircleTransform()).into(iv_user_face);
            } else {
                tv_user_name.setVisibility(View.INVISIBLE);
                iv_user_face.setVisibility(View.INVISIBLE);
            }
            //处理游戏中状态
            if (room.getIs_game() == 1) {
                play.setEnabled(false);
                play_hui.setEnabled(false);
                play.setOnClickListener(null);
                play_hui.setOnClickListener(null);
                tv_zt.setText("");
                if (!StringUtils.isEmpty(room.getNickname())) {
                    tv_user_name.setText(room.getNickname() + "");
                }
            } else {
                tv_user_name.setVisibility(View.INVISIBLE);
                iv_user_face.setVisibility(View.INVISIBLE);
                play.setEnabled(true);
                play.setOnClickListener(buttonClickListener);
                play_hui.setEnabled(true);
                play_hui.setOnClickListener(buttonClickListener);
                tv_zt.setText("");
            }
        }

        // No list or an empty list hides the panel. One activity fills the first slot and hides
        // fl_2; two or more show only the first two.
        if (room == null || room.getActivityList() == null) {
            ll_ad.setVisibility(View.GONE);
        } else {
            if (room.getActivityList().size() == 0) {
                ll_ad.setVisibility(View.GONE);
            } else if (room.getActivityList().size() == 1) {
                Picasso.with(mContext).load(room.getActivityList().get(0).getBanner_icon()).into(iv_ad1);
                tv_time1.setText("活动时间：" + StringUtils.getFormatAdTime(room.getActivityList().get(0).getStart_time(), mContext) + " - " + StringUtils.getFormatAdTime(room.getActivityList().get(0).getEnd_time(), mContext));

                // State 1 replaces the time range with the "activity ended" text.
                if (room.getActivityList().get(0).getState() == 1) {
                    tv_time1.setText("活动已结束");
                }

                tv_time1 = (TextView) findViewById(R.id.tv_time1);
                tv_time2 = (TextView) findViewById(R.id.tv_time2);

                fl_2.setVisibility(View.GONE);
            } else if (room.getActivityList().size() > 1) {
                Picasso.with(mContext).load(room.getActivityList().get(0).getBanner_icon()).into(iv_ad1);
                Picasso.with(mContext).load(room.getActivityList().get(1).getBanner_icon()).into(iv_ad2);
                tv_time1.setText("活动时间：" + StringUtils.getFormatAdTime(room.getActivityList().get(0).getStart_time(), mContext) + " - " + StringUtils.getFormatAdTime(room.getActivityList().get(0).getEnd_time(), mContext));
                tv_time2.setText("活动时间：" + StringUtils.getFormatAdTime(room.getActivityList().get(1).getStart_time(), mContext) + " - " + StringUtils.getFormatAdTime(room.getActivityList().get(1).getEnd_time(), mContext));

                if (room.getActivityList().get(0).getState() == 1) {
                    tv_time1.setText("活动已结束");
                }
                if (room.getActivityList().get(1).getState() == 1) {
                    tv_time2.setText("活动已结束");
                }

                fl_2.setVisibility(View.VISIBLE);
            }

            // The automatic slide starts only when is_ad_tx allows it, and only when an activity
            // list exists.
            if (is_ad_tx()) {
                handler1.postDelayed(runnable1, 1000);
            }
        }
        // rl_bb's width is known only after layout, so its height is set in a one-shot layout
        // listener.
        ViewTreeObserver vto1 = rl_bb.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rl_bb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = rl_bb.getWidth();
                //设置头部
                ViewGroup.LayoutParams lp1 = rl_bb.getLayoutParams();
                // Height is one tenth of the width: a width of 1080 gives 75 * 1080 / 750 = 108.
                lp1.height = 75 * width / 750;
                rl_bb.setLayoutParams(lp1);

            }
        });

        // Captured now and changed after measurement; it is the same params object int_ani later
        // edits.
        final ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) ll_ad.getLayoutParams();
        ViewTreeObserver vto2 = ll_ad.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this block run only once, so the heights and
                // margins are not applied again on later layouts.
                ll_ad.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adHeight = ll_ad.getHeight();
                adWidth = ll_ad.getWidth();

                //设置头部
                ViewGroup.LayoutParams lp1 = iv_ad.getLayoutParams();
                // Integer math scales the header against a 690-wide design: a width of 1080 gives
                // 60 * 1080 / 690 = 93.
                lp1.height = 60 * adWidth / 690;
                iv_ad.setLayoutParams(lp1);


                //设置广告
                ViewGroup.LayoutParams lp2 = fl_1.getLayoutParams();
                // Each ad frame is 274/690 of the width: 1080 gives 428.
                lp2.height = 274 * adWidth / 690;
                fl_1.setLayoutParams(lp2);

                ViewGroup.LayoutParams lp3 = fl_2.getLayoutParams();
                lp3.height = 274 * adWidth / 690;
                fl_2.setLayoutParams(lp3);

                ViewGroup.LayoutParams lp4 = iv_ad1.getLayoutParams();
                // Ad images are a third of the width, 360 for a width of 1080.
                lp4.height = adWidth * 1 / 3;
                iv_ad1.setLayoutParams(lp4);

                ViewGroup.LayoutParams lp5 = iv_ad2.getLayoutParams();
                lp5.height = adWidth * 1 / 3;
                iv_ad2.setLayoutParams(lp5);

                if (room != null && room.getActivityList() != null) {
                    if (room.getActivityList().size() == 1) {
                        // The panel height is recomputed from the scaled parts: one activity gives
                        // 93 + 428 = 521 and two give 521 + 428 = 949 for a width of 1080.
                        adHeight = lp1.height + lp2.height;
                    } else if (room.getActivityList().size() > 1) {
                        adHeight = lp1.height + lp2.height + lp3.height;
                    }
                }
                // 13dp on each side; the negative bottom margin pushes all but a 35dp strip below
                // the edge, so 521 with 35dp at 105 px gives -416.
                mp.setMargins(Utils.dipToPixels(mContext, 13), 0, Utils.dipToPixels(mContext, 13), -adHeight + Utils.dipToPixels(mContext, 35));
                ll_ad.setLayoutParams(mp);
                //定义动画
                int_ani();
            }
        });
        // Opens the first activity's page in AdActivity; the url stays "" when the list is empty.
        fl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AdActivity.class);
                String url = "";
                if (room.getActivityList().size() > 0) {
                    url = getString(R.string.baseUrl) + "activity/view?token=" + UserApi.getAccessToken(getApplicationContext()) + "&id=" + room.getActivityList().get(0).getActivity_id();
                }
                intent.putExtra("url", url + "");
                startActivity(intent);
            }
        });
        // Opens the second activity's page; fl_2 is visible only when the list has two or more
        // entries.
        fl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AdActivity.class);
                String url = getString(R.string.baseUrl) + "activity/view?token=" + UserApi.getAccessToken(getApplicationContext()) + "&id=" + room.getActivityList().get(1).getActivity_id();
                intent.putExtra("url", url + "");
                startActivity(intent);
            }
        });
        // Toggles the panel: closed swaps in the ad_t_1 header and slides up, open swaps in ad_t_2
        // and slides down. is_top changes only when an animation ends.
        iv_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!is_top) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ad_t_1);
                    iv_ad.setImageBitmap(bmp);
                    ll_ad.startAnimation(translateAnimation_top);
                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ad_t_2);
                    iv_ad.setImageBitmap(bmp);
                    ll_ad.startAnimation(translateAnimation_bottom);
                }
            }
        });
        //赋值
        if (room.getType() == 1) {
            Drawable d = getResources().getDrawable(R.drawable.bg_startgame_try);
            play.setBackground(d);
            ll_notry.setVisibility(View.GONE);
            ll_try.setVisibility(View.VISIBLE);
            tv_try.setVisibility(View.VISIBLE);
            tv_add.setVisibility(View.GONE);
            rl_chongzhi.setVisibility(View.GONE);
            findViewById(R.id.ib_right).setVisibility(View.INVISIBLE);
        } else {
            Drawable d = getResources().getDrawable(R.drawable.bg_startgame);
            play.setBackground(d);
            ll_notry.setVisibility(View.VISIBLE);
            ll_try.setVisibility(View.GONE);
            tv_try.setVisibility(View.GONE);
            tv_add.setVisibility(View.VISIBLE);
        }

        //设置参数和方法
        btnBack = (ImageButton) findViewById(R.id.ib_left);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        ib_right = (ImageButton) findViewById(R.id.ib_right);
        if (ib_right != null) {
            ib_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the device picture page in AdActivity, titled with the room name.
                    String url = getString(R.string.baseUrl) + "device/pic?token=" + UserApi.getAccessToken(getApplicationContext()) + "&id=" + room.getId();
                    Intent intent = new Intent(mContext, AdActivity.class);
                    intent.putExtra("url", url + "");
                    intent.putExtra("title", room.getName() + "");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Runs from the first successful detail reply, once rtmp, myGolds and room hold server data.
     */
    private void findViews() {
        //显示视频view
        mPlayerView = (TXCloudVideoView) findViewById(R.id.video_view);
        mLivePlayer = new TXLivePlayer(this);
        mLivePlayer.setPlayerView(mPlayerView);
        TXLivePlayConfig mPlayConfig = new TXLivePlayConfig();
        // Auto-adjust is on with minimum and maximum both 1, so the cache time stays at 1.
        mPlayConfig.setAutoAdjustCacheTime(true);
        mPlayConfig.setCacheTime(1);
        mPlayConfig.setMinAutoAdjustCacheTime(1);
        mPlayConfig.setMaxAutoAdjustCacheTime(1);
        mLivePlayer.setConfig(mPlayConfig);
        String playUrl = rtmp.getString("flv_bf");
        // The stream played is the rtmp_bf field, as a live RTMP stream.
        playUrl = rtmp.getString("rtmp_bf");
        int ret = mLivePlayer.startPlay(playUrl, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
        mLivePlayer.setPlayListener(this);
        deviceDetail_myGolds.setText(myGolds + "");
        tv_try_count.setText("试玩卡：" + room.getMyBalance());
        // Group messages reach this activity only from here on; finish removes the listener.
        DemoCache.getTimManager().addMessageListener(messageListener);
        // Same avatar and game-state logic as initlayout, now applied to the room from the server.
        if (room != null) {
            //加载用户头像、昵称
            if (!StringUtils.isEmpty(room.getHeadimgurl())) {
                tv_user_name.setVisibility(View.VISIBLE);
                iv_user_face.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(room.getHeadimgurl()).transform(new CircleTransform()).into(iv_user_face);
            } else {
                tv_user_name.setVisibility(View.INVISIBLE);
                iv_user_face.setVisibility(View.INVISIBLE);
            }
            //处理游戏中状态
            if (room.getIs_game() == 1) {
                play.setEnabled(false);
                play_hui.setEnabled(false);
                play.setOnClickListener(null);
                play_hui.setOnClickListener(null);
                tv_zt.setText("");
                if (!StringUtils.isEmpty(room.getNickname())) {
                    tv_user_name.setText(room.getNickname() + "");
                }
            } else {
                tv_user_name.setVisibility(View.INVISIBLE);
                iv_user_face.setVisibility(View.INVISIBLE);
                play.setEnabled(true);
                play.setOnClickListener(buttonClickListener);
                play_hui.setEnabled(true);
                play_hui.setOnClickListener(buttonClickListener);
                tv_zt.setText("");
            }
        }

    }

    private void setListener() {

    }

    /**
     * The slide-out transition is set before finishing. Stopping the player and removing the
     * message listener happen here rather than in onDestroy, and any exception from them is
     * printed.
     */
    @Override
    public void finish() {
        overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_out);
        super.finish();
        try {
            if (null != mLivePlayer) {
                mLivePlayer.stopPlay(true);
                mLivePlayer.stopRecord();
            }
            DemoCache.getTimManager().removeMessageListener(messageListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only messages of this room's group are read. Their text elements are parsed as JSON into
     * GamingDetail, and only a message whose id equals the room id changes the screen. Returning
     * false leaves the messages for other listeners on the manager.
     */
    TIMMessageListener messageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> msgs) {
            for (TIMMessage msg : msgs) {
                // Messages from any other conversation are skipped without being parsed.
                if (msg.getConversation().getPeer().equals(group_id))
                {
                    for (int i = 0; i < msg.getElementCount(); ++i) {
                        TIMElem elem = msg.getElement(i);

                        //获取当前元素的类型
                        TIMElemType elemType = elem.getType();
                        Log.i(TAG, "elem type: " + elemType.name());

                        if (elemType == TIMElemType.Text) {

                            try {
                                String jsonString = ((TIMTextElem) elem).getText();
                                Log.i(TAG, jsonString);
                                JSONObject obj = JSONObject.parseObject(jsonString);
                                GamingDetail gd = gson.fromJson(obj.toJSONString(), new TypeToken<GamingDetail>() {
                                }.getType());

                                // Only an update for this device changes the room and the screen.
                                if (gd.getId() == room.getId()) {
                                    room.setNickname(gd.getNickname() + "");
                                    room.setHeadimgurl(gd.getHeadimgurl() + "");
                                    if (gd.getGaming()) {
                                        room.setIs_game(1);
                                    } else {
                                        room.setIs_game(0);
                                    }
                                    // A discount of -1 leaves the mode unchanged, and type 1 rooms
                                    // ignore discount updates.
                                    if (gd.getDiscount() != -1 && room.getType() != 1) {
                                        if (gd.getDiscount() == 0) {
                                            discount = 0;
                                            play.setVisibility(View.VISIBLE);
                                            play_hui.setVisibility(View.GONE);
                                        } else if (gd.getDiscount() == 1) {
                                            discount = 1;
                                            play.setVisibility(View.GONE);
                                            play_hui.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // A new non-negative price updates only the discounted price
                                    // text, then the recharge check: newGolds "12" against myGolds
                                    // "10" shows recharge, and "10" hides it. Type 1 rooms ignore
                                    // it.
                                    if (!StringUtils.isEmpty(gd.getNewGolds()) && room.getType() != 1) {
                                        if (Long.parseLong(gd.getNewGolds() + "") >= 0) {
                                            tv_price_hui.setText("超优惠 " + gd.getNewGolds());
                                            if (Long.parseLong(gd.getNewGolds()) > Long.parseLong(room.getMyGolds())) {
                                                rl_chongzhi.setVisibility(View.VISIBLE);
                                            } else {
                                                rl_chongzhi.setVisibility(View.GONE);

                                            }
                                        }
                                    }
                                    // Same button and avatar handling as initlayout, driven by the
                                    // message's gaming flag and its own avatar and nickname.
                                    if (gd.getGaming()) {
                                        play.setEnabled(false);
                                        play.setOnClickListener(null);
                                        play_hui.setEnabled(false);
                                        play_hui.setOnClickListener(null);
                                        tv_zt.setText("");
                                        if (!StringUtils.isEmpty(gd.getHeadimgurl())) {
                                            tv_user_name.setVisibility(View.VISIBLE);
                                            iv_user_face.setVisibility(View.VISIBLE);
                                            Picasso.with(mContext).load(gd.getHeadimgurl()).transform(new CircleTransform()).into(iv_user_face);
                                        } else {
                                            tv_user_name.setVisibility(View.INVISIBLE);
                                            iv_user_face.setVisibility(View.INVISIBLE);
                                        }
                                        if (!StringUtils.isEmpty(gd.getNickname())) {
                                            tv_user_name.setText(gd.getNickname() + "");
                                        }
                                    } else {
                                        tv_user_name.setVisibility(View.INVISIBLE);
                                        iv_user_face.setVisibility(View.INVISIBLE);
                                        play.setEnabled(true);
                                        play.setOnClickListener(buttonClickListener);
                                        play_hui.setEnabled(true);
                                        play_hui.setOnClickListener(buttonClickListener);
                                        tv_zt.setText("");
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        } else if (elemType == TIMElemType.Image) {
                        } else if (elemType == TIMElemType.GroupSystem) {
                            TIMGroupSystemElem elem1 = (TIMGroupSystemElem) elem;
                            ((TIMGroupSystemElem) elem).getOpReason();
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * One listener serves recharge, add, play and play_hui, told apart by view id.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                // Both recharge and add open ProductListActivity.
                case R.id.rl_chongzhi:
                case R.id.tv_add: {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ProductListActivity.class);
                    startActivity(intent);
                }
                break;


                //点击开始游戏
                case R.id.play:
                case R.id.play_hui: {
                    // Every reply path, and a failure to send or read one, resets this status text,
                    // to "" or " ".
                    tv_zt.setText("连接中...");
                    String url = "";
                    // Type 0 uses startGame; any other type uses startFreeGame.
                    if (room.getType() == 0) {
                        url = getString(R.string.baseUrl) + "game/startGame";
                    } else {
                        url = getString(R.string.baseUrl) + "game/startFreeGame";
                    }
                    try {
                        // Sends token, the current discount mode, the device id from rtmp and the
                        // app version; while rtmp is null the lookup throws and the outer catch
                        // resets the status.
                        OkHttpUtils.get().url(url).addParams("token", UserApi.getAccessToken(mContext)).addParams("discount", discount + "").addParams("id", rtmp.getString("id")).addParams("version", Utils.getLocalAppVersion(mContext) + "").build().execute(new StringCallback() {
                                    @Override
                                    public void onError(Request request, Exception e) {
                                        if (NetStateUtils.getAPNType(mContext) == 0) {
                                            ToastManager.showToast(mContext, "网络连接不可用");
                                        } else {
                                            if (getString(R.string.is_test).equals("0")) {
                                                ToastManager.showToast(mContext, "服务器连接异常");
                                            } else {
                                                ToastManager.showToast(mContext, e.getMessage() + "");
                                            }
                                        }
                                        tv_zt.setText("");
                                    }

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject obj = JSONObject.parseObject(response);
                                            int code = obj.getInteger("code");
                                            String info = obj.getString("info");
                                            // 4001: a type 0 room shows the no-gold dialog, and
                                            // any other type shows the trial-card dialog.
                                            if (code == 4001) {
                                                tv_zt.setText(" ");

                                                if (room.getType() == 0) {
                                                    dc = new Dialog_Custom(mContext, R.layout.dialog_nogold, 1);
                                                    //添加最高获得信息
                                                    ((TextView) dc.getCustomView().findViewById(R.id.tv_1)).setText("最高获得" + maxgold + "金币");
                                                    // close only dismisses; ll_1 dismisses and opens
                                                    // ProductListActivity.
                                                    dc.getCustomView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            dc.cancel();
                                                        }

                                                    });

                                                    dc.getCustomView().findViewById(R.id.ll_1).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            dc.cancel();
                                                            Intent intent = new Intent();
                                                            intent.setClass(mContext, ProductListActivity.class);
                                                            startActivity(intent);
                                                        }

                                                    });

                                                    // Shares an invitation text with the user's uid
                                                    // through a chooser, then closes the dialog.
                                                    dc.getCustomView().findViewById(R.id.ll_2).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_SEND);
                                                            User u = new UserApi(mContext).readUserInfoFromLocal();
                                                            intent.putExtra(Intent.EXTRA_TEXT, "我正在手机上抓娃娃，填写邀请码即送抓取机会\n99抓娃娃——用手机在线上抓真实娃娃机 " + getString(R.string.baseUrl) + "share/friends?uid=" + u.getUid());
                                                            intent.setType("text/plain");
                                                            startActivity(Intent.createChooser(intent, "分享到"));
                                                            dc.cancel();
                                                        }

                                                    });

                                                    dc.show();
                                                } else {
                                                    dc_try = new Dialog_Custom(mContext, R.layout.dialog_trycard, 1);
                                                    dc_try.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            dc_try.cancel();
                                                        }

                                                    });
                                                    dc_try.show();
                                                }
                                            } else if (code == 4003) {
                                                ToastManager.showToast(mContext, info);
                                                tv_zt.setText(" ");
                                            } else if (code == 0) {
                                                tv_zt.setText("正在跳转...");
                                                LogUtil.i(TAG, "打开野狗一对一视频");
                                                JSONObject data = obj.getJSONObject("data");
                                                Intent intent = new Intent(mContext, RoomLianmaiActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("room", room);
                                                bundle.putString("golds", myGolds);
                                                bundle.putString("authCode", data.getString("authCode"));
                                                bundle.putString("telteriaToken", data.getString("telteriaToken"));
                                                bundle.putString("socketUrl", data.getString("socketUrl"));
                                                bundle.putInt("winning_time", rtmp.getInteger("winning_time"));
                                                bundle.putInt("delay_time", rtmp.getInteger("delay_time"));
                                                bundle.putString("register_time", data.getString("register_time"));
                                                bundle.putString("down_time", data.getString("down_time"));
                                                bundle.putString("device_id", rtmp.getString("id"));
                                                intent.putExtras(bundle);
                                                tv_zt.setText("");
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.anim_none,
                                                        R.anim.anim_none);
                                            } else if (code == 4007) {
                                                tv_zt.setText(" ");
                                                if (room.getType() != 0) {
                                                    dc_try = new Dialog_Custom(mContext, R.layout.dialog_trycard, 1);
                                                    dc_try.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            dc_try.cancel();
                                                        }

                                                    });
                                                    dc_try.show();
                                                }
                                            } else if (code == 4011) {
                                                dc_change = new Dialog_Custom(mContext, R.layout.dialog_trycard, 1);
                                                ((TextView) dc_change.getCustomView().findViewById(R.id.tv_text)).setText("游戏花费变动");
                                                ((TextView) dc_change.getCustomView().findViewById(R.id.tv_text1)).setText(info);
                                                dc_change.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dc_change.cancel();
                                                    }
                                                });
                                                dc_change.show();
                                                tv_zt.setText("");
                                                refresh_golds();
                                            } else if (code == 4012) {
                                                dc_change = new Dialog_Custom(mContext, R.layout.dialog_trycard, 1);
                                                ((TextView) dc_change.getCustomView().findViewById(R.id.tv_text)).setText("超优惠模式");
                                                ((TextView) dc_change.getCustomView().findViewById(R.id.tv_text1)).setText(info);
                                                dc_change.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dc_change.cancel();
                                                    }
                                                });
                                                dc_change.show();
                                                tv_zt.setText("");
                                                refresh_golds();
                                            } else {
                                                ToastManager.showToast(mContext, "错误" + info);
                                                tv_zt.setText(" ");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            tv_zt.setText("");
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_zt.setText("");
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
}

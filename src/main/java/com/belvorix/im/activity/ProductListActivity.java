/*
 * Shows a store screen for buying coin packs and monthly cards, and starts payment for the chosen
 * item through either the WeChat SDK or the Alipay SDK. On create it binds the views, builds one
 * shared payment-choice dialog and fetches the product list; on each resume it fetches the user's
 * blackList flag. A tile click stores the chosen item in shared fields (prices_id, gold,
 * is_double, month_ts, month_super_ts) and opens the dialog, whose two rows place the order with
 * the stored id. The same fields later decide which success dialog appears, both when an Alipay
 * result returns through mHandler and when onResume sees MyApplication.paystate equal to 3; the
 * list is then reloaded.
 */
package com.belvorix.im.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvorix.DemoCache;
import com.belvorix.R;
import com.belvorix.base.http.AsynNetUtils;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.SoundUtils;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Price;
import com.belvorix.im.entity.Price_month;
import com.belvorix.im.service.yypService;
import com.belvorix.im.view.Dialog_Custom;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//充值充值充值
public class ProductListActivity extends TActivity {
    private static final String TAG="ProductListActivity";
    /**
     * Turns the JSON arrays taken from the fastjson response into typed ArrayLists through a
     * TypeToken.
     */
    private Gson gson = new Gson();
    /**
     * Created in onCreate with the app id from resources; xiadan only sends a pay request when
     * this is non-null.
     */
    private IWXAPI mWxApi;
    /**
     * Coin packs in server order; entry i fills tile i+1 (ll_1 to ll_6). Only the first six are
     * shown, and the list is cleared and refilled on each successful load.
     */
    ArrayList<Price> prices=new ArrayList<>();
    /**
     * Card offers: entry 0 drives the upper card views (tv_big_*) and entry 1 the lower ones
     * (tv_big_down_*), which the success dialog treats as the super card.
     */
    ArrayList<Price_month> prices_month=new ArrayList<>();

    /**
     * rl_1 and rl_2 are the two payment rows inside dc_pay; rl_1_month and rl_2_month are the
     * tappable card tiles on the page.
     */
    RelativeLayout rl_1,rl_2,rl_1_month,rl_2_month;
    /**
     * ll_1 to ll_6 are the coin tiles; fl_1 and fl_2 are the frames around the two card tiles.
     */
    FrameLayout ll_1,ll_2,ll_3,ll_4,ll_5,ll_6,fl_1,fl_2;
    /**
     * Both live inside dc_pay: tv_1 shows the price and tv_2 the purchase title, and both are
     * rewritten on every tile click before the dialog is shown.
     */
    TextView tv_1,tv_2;

    /**
     * Gold amount label for each coin tile, in tile order.
     */
    TextView tv_1_1,tv_2_1,tv_3_1,tv_4_1,tv_5_1,tv_6_1;

    /**
     * tv_n_2 and tv_n_3 hold each coin tile's price and discount text; tv_big_1 to tv_big_4 and
     * tv_big_down_1 to tv_big_down_4 hold the amount, description, discount and price-or-days text
     * of the two cards.
     */
    TextView tv_big_1,tv_big_2,tv_big_3,tv_big_4,tv_big_down_1,tv_big_down_2,tv_big_down_3,tv_big_down_4,
            tv_1_2,tv_2_2,tv_3_2,tv_4_2,tv_5_2,tv_6_2,
            tv_1_3,tv_2_3,tv_3_3,tv_4_3,tv_5_3,tv_6_3,tv_yueka_ts;

    /**
     * First-pay badge per coin tile, shown only when that entry's first_pay is not 0.
     */
    ImageView iv_first_1,iv_first_2,iv_first_3,iv_first_4,iv_first_5,iv_first_6;

    /**
     * dc_pay is built once in initlayout and reused for every purchase; dc is assigned a new
     * blacklist dialog on each blocked click.
     */
    Dialog_Custom dc,dc_pay;

    /**
     * Id of the last item the user chose, sent as "id" by both order methods; it stays 0 until a
     * tile click with a loaded list sets it.
     */
    long prices_id=0;
    /**
     * Gold of the chosen item as a string. A coin success dialog doubles it in place when
     * is_double is set, for example "60" becomes "120".
     */
    String gold="";
    /**
     * True when the chosen coin pack has first_pay equal to 1; card clicks always set it to false.
     */
    boolean is_double=false;
    int blackList=0;

    /**
     * Whether the regular and super card may be bought; loaddata_month sets each one false while
     * that card still has days left.
     */
    boolean is_yueka_ff=true;
    boolean is_yueka_super_ff=true;
    /**
     * Set by loaddata_month when a card has a non-empty expire_discount, which switches the dialog
     * title to the discounted wording.
     */
    boolean is_yueka_xf=false;
    boolean is_yueka_super_xf=false;

    /**
     * At most one of these is non-empty after a tile click; that one marks the pending purchase as
     * a regular or super card and supplies the text for the card success dialog.
     */
    String month_ts,month_super_ts;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productlist);
        // Views and dc_pay must be bound before getProductList, because its callback writes into
        // them through loaddata and loaddata_month.
        initlayout();
        mWxApi = WXAPIFactory.createWXAPI(this, getString(R.string.LOGIN_WEIXIN_APP_ID), true);
        // From API 19 the root view is padded by the status bar height so content is not drawn
        // under it; a height of 0 or less leaves the padding alone.
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
        // Loads both lists once here; later reloads only follow a completed payment.
        getProductList();

    }

    protected void onResume() {
        // Refreshes blackList on every resume, so a change on the server takes effect when the
        // user comes back to this screen.
        userinfo();
        Intent it=new Intent(mContext,yypService.class);
        // Pauses shared playback if a player exists; it is not resumed here.
        if (SoundUtils.mediaPlayer != null) {
            SoundUtils.mediaPlayer.pause();
        }
        // The WeChat path has no callback in this class, so a value of 3 left in
        // MyApplication.paystate is what triggers the success dialog when the screen comes back.
        if(MyApplication.paystate==3){
            // Both card texts empty means the last choice was a coin pack, so the plain coin
            // dialog is used.
            if (StringUtils.isEmpty(month_super_ts) && StringUtils.isEmpty(month_ts)){

                // First-pay packs show double the listed gold: a pack with gold 60 and first_pay 1
                // shows "120" here.
                if (is_double){
                    gold=(Integer.parseInt(gold)*2)+"";
                }
                Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold,1);
                ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("金币购买成功");
                ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dc.cancel();
                    }
                });
                dc.show();
            }else {
                // The super card is checked first; clearing both texts after its dialog makes the
                // regular-card check below fail, so at most one card dialog appears.
                if (!StringUtils.isEmpty(month_super_ts)){
                    Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold_month,1);
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("超级月卡购买成功");
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                    ((ImageView)dc.getCustomView().findViewById(R.id.iv_1)).setImageResource(R.mipmap.yueka_super);
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_3)).setText(month_super_ts);
                    dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dc.cancel();
                        }
                    });
                    dc.show();
                    month_ts="";
                    month_super_ts="";
                }

                if (!StringUtils.isEmpty(month_ts)){
                    Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold_month,1);
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("月卡购买成功");
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                    ((ImageView)dc.getCustomView().findViewById(R.id.iv_1)).setImageResource(R.mipmap.yueka);
                    ((TextView)dc.getCustomView().findViewById(R.id.tv_3)).setText(month_ts);
                    dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dc.cancel();
                        }
                    });
                    dc.show();
                    month_ts="";
                    month_super_ts="";
                }
            }
            // Resetting to 0 keeps the dialog from appearing again on the next resume.
            MyApplication.paystate=0;
            // Reloads so first-pay badges, remaining card days and card purchase flags reflect the
            // new purchase.
            getProductList();
        }

        super.onResume();
    }
    /**
     * Asks the server for the user's details with the access token and keeps only the blackList
     * value.
     */
    private void userinfo() {
        try {
            String u=getString(R.string.baseUrl) + "user/getUserDetail";
            OkHttpUtils
                    .get()
                    .url(u)
                    .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // An APN type of 0 is reported as no network; otherwise the is_test
                            // resource decides between a generic server message ("0") and the raw
                            // exception text.
                            if (NetStateUtils.getAPNType(mContext) == 0) {
                                ToastManager.showToast(mContext, "网络连接不可用");
                            } else {
                                if (getString(R.string.is_test).equals("0")) {
                                    ToastManager.showToast(mContext, "服务器连接异常");
                                } else {
                                    ToastManager.showToast(mContext, "" + e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject obj = JSONObject.parseObject(response);
                                int code = obj.getInteger("code");
                                String info = obj.getString("info");

                                // Only a code of 0 updates blackList; other codes and parse errors
                                // leave the earlier value in place.
                                if (code == 0) {
                                    JSONObject data = obj.getJSONObject("data");

                                    blackList=data.getInteger("blackList");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Binds the page views and builds the payment-choice dialog; onCreate calls it before any
     * network request.
     */
    void initlayout(){


        // One dialog instance serves every purchase, so each click only updates tv_1 and tv_2 and
        // the prices_id it reads when a row is tapped.
        dc_pay=new Dialog_Custom(mContext, R.layout.dialog_pay_swich,1);
        tv_2= (TextView) dc_pay.getCustomView().findViewById(R.id.tv_2);
        tv_2.setText("充值");
        tv_1= (TextView) dc_pay.getCustomView().findViewById(R.id.tv_1);
        rl_1= (RelativeLayout) dc_pay.getCustomView().findViewById(R.id.rl_1);
        rl_2= (RelativeLayout) dc_pay.getCustomView().findViewById(R.id.rl_2);
        dc_pay.getCustomView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dc_pay.cancel();
            }
        });
        // Each row reads prices_id when tapped, not when the dialog opened, and closes the dialog
        // right after starting the order request.
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row rl_1 places a WeChat order.
                xiadan(prices_id);
                dc_pay.cancel();
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row rl_2 places an Alipay order.
                xiadan_allipay(prices_id);
                dc_pay.cancel();
            }
        });

        // fl_1, fl_2 and tv_yueka_ts have their visibility set by loaddata_month based on how many
        // cards the server returns.
        fl_1= (FrameLayout) findViewById(R.id.fl_1);
        fl_2= (FrameLayout) findViewById(R.id.fl_2);
        tv_yueka_ts= (TextView) findViewById(R.id.tv_yueka_ts);

        rl_1_month= (RelativeLayout)findViewById(R.id.rl_1_month);
        rl_2_month= (RelativeLayout)findViewById(R.id.rl_2_month);

        tv_big_1= (TextView) findViewById(R.id.tv_big_1);
        tv_big_2= (TextView) findViewById(R.id.tv_big_2);
        tv_big_3= (TextView) findViewById(R.id.tv_big_3);
        tv_big_4= (TextView) findViewById(R.id.tv_big_4);

        tv_big_down_1= (TextView) findViewById(R.id.tv_big_down_1);
        tv_big_down_2= (TextView) findViewById(R.id.tv_big_down_2);
        tv_big_down_3= (TextView) findViewById(R.id.tv_big_down_3);
        tv_big_down_4= (TextView) findViewById(R.id.tv_big_down_4);
        ll_1= (FrameLayout) findViewById(R.id.ll_1);
        tv_1_1= (TextView) findViewById(R.id.tv_1_1);
        tv_1_2= (TextView) findViewById(R.id.tv_1_2);
        tv_1_3= (TextView) findViewById(R.id.tv_1_3);
        ll_2= (FrameLayout) findViewById(R.id.ll_2);
        tv_2_1= (TextView) findViewById(R.id.tv_2_1);
        tv_2_2= (TextView) findViewById(R.id.tv_2_2);
        tv_2_3= (TextView) findViewById(R.id.tv_2_3);
        ll_3= (FrameLayout) findViewById(R.id.ll_3);
        tv_3_1= (TextView) findViewById(R.id.tv_3_1);
        tv_3_2= (TextView) findViewById(R.id.tv_3_2);
        tv_3_3= (TextView) findViewById(R.id.tv_3_3);
        ll_4= (FrameLayout) findViewById(R.id.ll_4);
        tv_4_1= (TextView) findViewById(R.id.tv_4_1);
        tv_4_2= (TextView) findViewById(R.id.tv_4_2);
        tv_4_3= (TextView) findViewById(R.id.tv_4_3);
        ll_5= (FrameLayout) findViewById(R.id.ll_5);
        tv_5_1= (TextView) findViewById(R.id.tv_5_1);
        tv_5_2= (TextView) findViewById(R.id.tv_5_2);
        tv_5_3= (TextView) findViewById(R.id.tv_5_3);
        ll_6= (FrameLayout) findViewById(R.id.ll_6);
        tv_6_1= (TextView) findViewById(R.id.tv_6_1);
        tv_6_2= (TextView) findViewById(R.id.tv_6_2);
        tv_6_3= (TextView) findViewById(R.id.tv_6_3);

        iv_first_1= (ImageView) findViewById(R.id.iv_first_1);
        iv_first_2= (ImageView) findViewById(R.id.iv_first_2);
        iv_first_3= (ImageView) findViewById(R.id.iv_first_3);
        iv_first_4= (ImageView) findViewById(R.id.iv_first_4);
        iv_first_5= (ImageView) findViewById(R.id.iv_first_5);
        iv_first_6= (ImageView) findViewById(R.id.iv_first_6);

        // All tiles share buttonClickListener, which tells them apart by view id.
        ll_1.setOnClickListener(buttonClickListener);
        ll_2.setOnClickListener(buttonClickListener);
        ll_3.setOnClickListener(buttonClickListener);
        ll_4.setOnClickListener(buttonClickListener);
        ll_5.setOnClickListener(buttonClickListener);
        ll_6.setOnClickListener(buttonClickListener);

        rl_1_month.setOnClickListener(buttonClickListener);
        rl_2_month.setOnClickListener(buttonClickListener);

        btnBack = (ImageButton) findViewById(R.id.ib_left);
        // The null check lets this run on a layout that has no ib_left view.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductListActivity.this.onBackPressed();
                }
            });
        }
    }


    /**
     * Maps each tile to its list entry, copies that entry into the shared purchase fields and
     * opens dc_pay. A tile whose entry is missing (list shorter than its position) does nothing.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Any value other than 1, including the default 0 before userinfo answers, lets the
            // purchase continue.
            if(blackList!=1){

                switch(v.getId()){
                    case R.id.ll_1:
                        // The size check guards index 0; before the list loads, or when it is
                        // empty, the click is ignored.
                        if (prices.size()>0){
                            prices_id=prices.get(0).getId();
                            gold=prices.get(0).getGold()+"";
                            if (prices.get(0).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            // Clearing both card texts marks this as a coin purchase for the
                            // success dialog.
                            month_ts="";
                            month_super_ts="";
                            prices.get(0).getPrice();
                            // The title shows the doubled amount while gold keeps the listed
                            // value; for gold "50" with first_pay 1 it reads 100 coins, and gold
                            // stays "50" until a success dialog doubles it.
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }

                            tv_1.setText("¥ "+prices.get(0).getPrice());
                            dc_pay.show();
                        }

                        break;

                    case R.id.ll_2:
                        // Same steps as the first tile for entry 1.
                        if (prices.size()>1){
                            tv_1.setText("¥ "+prices.get(1).getPrice());
                            prices_id=prices.get(1).getId();
                            gold=prices.get(1).getGold()+"";
                            if (prices.get(1).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            month_ts="";
                            month_super_ts="";
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }
                            dc_pay.show();
                        }
                        break;
                    case R.id.rl_1_month:
                        // Needs at least one card entry; entry 0 is the regular card.
                        if (prices_month.size()>0){
                            // While is_yueka_ff is false (the card still has days left) the dialog
                            // is not shown and a toast says the card was already bought.
                            if (is_yueka_ff){
                                if (is_yueka_xf){
                                    tv_2.setText("购买月卡(8折优惠)");
                                }else {
                                    tv_2.setText("购买月卡");
                                }
                                tv_1.setText("¥ "+prices_month.get(0).getPrice());
                                prices_id=prices_month.get(0).getId();
                                gold=prices_month.get(0).getGold()+"";
                                is_double=false;
                                month_super_ts="";
                                // Builds the card success text from the entry's gift gold and
                                // daily amount, for example giftGold 300 and 10 per day give 300
                                // coins returned over 30 days, 10 each day; the 30 is fixed text,
                                // not the entry's present_days.
                                month_ts=prices_month.get(0).getGiftGold()+"金币分30天返还，每天登录领取"+prices_month.get(0).getEveryday_present_gold()+"金币";
                                dc_pay.show();
                            }else {
                                ToastManager.showToast(mContext, "已购买过月卡");
                            }
                        }

                        break;
                    case R.id.rl_2_month:
                        // Needs two entries, since the super card is entry 1.
                        if (prices_month.size()>1){
                            if (is_yueka_super_ff){
                                if (is_yueka_super_xf){
                                    tv_2.setText("购买超级月卡(8折优惠)");
                                }else {
                                    tv_2.setText("购买超级月卡");
                                }
                                tv_1.setText("¥ "+prices_month.get(1).getPrice());
                                prices_id=prices_month.get(1).getId();
                                gold=prices_month.get(1).getGold()+"";
                                is_double=false;
                                month_ts="";
                                // Sets only the super card text and empties the regular one, which
                                // makes the success dialog pick the super card layout and image.
                                month_super_ts=prices_month.get(1).getGiftGold()+"金币分30天返还，每天登录领取"+prices_month.get(1).getEveryday_present_gold()+"金币";
                                dc_pay.show();
                            }else {
                                ToastManager.showToast(mContext, "已购买过超级月卡");
                            }
                        }
                        break;
                    // Tiles three to six follow the first tile's pattern for entries 2 to 5, each
                    // guarded by its own size check.
                    case R.id.ll_3:
                        if (prices.size()>2){
                            tv_1.setText("¥ "+prices.get(2).getPrice());
                            prices_id=prices.get(2).getId();
                            gold=prices.get(2).getGold()+"";
                            if (prices.get(2).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }
                            month_ts="";
                            month_super_ts="";
                            dc_pay.show();
                        }

                        break;
                    case R.id.ll_4:
                        if (prices.size()>3){
                            tv_1.setText("¥ "+prices.get(3).getPrice());
                            prices_id=prices.get(3).getId();
                            gold=prices.get(3).getGold()+"";
                            if (prices.get(3).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }
                            month_ts="";
                            month_super_ts="";
                            dc_pay.show();
                        }
                        break;
                    case R.id.ll_5:
                        if (prices.size()>4){
                            tv_1.setText("¥ "+prices.get(4).getPrice());
                            prices_id=prices.get(4).getId();
                            gold=prices.get(4).getGold()+"";
                            if (prices.get(4).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }
                            month_ts="";
                            month_super_ts="";
                            dc_pay.show();
                        }
                        break;
                    case R.id.ll_6:
                        if (prices.size()>5) {
                            tv_1.setText("¥ "+prices.get(5).getPrice());
                            prices_id=prices.get(5).getId();
                            gold=prices.get(5).getGold()+"";
                            if (prices.get(5).getFirst_pay()==1){
                                is_double=true;
                            }else {
                                is_double=false;
                            }
                            if (is_double){
                                tv_2.setText("购买"+(Integer.parseInt(gold)*2)+"金币(首充翻倍)");
                            }else {
                                tv_2.setText("购买"+gold+"金币");
                            }
                            month_ts="";
                            month_super_ts="";
                            dc_pay.show();
                        }
                        break;
                }

            }else {
                // A new dialog is built for each blocked click; its button closes it and finishes
                // this activity.
                dc= new Dialog_Custom(mContext, R.layout.dialog_blacklist,1);
                dc.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dc.cancel();
                        finish();
                    }
                });
                dc.show();
            }
        }
    };

    /**
     * Shows the card tiles and their text from prices_month and sets the card purchase flags read
     * by the click listener.
     */
    void loaddata_month(){
        if (prices_month.size()>0){
            // One entry shows only the first card frame and two show both; more than two entries
            // skips both checks and keeps the current visibility.
            if (prices_month.size()==1){
                fl_1.setVisibility(View.VISIBLE);
                fl_2.setVisibility(View.GONE);
                tv_yueka_ts.setVisibility(View.VISIBLE);
            }
            if (prices_month.size()==2){
                fl_1.setVisibility(View.VISIBLE);
                fl_2.setVisibility(View.VISIBLE);
                tv_yueka_ts.setVisibility(View.VISIBLE);
            }
            // Each card falls into one of three states, checked in this order: a non-empty
            // expire_discount sells at a discount, days above 0 shows the days left and blocks
            // purchase, anything else sells at the normal price.
            if (prices_month.size()>=1){//普通月卡
                if (!StringUtils.isEmpty(prices_month.get(0).getExpire_discount())){//过期优惠卖月卡
                    tv_big_1.setText(prices_month.get(0).getGold()+"+"+prices_month.get(0).getGiftGold());
                    tv_big_2.setText("包含"+prices_month.get(0).getGold()+"金币和"+prices_month.get(0).getPresent_days()+"天每日"+prices_month.get(0).getEveryday_present_gold()+"金币福利");
                    tv_big_4.setText("售 ¥"+prices_month.get(0).getPrice());
                    tv_big_3.setText(prices_month.get(0).getDiscount()+"");
                    // Discounted sale still allows purchase and turns on the discounted title
                    // wording.
                    is_yueka_xf=true;
                    is_yueka_ff=true;
                }else if (prices_month.get(0).getDays()>0){//有月卡
                    tv_big_1.setText(prices_month.get(0).getGold()+"+"+prices_month.get(0).getGiftGold());
                    tv_big_2.setText("包含"+prices_month.get(0).getGold()+"金币和"+prices_month.get(0).getPresent_days()+"天每日"+prices_month.get(0).getEveryday_present_gold()+"金币福利");
                    tv_big_4.setText("剩余 "+prices_month.get(0).getDays()+"天");
                    tv_big_3.setText(prices_month.get(0).getDiscount()+"");
                    // A card with days left shows its remaining days in place of the price, and
                    // purchase is blocked.
                    is_yueka_ff=false;
                    is_yueka_xf=false;
                }else {//没有月卡
                    // No active card: purchase allowed with the plain title.
                    is_yueka_ff=true;
                    is_yueka_xf=false;
                    tv_big_1.setText(prices_month.get(0).getGold()+"+"+prices_month.get(0).getGiftGold());
                    tv_big_2.setText("包含"+prices_month.get(0).getGold()+"金币和"+prices_month.get(0).getPresent_days()+"天每日"+prices_month.get(0).getEveryday_present_gold()+"金币福利");
                    tv_big_3.setText(prices_month.get(0).getDiscount()+"");
                    tv_big_4.setText("售 ¥"+prices_month.get(0).getPrice());

                }
            }
            // The lower card uses entry 1 with the same three states, writing into the tv_big_down
            // views and the super flags.
            if (prices_month.size()>=2){//超级月卡
                if (!StringUtils.isEmpty(prices_month.get(1).getExpire_discount())){//过期优惠卖月卡
                    tv_big_down_1.setText(prices_month.get(1).getGold()+"+"+prices_month.get(1).getGiftGold());
                    tv_big_down_2.setText("包含"+prices_month.get(1).getGold()+"金币和"+prices_month.get(1).getPresent_days()+"天每日"+prices_month.get(1).getEveryday_present_gold()+"金币福利");
                    tv_big_down_4.setText("售 ¥"+prices_month.get(1).getPrice());
                    tv_big_down_3.setText(prices_month.get(1).getDiscount()+"");
                    is_yueka_super_ff=true;
                    is_yueka_super_xf=true;
                }else if (prices_month.size()>1){
                    if (prices_month.get(1).getDays()>0){//有月卡
                        tv_big_down_1.setText(prices_month.get(1).getGold()+"+"+prices_month.get(1).getGiftGold());
                        tv_big_down_2.setText("包含"+prices_month.get(1).getGold()+"金币和"+prices_month.get(1).getPresent_days()+"天每日"+prices_month.get(1).getEveryday_present_gold()+"金币福利");
                        tv_big_down_4.setText("剩余 "+prices_month.get(1).getDays()+"天");
                        tv_big_down_3.setText(prices_month.get(1).getDiscount()+"");
                        is_yueka_super_ff=false;
                        is_yueka_super_xf=false;
                    }else {//没有月卡
                        is_yueka_super_ff=true;
                        is_yueka_super_xf=false;
                        tv_big_down_1.setText(prices_month.get(1).getGold()+"+"+prices_month.get(1).getGiftGold());
                        tv_big_down_2.setText("包含"+prices_month.get(1).getGold()+"金币和"+prices_month.get(1).getPresent_days()+"天每日"+prices_month.get(1).getEveryday_present_gold()+"金币福利");
                        tv_big_down_3.setText(prices_month.get(1).getDiscount()+"");
                        tv_big_down_4.setText("售 ¥"+prices_month.get(1).getPrice());
                    }
                }
            }
        }else {//无月卡
            // No card entries hides both frames and the hint but keeps their space in the layout,
            // since INVISIBLE is used and not GONE.
            fl_1.setVisibility(View.INVISIBLE);
            fl_2.setVisibility(View.INVISIBLE);
            tv_yueka_ts.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills up to six coin tiles from prices through getindex. Tiles past the end of the list are
     * not touched, so they keep their layout or earlier visibility.
     */
    void loaddata(){
        if (prices.size()>0){

                if (getindex(0)!=null) {
                    Price p=getindex(0);
                    // first_pay 0 hides the badge; any other value shows it.
                    if (p.getFirst_pay()==0){
                        iv_first_1.setVisibility(View.GONE);
                    }else {
                        iv_first_1.setVisibility(View.VISIBLE);
                    }
                    // The tile is made visible only once it has an entry, then its gold, price and
                    // discount texts are filled.
                    ll_1.setVisibility(View.VISIBLE);
                    tv_1_1.setText(p.getGold()+"");
                    tv_1_2.setText("售 ¥"+p.getPrice());
                    tv_1_3.setText(p.getDiscount()+"");
                }

                if (getindex(1)!=null) {
                    Price p=getindex(1);
                    if (p.getFirst_pay()==0){
                        iv_first_2.setVisibility(View.GONE);
                    }else {
                        iv_first_2.setVisibility(View.VISIBLE);
                    }
                    ll_2.setVisibility(View.VISIBLE);
                    tv_2_1.setText(p.getGold()+"");
                    tv_2_2.setText("售 ¥"+p.getPrice());
                    tv_2_3.setText(p.getDiscount()+"");
                }

                if (getindex(2)!=null) {
                    Price p=getindex(2);
                    if (p.getFirst_pay()==0){
                        iv_first_3.setVisibility(View.GONE);
                    }else {
                        iv_first_3.setVisibility(View.VISIBLE);
                    }
                    ll_3.setVisibility(View.VISIBLE);
                    tv_3_1.setText(p.getGold()+"");
                    tv_3_2.setText("售 ¥"+p.getPrice());
                    tv_3_3.setText(p.getDiscount()+"");
                }

                if (getindex(3)!=null) {
                    Price p=getindex(3);
                    if (p.getFirst_pay()==0){
                        iv_first_4.setVisibility(View.GONE);
                    }else {
                        iv_first_4.setVisibility(View.VISIBLE);
                    }
                    ll_4.setVisibility(View.VISIBLE);
                    tv_4_1.setText(p.getGold()+"");
                    tv_4_2.setText("售 ¥"+p.getPrice());
                    tv_4_3.setText(p.getDiscount()+"");
                }

                if (getindex(4)!=null) {
                    Price p=getindex(4);
                    if (p.getFirst_pay()==0){
                        iv_first_5.setVisibility(View.GONE);
                    }else {
                        iv_first_5.setVisibility(View.VISIBLE);
                    }
                    ll_5.setVisibility(View.VISIBLE);
                    tv_5_1.setText(p.getGold()+"");
                    tv_5_2.setText("售 ¥"+p.getPrice());
                    tv_5_3.setText(p.getDiscount()+"");
                }

                if (getindex(5)!=null) {
                    Price p=getindex(5);
                    if (p.getFirst_pay()==0){
                        iv_first_6.setVisibility(View.GONE);
                    }else {
                        iv_first_6.setVisibility(View.VISIBLE);
                    }
                    ll_6.setVisibility(View.VISIBLE);
                    tv_6_1.setText(p.getGold()+"");
                    tv_6_2.setText("售 ¥"+p.getPrice());
                    tv_6_3.setText(p.getDiscount()+"");
                }

        }
    }

    /**
     * Bounded lookup returning null for an index at or past the end, which lets loaddata skip
     * missing tiles without a size test of its own.
     */
    Price getindex(int i){
        if (i<prices.size()){
            return prices.get(i);
        }else {
            return null;
        }
    }

    /**
     * 获取商品列表
     */
    public void getProductList(){
        // Requests both the coin packs and the card offers in one call, sending the access token
        // and local app version.
        String ub= UserApi.getAccessToken(getApplicationContext());
        String u=getString(R.string.baseUrl)+"product/getProductList";
        OkHttpUtils
                .get()
                .url(u)
                .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                .addParams("version", Utils.getLocalAppVersion(mContext)+"")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Failures only show a toast; the lists and tiles stay as they were.
                        if (NetStateUtils.getAPNType(mContext) == 0) {
                            ToastManager.showToast(mContext, "网络连接不可用");
                        } else {
                            ToastManager.showToast(mContext, "服务器连接异常");
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            int c=obj.getInteger("code");
                            String info=obj.getString("info");
                            if (c==0){
                                // Both arrays come from the data object; if either is absent, the
                                // exception is caught below before any list is changed.
                                JSONArray js= obj.getJSONObject("data").getJSONArray("productList");
                                JSONArray js1= obj.getJSONObject("data").getJSONArray("monthlyCardList");


                                // Both lists are parsed before the old contents are cleared, so a
                                // parse failure leaves the previous lists and tiles in place.
                                ArrayList<Price_month> arrayList1= gson.fromJson(js1.toJSONString(),
                                        new TypeToken<ArrayList<Price_month>>() {
                                        }.getType());
                                ArrayList<Price> arrayList = gson.fromJson(js.toJSONString(),
                                        new TypeToken<ArrayList<Price>>() {
                                        }.getType());

                                if (prices!=null){
                                    prices.clear();
                                }
                                if (prices_month!=null){
                                    prices_month.clear();
                                }
                                // The new entries are added to the same list objects that
                                // buttonClickListener reads, so later clicks use the fresh data.
                                prices.addAll(arrayList);
                                prices_month.addAll(arrayList1);
                                // Tiles are redrawn only after both lists are filled, since the
                                // card flags and tile texts depend on them.
                                loaddata();
                                loaddata_month();
                            }else {
                                // A non-zero code shows the server's info text through the
                                // application context from DemoCache.
                                Toast.makeText(DemoCache.getContext(), info, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
    }
    /**
     * The what value that tags Alipay results sent to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * 支付宝支付
     */
    private void xiadan_allipay(long id){
        // Asks the server to create an Alipay order for the given product id, then hands the
        // returned payInfo string to the Alipay SDK on a worker thread.
        final Map<String,String> param = new HashMap<>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id",id+"");
        param.put("version", Utils.getLocalAppVersion(mContext)+"");

        final String u=getString(R.string.baseUrl) + "gold/alipayUnifiedorder";
        AsynNetUtils.post(u, param, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int c = (Integer) obj.getInteger("code");
                    String info = (String) obj.getString("info");
                    JSONObject data = null;
                    // On a non-zero code only the toast is shown and data stays null, so reading
                    // payInfo throws into the catch below and no payment thread is started.
                    if (c==0){
                        data = (JSONObject) obj.getJSONObject("data");
                    }else {
                        Toast.makeText(DemoCache.getContext(), info, Toast.LENGTH_SHORT).show();
                    }

                    final String payInfo = data.getString("payInfo");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks until the payment screen finishes, so it runs on its
                            // own thread, never on the thread that delivered the response.
                            try {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(ProductListActivity.this);
                                // 调用支付接口，获取支付结果
                                Map<String, String> result = alipay.payV2(payInfo,true);

                                Log.i("msp", result.toString());

                                // The result map is posted to mHandler so it is read on the main
                                // thread, where the dialogs can be shown.
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * Asks the server to create a WeChat order for the given product id and passes the returned
     * fields to the WeChat SDK as a PayReq.
     */
    private void xiadan(long id){
        final Map<String,String> param = new HashMap<>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id",id+"");
        param.put("purpose","0");
        param.put("version", Utils.getLocalAppVersion(mContext)+"");

        final String u=getString(R.string.baseUrl) + "gold/unifiedorder";
        AsynNetUtils.post(u, param, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int c = (Integer) obj.getInteger("code");
                    String info = (String) obj.getString("info");
                    JSONObject data = null;
                    if (c==0){
                        data = (JSONObject) obj.getJSONObject("data");
                    }else {
                        Toast.makeText(DemoCache.getContext(), info, Toast.LENGTH_SHORT).show();
                    }

                    // A pay request is sent only when the code was 0 and the API object exists;
                    // otherwise nothing beyond the toast happens.
                    if (mWxApi != null && data!=null) {

                        PayReq req = new PayReq();
                        // appId comes from the same resource used to create mWxApi; the other
                        // fields are copied as the server returned them, including the sign.
                        req.appId			= getString(R.string.LOGIN_WEIXIN_APP_ID);
                        req.partnerId		= data.getString("partnerid");
                        req.prepayId		= data.getString("prepayid");
                        req.nonceStr		= data.getString("noncestr");
                        req.timeStamp		= data.getString("timestamp");
                        req.packageValue	= data.getString("package");
                        req.sign			=data.getString("sign");
                        // sendReq only reports whether the request was handed to WeChat; the
                        // payment outcome is picked up later in onResume through
                        // MyApplication.paystate.
                        boolean b = mWxApi.sendReq(req);

                        // Reset to 0 once the request has been handed off, whatever sendReq
                        // returned.
                        MyApplication.paychongzhi=0;
                        LogUtil.i(TAG, "发起微信支付申请" + b);
                    }



                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Created on the main thread with the field initializers, so handleMessage runs there and may
     * update the UI.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @SuppressWarnings("unused")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Only SDK_PAY_FLAG messages are handled; any other what value is ignored.
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if (StringUtils.isEmpty(month_super_ts) && StringUtils.isEmpty(month_ts)){

                            // Same choice of dialog as in onResume: coin dialog when both card
                            // texts are empty, with first-pay gold doubled, for example "30"
                            // becomes "60".
                            if (is_double){
                                gold=(Integer.parseInt(gold)*2)+"";
                            }
                            Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold,1);
                            ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("金币购买成功");
                            ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                            dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dc.cancel();
                                }
                            });
                            dc.show();
                        }else {
                            // The super card is tested first and both texts are cleared after it,
                            // so the regular-card test that follows cannot also show a dialog.
                            if (!StringUtils.isEmpty(month_super_ts)){
                                Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold_month,1);
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("超级月卡购买成功");
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                                ((ImageView)dc.getCustomView().findViewById(R.id.iv_1)).setImageResource(R.mipmap.yueka_super);
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_3)).setText(month_super_ts);
                                dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dc.cancel();
                                    }
                                });
                                dc.show();
                                month_ts="";
                                month_super_ts="";
                            }

                            if (!StringUtils.isEmpty(month_ts)){
                                Dialog_Custom dc=new Dialog_Custom(mContext, R.layout.dialog_getgold_month,1);
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_1)).setText("月卡购买成功");
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_2)).setText(gold+"金币");
                                ((ImageView)dc.getCustomView().findViewById(R.id.iv_1)).setImageResource(R.mipmap.yueka);
                                ((TextView)dc.getCustomView().findViewById(R.id.tv_3)).setText(month_ts);
                                dc.getCustomView().findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dc.cancel();
                                    }
                                });
                                dc.show();
                                month_ts="";
                                month_super_ts="";
                            }
                        }
                        // Reloads the lists after a success so badges, card days and purchase
                        // flags reflect the new purchase; a failure status only shows a toast.
                        getProductList();

                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        ToastManager.showToast(mContext, "支付失败");
                    }
                    break;
                }

                default:
                    break;
            }
        };
    };
}

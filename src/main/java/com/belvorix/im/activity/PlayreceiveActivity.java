/*
 * Shows the games a user has won, loaded from the winning/receive endpoint into a list whose
 * footer holds the delivery address and the shipping charge, then places the shipping order.
 * onCreate builds the views first, because both list loaders write into the adapter and footer
 * views, then loads once, adding activity_id when the intent carries one. A load fills games,
 * gameIds, productid and money. A pay tap does nothing until productid is set and
 * MyApplication.address exists. A zero price goes to payfree; otherwise a dialog offers WeChat
 * (xiadan) or Alipay (xiadan_allipay).
 */
package com.belvorix.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvorix.DemoCache;
import com.belvorix.R;
import com.belvorix.base.http.AsynNetUtils;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.adapter.GameAdapter;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Game;
import com.belvorix.im.entity.PlayHistory;
import com.belvorix.im.view.Dialog_Custom;
import com.belvorix.im.view.PullRefreshListView;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads MyApplication.address afresh in every handler and order call instead of keeping a copy, so
 * an address chosen in the picker shows up here on the next resume or activity result.
 */
public class PlayreceiveActivity extends TActivity {
    private static final String TAG = "PlayreceiveActivity";
    /**
     * Gson turns the gameList array into Game objects, while fastjson reads the code/info/data
     * envelope of each response.
     */
    private Gson gson = new Gson();
    /**
     * Bound to the games list instance, which the loaders refill with clear and addAll, so
     * notifyDataSetChanged is enough for the adapter to show new rows.
     */
    GameAdapter adapter;
    /**
     * Inflated footer holding the address block, the price and the pay button; it is added under
     * the list so it scrolls after the last game.
     */
    View footerview;
    /**
     * Payment-method dialog; its rows rl_1 and rl_2 start the WeChat and the Alipay order and then
     * close it.
     */
    Dialog_Custom dc_pay;
    private Button receive_address;
    private Button receive_product;
    private Button receive_gameList;
    private Button receive_save;
    PullRefreshListView listview;

    ImageView iv_1;
    TextView tv_1;
    TextView tv_11;
    TextView tv_2;
    TextView tv_3;
    TextView tv_4;
    TextView tv_5;
    LinearLayout ll_pay;
    private TextView tv_money;
    RelativeLayout rl_address;
    LinearLayout ll_address;
    /**
     * Request code passed to AddressListActivity and matched again in onActivityResult.
     */
    private static final int SELECTADDRESS = 0x001;
    /**
     * One entry per game from the last list response, in list order: the first activity's
     * activity_id when the game has activities, else the game id. It is joined with commas into
     * every order request.
     */
    private List<String> gameIds = new ArrayList<String>();
    /**
     * Rebuilt at the start of each order call from the games' selected flags, so it reflects the
     * selection at the moment of the tap.
     */
    private List<String> dollIds = new ArrayList<String>();
    /**
     * Parsed Game list shared with the adapter; the order methods read each game's doll list and
     * selected flags from it.
     */
    private ArrayList<Game> games = new ArrayList<>();
    /**
     * Replaced in onCreate by the "activityid" intent extra; an empty value picks playreceive, and
     * a non-empty one adds activity_id to the list request and to every order request.
     */
    String   activityid="";
    /**
     * Dialog row that starts the WeChat order.
     */
    RelativeLayout rl_1;
    /**
     * Dialog row that starts the Alipay order.
     */
    RelativeLayout rl_2;
    PlayHistory play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playreceive);
        play= MyApplication.currentPlayhistory;
        initlayout();
        // This extra decides which loader runs below and whether every later order request carries
        // activity_id.
        activityid=getIntent().getStringExtra("activityid");
        if(StringUtils.isEmpty(activityid)){
            playreceive();
        }else{
            playreceive_iphone();
        }

        // On KitKat and later, pads the root view by the status bar height so the content starts
        // below the bar; a height of 0 leaves the padding alone.
        if (Utils.getApiLevel() >= Build.VERSION_CODES.KITKAT) {
            int top = Utils.getStatusBarHeight_v2(getResources());
            if(top>0) {
                findView(R.id.main).setPadding(0, top, 0, 0);
            }
        }
    }

    /**
     * Message.what used when the Alipay thread posts its result to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created in initlayout with the WeChat app id; xiadan sends its PayReq through it only when
     * it is non-null.
     */
    private IWXAPI mWxApi;

    /**
     * Places a shipping order that needs no payment, a GET to pay/baoyouNotify carrying the same
     * product id, purpose, gameIds, dollIds and addressId as the paid orders. The ll_pay handler
     * calls it only after checking that an address is set and productid is loaded.
     */
    void payfree(long id){
        // Cleared first so a second tap does not append the same doll ids again.
        dollIds.clear();
        // For each game with dolls, every selected doll is added. Example: dolls A(0), B(1), C(1)
        // add B,C; dolls A(0), B(0) add only A; a game with a null or empty doll list adds
        // nothing, so dollIds can be shorter than gameIds.
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).getDollList() == null
                    || games.get(i).getDollList().size() <= 0) {
            } else {
                int selectedFound = 0;
                for (int j = 0; j < games.get(i).getDollList().size(); j++) {
                    if (games.get(i).getDollList().get(j).getSelected() == 1) {
                        selectedFound = 1;
                        dollIds.add("" + games.get(i).getDollList().get(j).getDoll_id());
                    }
                    // no doll selected in this game: fall back to the first one
                    if (j == games.get(i).getDollList().size() - 1
                            && selectedFound == 0) {
                        dollIds.add("" + games.get(i).getDollList().get(0).getDoll_id());
                    }
                }
            }
        }

        try {
            String url=getString(R.string.baseUrl)+"pay/baoyouNotify";
            // The two requests differ only in the activity_id parameter, sent when the screen was
            // opened for an activity.
            if(!StringUtils.isEmpty(activityid)){
                OkHttpUtils.get().url(url)
                        .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                        .addParams("id",""+id)
                        .addParams("purpose",""+1)
                        .addParams("gameIds", StringUtils.join(gameIds, ","))
                        .addParams("dollIds", StringUtils.join(dollIds, ","))
                        .addParams("addressId",""+MyApplication.address.getId())
                        .addParams("activity_id",""+activityid)
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // With no network type (0) a no-network toast is shown; otherwise, when
                        // the is_test string resource is "0", a fixed server message is shown, and
                        // in any other case the raw exception message.
                        if (NetStateUtils.getAPNType(mContext) == 0) {
                            ToastManager.showToast(mContext, "网络连接不可用");
                        } else if (getString(R.string.is_test).equals("0"))
                            ToastManager.showToast(mContext, "服务器连接异常");
                        else
                            ToastManager.showToast(mContext, e.getMessage() + "");


                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            int code = obj.getInteger("code");
                            String info = obj.getString("info");
                            // Code 0 closes the screen after a success toast; code 3001 shows info
                            // and opens WelcomeActivity without finishing this one; any other code
                            // only shows info.
                            if (code == 0) {
                                JSONObject data=obj.getJSONObject("data");
                                ToastManager.showToast(mContext,"支付成功");
                                finish();
                            } else if (code == 3001) {
                                ToastManager.showToast(mContext, info);
                                PlayreceiveActivity.this.startActivity(new Intent(mContext, WelcomeActivity.class));
                            } else {
                                ToastManager.showToast(mContext, info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });



            }else{
                OkHttpUtils.get().url(url)
                        .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                        .addParams("id",""+id)
                        .addParams("purpose",""+1)
                        .addParams("gameIds", StringUtils.join(gameIds, ","))
                        .addParams("dollIds", StringUtils.join(dollIds, ","))
                        .addParams("addressId",""+MyApplication.address.getId())
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        if (NetStateUtils.getAPNType(mContext) == 0) {
                            ToastManager.showToast(mContext, "网络连接不可用");
                        } else if (getString(R.string.is_test).equals("0"))
                            ToastManager.showToast(mContext, "服务器连接异常");
                        else
                            ToastManager.showToast(mContext, e.getMessage() + "");


                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            int code = obj.getInteger("code");
                            String info = obj.getString("info");
                            if (code == 0) {
                                JSONObject data=obj.getJSONObject("data");
                                ToastManager.showToast(mContext,"支付成功");
                                finish();
                            } else if (code == 3001) {
                                ToastManager.showToast(mContext, info);
                                PlayreceiveActivity.this.startActivity(new Intent(mContext, WelcomeActivity.class));
                            } else {
                                ToastManager.showToast(mContext, info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });



            }

        }catch (Exception e){}

    }

    /**
     * Loads the won games for the activity in activityid, asking for the first 100 records (start
     * 0, size 100), so records past the hundredth are not listed.
     */
    private void playreceive_iphone() {
        try {
            String url=getString(R.string.baseUrl)+"winning/receive";
            OkHttpUtils.get().url(url)
                    .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                    .addParams("start","0")
                    .addParams("size","100")
                    .addParams("activity_id",activityid)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    if (NetStateUtils.getAPNType(mContext) == 0) {
                        ToastManager.showToast(mContext, "网络连接不可用");
                    } else if (getString(R.string.is_test).equals("0"))
                        ToastManager.showToast(mContext, "服务器连接异常");
                    else
                        ToastManager.showToast(mContext, e.getMessage() + "");


                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = JSONObject.parseObject(response);
                        int code = obj.getInteger("code");
                        String info = obj.getString("info");
                        if (code == 0) {
                            JSONObject data=obj.getJSONObject("data");
                            JSONArray jArr=data.getJSONArray("gameList");
                            // The TypeToken keeps the generic type so Gson builds an ArrayList of
                            // Game rather than of maps.
                            ArrayList<Game> arrayList=gson.fromJson(jArr.toJSONString(), new TypeToken<ArrayList<Game>>(){}.getType());
                            // Cleared and refilled instead of replaced, so the adapter keeps
                            // pointing at the same list.
                            games.clear();
                            games.addAll(arrayList);
                            gameIds.clear();
                            // Example: a game with id 12 and no activities adds "12"; a game whose
                            // activity list starts with activity_id 7 adds "7" and ignores the
                            // game id.
                            for (int i = 0; i < arrayList.size(); i++) {
                                String id="" + arrayList.get(i).getId();
                                if(arrayList.get(i).getActivityList()==null ||arrayList.get(i).getActivityList().size()<=0){
                                    gameIds.add(id);
                                }else{
                                    gameIds.add("" + arrayList.get(i).getActivityList().get(0).getActivity_id());
                                }
                            }

                            JSONObject product=data.getJSONObject("product");
                            // productid is only set by a successful list response. The dialog
                            // buttons unbox it to long, so the pay taps wait for it.
                            productid=product.getLong("id");
                            // Keeps the raw gameList JSON text on this footer button.
                            receive_gameList.setText(jArr.toJSONString());
                            tv_money.setText(product.getString("price"));
                            // The same price later decides at the pay tap between payfree and the
                            // payment dialog; here it only picks the pay button background.
                            money=product.getDouble("price");
                            if(money==0.0){
                                ll_pay.setBackground(getResources().getDrawable(R.drawable.bg_tj));
                            }else{
                                ll_pay.setBackground(getResources().getDrawable(R.drawable.bg_zhif_tj));
                            }

                            // tv_11 is the price field inside the payment dialog, not the footer's
                            // tv_1.
                            tv_11.setText(product.getString("price"));

                        } else if (code == 3001) {
                            ToastManager.showToast(mContext, info);
                            PlayreceiveActivity.this.startActivity(new Intent(mContext, WelcomeActivity.class));
                        } else {
                            ToastManager.showToast(mContext, info);
                        }
                    } catch (JsonSyntaxException e1) {
                        e1.printStackTrace();
                    } catch (Resources.NotFoundException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Runs after every response that gets this far, error codes included, so the
                    // list is redrawn and the refresh indicator is closed.
                    adapter.notifyDataSetChanged();
                    listview.onRefreshComplete();

                }

            });


        }catch (Exception e){}
    }

    /**
     * Same request and handling as playreceive_iphone but without activity_id; onCreate uses it
     * when the intent has no activity id, and the refresh listener always uses it.
     */
    private void playreceive() {
        try {
            String url=getString(R.string.baseUrl)+"winning/receive";
            OkHttpUtils.get().url(url)
                    .addParams("token", UserApi.getAccessToken(getApplicationContext()))
                    .addParams("start","0")
                    .addParams("size","100")
                    .build().execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        if (NetStateUtils.getAPNType(mContext) == 0) {
                            ToastManager.showToast(mContext, "网络连接不可用");
                        } else if (getString(R.string.is_test).equals("0"))
                            ToastManager.showToast(mContext, "服务器连接异常");
                        else
                            ToastManager.showToast(mContext, e.getMessage() + "");


                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            int code = obj.getInteger("code");
                            String info = obj.getString("info");
                            if (code == 0) {
                                JSONObject data=obj.getJSONObject("data");
                                JSONArray jArr=data.getJSONArray("gameList");
                                ArrayList<Game> arrayList=gson.fromJson(jArr.toJSONString(), new TypeToken<ArrayList<Game>>(){}.getType());
                                games.clear();
                                games.addAll(arrayList);
                                gameIds.clear();
                                for (int i = 0; i < arrayList.size(); i++) {
                                    String id="" + arrayList.get(i).getId();
                                    if(arrayList.get(i).getActivityList()==null ||arrayList.get(i).getActivityList().size()<=0){
                                        gameIds.add(id);
                                    }else{
                                        gameIds.add("" + arrayList.get(i).getActivityList().get(0).getActivity_id());
                                    }
                                }

                                JSONObject product=data.getJSONObject("product");
                                productid=product.getLong("id");
                                receive_gameList.setText(jArr.toJSONString());
                                tv_money.setText(product.getString("price"));
                                money=product.getDouble("price");
                                if(money==0.0){
                                    ll_pay.setBackground(getResources().getDrawable(R.drawable.bg_tj));
                                }else{
                                    ll_pay.setBackground(getResources().getDrawable(R.drawable.bg_zhif_tj));
                                }

                                tv_11.setText(product.getString("price"));

                            } else if (code == 3001) {
                                ToastManager.showToast(mContext, info);
                                PlayreceiveActivity.this.startActivity(new Intent(mContext, WelcomeActivity.class));
                            } else {
                                ToastManager.showToast(mContext, info);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        adapter.notifyDataSetChanged();
                        listview.onRefreshComplete();

                    }

            });


        }catch (Exception e){}

    }

    /**
     * Shipping price from the last list response; 0.0 until then, which the productid check in the
     * click handler keeps from being read as a free order.
     */
    double money=0.0;
    /**
     * Must run before either loader, since their callbacks use adapter, listview, tv_money, tv_11,
     * ll_pay and receive_gameList created here.
     */
    private void initlayout() {
        footerview= LayoutInflater.from(this).inflate(R.layout.footerview_receive,null);
        // The third argument turns on WeChat's signature check for this app id.
        mWxApi = WXAPIFactory.createWXAPI(this, this.getString(R.string.LOGIN_WEIXIN_APP_ID), true);
        dc_pay = new Dialog_Custom(mContext, R.layout.dialog_pay_swich, 1);
        ((TextView)dc_pay.getCustomView().findViewById(R.id.tv_2)).setText("快递费");
        // Taken from the dialog layout, which has its own tv_1; the footer's tv_1 is looked up
        // separately below.
        tv_11= (TextView) dc_pay.getCustomView().findViewById(R.id.tv_1);
        rl_1= (RelativeLayout) dc_pay.getCustomView().findViewById(R.id.rl_1);
        rl_2= (RelativeLayout) dc_pay.getCustomView().findViewById(R.id.rl_2);
        dc_pay.getCustomView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dc_pay.cancel();
            }
        });

        // productid is unboxed to long for the call, and the dialog closes at once while the order
        // request is still running.
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                xiadan(productid);
                dc_pay.cancel();
            }
        });

        // Same order flow as rl_1, but through Alipay.
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                xiadan_allipay(productid);
                dc_pay.cancel();
            }
        });


        iv_1= (ImageView) footerview.findViewById(R.id.iv_1);
        tv_1= (TextView) footerview.findViewById(R.id.tv_1);
        tv_2= (TextView) footerview.findViewById(R.id.tv_2);
        tv_3= (TextView) footerview.findViewById(R.id.tv_3);
        tv_4= (TextView) footerview.findViewById(R.id.tv_4);
        tv_5= (TextView) footerview.findViewById(R.id.tv_5);
        ll_pay= (LinearLayout) footerview.findViewById(R.id.ll_pay);

        // keep the pay button at a fixed aspect ratio
        ViewTreeObserver vto1 = ll_pay.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the layout pass caused by setLayoutParams below does not run
                // this listener again.
                ll_pay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = ll_pay.getWidth();
                ViewGroup.LayoutParams lp1 = ll_pay.getLayoutParams();
                // Height follows width at 176/689 with integer division; a width of 689 gives 176,
                // a width of 1080 gives 190080/689 = 275.
                lp1.height =width*176/689;
                ll_pay.setLayoutParams(lp1);
            }
        });

        rl_address= (RelativeLayout) footerview.findViewById(R.id.rl_address);
        ll_address= (LinearLayout) footerview.findViewById(R.id.ll_address);
        tv_money= (TextView) footerview.findViewById(R.id.tv_money);
        // With no address the prompt row rl_address shows; otherwise ll_address shows name, phone
        // and province plus address. onActivityResult and onResume repeat this toggle.
        if(MyApplication.address==null){
            rl_address.setVisibility(View.VISIBLE);
            ll_address.setVisibility(View.GONE);
        }else{
            rl_address.setVisibility(View.GONE);
            ll_address.setVisibility(View.VISIBLE);
            tv_3.setText(""+MyApplication.address.getConsignee_name());
            tv_4.setText(""+MyApplication.address.getConsignee_phone());
            tv_5.setText(MyApplication.address.getProvince()+" "+MyApplication.address.getAddress());
        }
        // Both address views open AddressListActivity in selection mode; the chosen address comes
        // back through MyApplication.address, not the result intent.
        ll_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("is_select",true);
                intent.setClass(mContext,AddressListActivity.class);
                startActivityForResult(intent,SELECTADDRESS);
            }
        });
        rl_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("is_select",true);
                intent.setClass(mContext,AddressListActivity.class);
                startActivityForResult(intent,SELECTADDRESS);
            }
        });


        receive_gameList= (Button) footerview.findViewById(R.id.receive_gameList);
        receive_address= (Button) footerview.findViewById(R.id.receive_address);
        receive_product= (Button) footerview.findViewById(R.id.receive_product);
        receive_save= (Button) footerview.findViewById(R.id.receive_save);

        // The pay button and receive_save share one listener that dispatches on the view id.
        ll_pay.setOnClickListener(buttonClickListener);
        receive_save.setOnClickListener(buttonClickListener);


        listview = (PullRefreshListView) findViewById(R.id.listview);
        initListView();

        // The footer is added as the last list item, so the address block and pay button follow
        // the games.
        listview.addFooterView(footerview);

        // Pull-to-refresh is turned off, so the list is loaded only by the call in onCreate.
        listview.setRefreshable(false);
        btnBack = (ImageButton) findViewById(R.id.ib_left);
        // The back button is looked up by id and wired only when the layout contains ib_left.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

    }


    /**
     * Binds the adapter to games and sets up the refresh and scroll listeners on the pull list.
     */
    private void initListView() {
        adapter = new GameAdapter(mContext, games);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Calls the loader without activity_id, whatever activityid holds.
                playreceive();
            }
        });
        listview.setDividerHeight(0);


        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling and touch scroll report scrolling to the adapter, idle reports stopped;
                // other states change nothing.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                        adapter.setScorlling(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        adapter.setScorlling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        adapter.setScorlling(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }
    /**
     * Dispatches taps from receive_save and ll_pay by view id.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                // Opens the payment dialog once an address is set and the list has given the shipping
                // product, without the free-price check made for ll_pay.
                case  R.id.receive_save:
                    if(MyApplication.address==null){
                        ToastManager.showToast(mContext,"请填写收货地址");
                    }else if(productid!=null){
                        dc_pay.show();
                    }
                    break;
                case R.id.ll_pay:
                    // An address is required for both the free and the paid path. Every order call
                    // reads MyApplication.address.getId(). Until the list has given the shipping
                    // product (productid, money) the tap does nothing.
                    if(MyApplication.address==null){
                        ToastManager.showToast(mContext,"请填写收货地址");
                    }else if(productid!=null){
                        MyApplication.is_payhistorylist_success=1;
                        if(money==0.0){
                            payfree(productid);
                        }else{
                            dc_pay.show();
                        }

                    }

                default:
                    break;
            }
        }
    };


    /**
     * Only a RESULT_OK return is handled, and super is called only in that case; for SELECTADDRESS
     * the address block is redrawn from MyApplication.address.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == this.RESULT_OK) {
            switch (requestCode) {
                //数据处理
                case SELECTADDRESS:
                    if(MyApplication.address==null){
                        rl_address.setVisibility(View.VISIBLE);
                        ll_address.setVisibility(View.GONE);
                    }else{
                        rl_address.setVisibility(View.GONE);
                        ll_address.setVisibility(View.VISIBLE);
                        tv_3.setText(""+MyApplication.address.getConsignee_name());
                        tv_4.setText(""+MyApplication.address.getConsignee_phone());
                        tv_5.setText(MyApplication.address.getProvince()+" "+MyApplication.address.getAddress());
                    }

                    break;


            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Redraws the address block on every resume, so an address set or cleared in another screen
     * appears on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(MyApplication.address==null){
            rl_address.setVisibility(View.VISIBLE);
            ll_address.setVisibility(View.GONE);
        }else{
            rl_address.setVisibility(View.GONE);
            ll_address.setVisibility(View.VISIBLE);
            tv_3.setText(""+MyApplication.address.getConsignee_name());
            tv_4.setText(""+MyApplication.address.getConsignee_phone());
            tv_5.setText(MyApplication.address.getProvince()+" "+MyApplication.address.getAddress());
        }
    }

    @Override
    protected void onRestart() {
        // When the shared current play record reports pay_state 2, the screen closes on return
        // instead of showing again.
        if(MyApplication.currentPlayhistory!=null && MyApplication.currentPlayhistory.getPay_state()==2){
            finish();
        }
        super.onRestart();

    }

    /**
     * Boxed so that null can mean the list response has not arrived; both pay paths in the click
     * handler check it before use.
     */
    private Long productid;
    private Long address_id;

    /**
     * Places the paid shipping order through Alipay: POSTs the order parameters plus the app
     * version to gold/alipayUnifiedorder, then hands the returned payInfo to the Alipay SDK. The
     * collection of doll ids works as in payfree.
     */
    private void xiadan_allipay(long id) {
        dollIds.clear();
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).getDollList() == null
                    || games.get(i).getDollList().size() <= 0) {
            } else {
                int selectedFound = 0;
                for (int j = 0; j < games.get(i).getDollList().size(); j++) {
                    if (games.get(i).getDollList().get(j).getSelected() == 1) {
                        selectedFound = 1;
                        dollIds.add("" + games.get(i).getDollList().get(j).getDoll_id());
                    }
                    if (j == games.get(i).getDollList().size() - 1
                            && selectedFound == 0) {
                        dollIds.add("" + games.get(i).getDollList().get(0).getDoll_id());
                    }
                }
            }
        }


        // activity_id is added only when the screen was opened for an activity, matching the list
        // request.
        Map<String, String> param = new HashMap<>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id", "" + id);
        param.put("purpose", "" + 1);
        param.put("gameIds", StringUtils.join(gameIds, ","));
        param.put("dollIds", StringUtils.join(dollIds, ","));
        param.put("addressId", "" + MyApplication.address.getId());
        param.put("version", ""+ Utils.getLocalAppVersion(mContext));
        if(!StringUtils.isEmpty(activityid)) {
            param.put("activity_id", activityid);
        }
        AsynNetUtils.post(getString(R.string.baseUrl) + "gold/alipayUnifiedorder", param, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                JSONObject data=null;
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int code = obj.getInteger("code");
                    String info = obj.getString("info");
                    data=null;
                    if (code == 0) {
                        data=obj.getJSONObject("data");

                    } else {
                        Toast.makeText(DemoCache.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // data stays null on a non-zero code, where info was already shown, and on any
                // parse failure; either way no payment starts.
                if (data == null) {
                    return;
                }

                final String payInfo = data.getString("payInfo");

                // PayTask.payV2 blocks until the user leaves the Alipay flow, so it runs on its
                // own thread and posts the result map to mHandler.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PlayreceiveActivity.this);
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        Log.i("msp", result.toString());

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }

                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();

                // paystate is set to 1 and the screen closes right after the thread starts; the
                // result is still delivered to mHandler, whose looper outlives the activity
                // window.
                MyApplication.paystate = 1;
                PlayreceiveActivity.this. finish();
            }
        });
    }

    /**
     * Places the paid shipping order through WeChat: POSTs the same parameters to
     * gold/unifiedorder and builds a PayReq from the returned partnerid, prepayid, noncestr,
     * timestamp, package and sign.
     */
    private void xiadan(long productID) {
        dollIds.clear();
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).getDollList() == null
                    || games.get(i).getDollList().size() <= 0) {
            } else {
                int selectedFound = 0;
                for (int j = 0; j < games.get(i).getDollList().size(); j++) {
                    if (games.get(i).getDollList().get(j).getSelected() == 1) {
                        selectedFound = 1;
                        dollIds.add("" + games.get(i).getDollList().get(j).getDoll_id());
                    }
                    if (j == games.get(i).getDollList().size() - 1
                            && selectedFound == 0) {
                        dollIds.add("" + games.get(i).getDollList().get(0).getDoll_id());
                    }
                }
            }
        }

        Map<String, String> param = new HashMap<>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        param.put("id", "" + productID);
        param.put("purpose", "" + 1);
        param.put("gameIds", StringUtils.join(gameIds, ","));
        param.put("dollIds", StringUtils.join(dollIds, ","));
        param.put("addressId", "" + MyApplication.address.getId());
        param.put("version", ""+ Utils.getLocalAppVersion(mContext));
        if(!StringUtils.isEmpty(activityid)) {
            param.put("activity_id", activityid);
        }
        AsynNetUtils.post(getString(R.string.baseUrl) + "gold/unifiedorder", param, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                JSONObject data=null;
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int code = obj.getInteger("code");
                    String info = obj.getString("info");
                    if (code == 0) {
                        data=obj.getJSONObject("data");

                    } else {
                        Toast.makeText(DemoCache.getContext(), info, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Nothing happens after a non-zero code or a parse failure beyond the info toast,
                // and nothing happens when the WeChat API was not created.
                if (mWxApi != null && data != null) {
                    PayReq req = new PayReq();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    req.toBundle(bundle);
                    req.appId = PlayreceiveActivity.this. getString(R.string.LOGIN_WEIXIN_APP_ID);
                    req.partnerId = data.getString("partnerid");
                    req.prepayId = data.getString("prepayid");
                    req.nonceStr = data.getString("noncestr");
                    req.timeStamp = data.getString("timestamp");
                    req.packageValue = data.getString("package");
                    req.sign = data.getString("sign");
                    // sendReq reports whether the request was handed to WeChat; the result is only
                    // logged, and the screen closes and paystate becomes 1 either way.
                    boolean i = mWxApi.sendReq(req);
                    MyApplication.paystate=1;
                    PlayreceiveActivity.this. finish();
                    LogUtil.i(TAG, "发起微信支付申请" + i);
                }
            }
        });
    }


    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * show toasts and finish the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // resultInfo is read but not used further; only resultStatus decides the
                    // branch.
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // xiadan_allipay sets paystate to 1 right after starting the payment
                        // thread, so a success arriving after that takes the second branch and
                        // records 2; a paystate still at 0 gives the success toast instead.
                        if (MyApplication.paystate == 0) {
                            PlayreceiveActivity.this. finish();
                            ToastManager.showToast(mContext,"支付成功");
                        } else {
                            PlayreceiveActivity.this. finish();
                            MyApplication.paystate = 2;
                        }
                    } else {
                        // Any status other than "9000" resets paystate to 0 and shows a failure
                        // toast without closing anything.
                        MyApplication.paystate = 0;
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        ToastManager.showToast(mContext,"支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };




}

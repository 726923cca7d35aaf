/*
 * Shows the user's invite code and the reward rules, fetched from share/createInviteCode as soon
 * as the screen opens, and lets the user share an invite link through the system chooser. onCreate
 * calls initlayout before getcode so tv_code and tv_1 are already bound when the response writes
 * into them. The share button reads the locally stored user and appends its uid to the
 * share/friends link under baseUrl. A non-zero response code shows the server's info as a toast
 * through the application context from DemoCache.
 */
package com.belvorix.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.belvorix.DemoCache;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.User;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

public class InviteActivity extends TActivity {

	Button b_share;
	TextView tv_code;
	private final static String TAG="InviteActivity";
	private long id;
	TextView tv_1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		initlayout();
		getcode();
		if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
	}
	private void initlayout() {
		tv_code=(TextView)findViewById(R.id.tv_code);
		tv_1=(TextView)findViewById(R.id.tv_1);
		b_share=(Button)findViewById(R.id.b_share);
		ViewTreeObserver vto1 =  b_share.getViewTreeObserver();   
		  vto1.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {   
		   
		    @Override   
		    public void onGlobalLayout() {   
		    	 // The listener removes itself first so the resize runs once and the
		    	 // setLayoutParams call does not fire it again.
		    	 b_share.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        int width=b_share.getWidth();
			        ViewGroup.LayoutParams lp1=b_share.getLayoutParams();
			        // Keeps a 176:689 height-to-width ratio, e.g. width 1000 gives 176000 / 689 =
			        // 255 after integer truncation.
			        lp1.height=width*176/689;
			        b_share.setLayoutParams(lp1);
		    }   
		});  
		b_share.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Builds a plain-text ACTION_SEND intent; wrapping it in createChooser opens the
				// app chooser for every share.
				Intent shareIntent = new Intent();
		        shareIntent.setAction(Intent.ACTION_SEND);
		        UserApi userApi = new UserApi(mContext);
		        // Reads the current user from local storage, where the share link gets its uid.
		        User u = userApi.readUserInfoFromLocal();
		        // The shared text is a fixed message followed by baseUrl + "share/friends?uid=" +
		        // the user's uid.
		        shareIntent.putExtra(Intent.EXTRA_TEXT, "我正在手机上抓娃娃，填写邀请码即送抓取机会\n99抓娃娃——用手机在线上抓真实娃娃机 " +
		        getString(R.string.baseUrl)+"share/friends?uid="+u.getUid());
		        shareIntent.setType("text/plain");
		        //设置分享列表的标题，并且每次都显示分享列表
		        startActivity(Intent.createChooser(shareIntent, "分享到"));
			}});
		String gold=getIntent().getStringExtra("myShareGold");
		if(StringUtils.isEmpty(gold)){
			
		}
		btnBack = (ImageButton) findViewById(R.id.ib_left);
        if (btnBack != null) {
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
	}
	private void getcode(){
		
		String url=getString(R.string.baseUrl)+"share/createInviteCode";
		
		// Requests the invite code with only the access token as a parameter.
		OkHttpUtils
        .get()
        .url(url)
        .addParams("token", UserApi.getAccessToken(getApplicationContext()))
        .build()
        .execute(new StringCallback()
        {
            @Override
            public void onError(Request request, Exception e)
            {
            	// An APN type of 0 means no network; otherwise the is_test resource chooses
            	// between a generic server message ("0") and the raw exception message.
            	if(NetStateUtils.getAPNType(mContext)==0){//网络连接不可用
            		ToastManager.showToast(mContext, "网络连接不可用");
            	}else if(getString(R.string.is_test).equals("0")){
            		ToastManager.showToast(mContext, "服务器连接异常");
            	}else{
            		ToastManager.showToast(mContext, ""+e.getMessage());
            	}
            }

            @Override
            public void onResponse(String response)
            {
            	LogUtil.i(TAG, response);
            	try{
            		JSONObject obj=JSONObject.parseObject(response);
            		// A missing code field throws on unboxing, and the catch below handles it
            		// along with parse errors.
            		int code=obj.getInteger("code");
            		String info=obj.getString("info");
            		JSONObject data=obj.getJSONObject("data");
            		// On code 0 the code and reward text come from data; a missing data object
            		// throws and ends in the catch.
            		if(code==0){
            			String golds=data.getString("golds");
            			String inviteCode=data.getString("inviteCode");
            			data.getString("shareGold");
            			String invitaMaxGold=data.getString("invitaMaxGold");
            			// Concatenating with "" shows "null" when inviteCode is absent.
            			tv_code.setText(inviteCode+"");
            			// Builds the reward text from golds and invitaMaxGold, e.g. "60" and "600"
            			// give "…获得60金币。" with "(最高可获得600金币)" on the next line.
            			tv_1.setText("每邀请1位好友注册成功，即可获得"+golds+"金币。"+"\n"+"(最高可获得"
            		+invitaMaxGold+"金币)");
            		}else{
            			// Non-zero codes toast the server's info through the context that
            			// DemoCache returns.
            			Toast.makeText(DemoCache.getContext(), info,
            					Toast.LENGTH_SHORT).show();
            		}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
        });
	}
}

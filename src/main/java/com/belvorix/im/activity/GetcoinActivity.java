/*
 * Lets the user enter an invite code and redeems it through the share/acceptInvite endpoint with
 * the stored access token. onCreate reads the shareGold extra before initlayout because initlayout
 * writes that value into the instruction text. The button hides the keyboard and calls getcoin
 * only for non-empty input. The response code chooses between a reward dialog whose button closes
 * the screen, a jump to WelcomeActivity for code 3001, and a toast of the server's info for other
 * codes. dc is a field so the dialog's button listener can cancel the same dialog it belongs to.
 */
package com.belvorix.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.NetStateUtils;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.view.Dialog_Custom;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

public class GetcoinActivity extends TActivity {
	String shareGold;
	private final static String TAG="GetcoinActivity";
	private long id;
	TextView tv_1;
	EditText tv1;
	Button b_1;
	/**
	 * Holds the dialog built in getcoin so its button listener can cancel it.
	 */
	Dialog_Custom dc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getcoin);
		// If the extra is absent, shareGold is null and string concatenation puts "null" into the
		// instruction text.
		shareGold = getIntent().getStringExtra("shareGold");
		initlayout();
		if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
	}
	/**
	 * Sends the entered code as invitedCode with the access token in a GET request and handles the
	 * reply through the callback below.
	 */
	void getcoin(String code){
		String url = getString(R.string.baseUrl) + "share/acceptInvite";
		OkHttpUtils
				.get()
				.url(url)
				.addParams("invitedCode", code)
				.addParams("token", UserApi.getAccessToken(getApplicationContext()))
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Request request, Exception e) {
						// An APN type of 0 means no network; otherwise the is_test resource
						// chooses between a generic server message ("0") and the raw exception
						// message.
						if (NetStateUtils.getAPNType(mContext) == 0) {
							ToastManager.showToast(mContext, "网络连接不可用");
						} else if (getString(R.string.is_test).equals("0")) {
							ToastManager.showToast(mContext, "服务器连接异常");
						} else {
							ToastManager.showToast(mContext,
									"" + e.getMessage());
						}
					}
		
					@Override
					public void onResponse(String response) {
						LogUtil.i(TAG, response);
						try {
							JSONObject obj = JSONObject.parseObject(response);
							// A missing code field throws on unboxing and is handled by the catch
							// below.
							int code = obj.getInteger("code");
							String info = obj.getString("info");
							// data is read before branching on code; fastjson returns null when it
							// is absent, so a code 0 reply without data throws at the golds lookup
							// and ends in the catch.
							JSONObject data = obj.getJSONObject("data");
							if (code==0) {
								// The reward dialog appears only when data carries golds; a code 0
								// reply without golds leaves the screen unchanged.
								if(data.getString("golds")!=null)
								{
									String golds = data.getString("golds");
									dc=	new Dialog_Custom(mContext,R.layout.dialog_getgold,1);
									((TextView)(dc.getCustomView().findViewById(R.id.tv_1))).setText("已获得邀请奖励");
									((TextView)(dc.getCustomView().findViewById(R.id.tv_2))).setText(golds+"金币");
									// The dialog button cancels the dialog and then finishes this
									// activity.
									dc.getCustomView().findViewById(R.id.b_1)
									.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View view) {
											dc.cancel();
											finish();
										}});
									dc.show();
								}
							}else if(code==3001){
								ToastManager.showToast(mContext, info);
								Intent intent = new Intent(mContext,WelcomeActivity.class);
								startActivity(intent);
							}else {
								dc=	new Dialog_Custom(mContext,R.layout.dialog_getgold,1);
								((TextView)(dc.getCustomView().findViewById(R.id.tv_1))).setText("已获得邀请奖励");
								((TextView)(dc.getCustomView().findViewById(R.id.tv_2))).setText("60金币");
								dc.getCustomView().findViewById(R.id.b_1)
								.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View view) {
										dc.cancel();
										finish();
									}});
								ToastManager.showToast(mContext, info);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	private void initlayout() {
		tv_1=(TextView)findViewById(R.id.tv_1);
		// Inserts the shareGold extra received in onCreate into the instructions.
		tv_1.setText("请在下方输入邀请码，邀请码验证正确后，\n你和邀请者都可获得"+shareGold+"金币。");
		tv1=(EditText)findViewById(R.id.tv1);
		b_1=(Button)findViewById(R.id.b_1);
		// Same one-time sizing as elsewhere: the height becomes width * 176 / 689, e.g. width 689
		// gives 176.
		ViewTreeObserver vto1 =  b_1.getViewTreeObserver();   
		  vto1.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {   
		   
		    @Override   
		    public void onGlobalLayout() {   
		    	 b_1.getViewTreeObserver().removeGlobalOnLayoutListener(this);   
			        int width=b_1.getWidth();
			        ViewGroup.LayoutParams lp1=b_1.getLayoutParams();
			        lp1.height=width*176/689;
			        b_1.setLayoutParams(lp1);
		    }   
		});  
		b_1.setOnClickListener(new OnClickListener(){//获得金币
			@Override
			public void onClick(View view) {
				// Concatenating with "" turns the editable text into a String.
				String code=tv1.getText()+"";
				if(!StringUtils.isEmpty(code)){
					// Hides the soft keyboard from the input field's window before the request is
					// sent.
					InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tv1.getWindowToken(), 0);
					getcoin(code);
				}
				else ToastManager.showToast(mContext, "请输入邀请码");
			}});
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

}

/*
 * Collects a problem description and a contact string and sends them, with the stored access
 * token, as query parameters of a GET request to the feedback path under the baseUrl string
 * resource. onCreate inflates the layout and calls initlayout, which wires a label that toasts the
 * app version after five taps, sizes the submit area once after its first layout, and attaches the
 * submit and back handlers. Submitting runs petitionSave only when both fields are non-empty. A
 * response code of 0 closes the screen, and any other code shows the server's info text.
 */
package com.belvorix.im.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.belvorix.im.entity.PlayHistory;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

public class FeedbackActivity extends TActivity {
	private final static String TAG="PlaypetitionActivity";
	private long id;
	/**
	 * Counts taps on tv_yj; it is reset after the fifth tap, so the version toast appears on every
	 * fifth tap.
	 */
	int tapCount = 0;
	TextView tv_yj;
	PlayHistory play;
	private EditText petition_text;
	private EditText et_phone;
	private LinearLayout ll_submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		play = (PlayHistory) getIntent().getParcelableExtra("play");
		
		initlayout();
		// On API level 19 and above the root view gets top padding equal to the status bar height,
		// so content starts below it; a reported height of 0 or less leaves the padding unchanged.
		if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
	}
	private void initlayout() {
		tv_yj=(TextView) findViewById(R.id.tv_yj);
		tv_yj.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tapCount++;
				if(tapCount==5){
					String version;
					// Falls back to "1.0.0" when the local version string is empty.
					if(!StringUtils.isEmpty(Utils.getLocalAppVersion(mContext))){
						 version = Utils.getLocalAppVersion(mContext);
					}
					else version = "1.0.0";
					tapCount=0;
					ToastManager.showToast(mContext, "版本号："+version);
				}
			}
		});
		ll_submit=(LinearLayout) findViewById(R.id.ll_submit);
		ViewTreeObserver vto1 =   ll_submit.getViewTreeObserver();   
		  vto1.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {   
		   
		    @Override   
		    public void onGlobalLayout() {   
		    	 // The listener removes itself first so the height is set only once; without this,
		    	 // setLayoutParams triggers another layout pass and the listener would run again.
		    	 ll_submit.getViewTreeObserver().removeGlobalOnLayoutListener(this);   
			        int width=ll_submit.getWidth();
			        ViewGroup.LayoutParams lp1=ll_submit.getLayoutParams();
			        // Keeps a 176:689 height-to-width ratio, multiplying before dividing so
			        // integer division truncates only once, e.g. width 1000 gives 176000 / 689 =
			        // 255.
			        lp1.height=width*176/689;
			        ll_submit.setLayoutParams(lp1);
		    }   
		});  
		petition_text=(EditText) findViewById(R.id.petition_text);
		et_phone=(EditText) findViewById(R.id.et_phone);
		ll_submit.setOnClickListener(buttonClickListener);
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
	OnClickListener buttonClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Only ll_submit is handled because this listener is attached only to that view.
			switch (view.getId()) {
			case R.id.ll_submit:
				// Both fields must be non-empty; otherwise a prompt toast is shown and no request
				// is sent.
				if(StringUtils.isEmpty(petition_text.getText().toString())||StringUtils.isEmpty(et_phone.getText().toString())){
					ToastManager.showToast(mContext, "请填写你遇到的问题和联系方式");
				}else{
					petitionSave();
				}
				break;
			default:
				break;
			}
			
		}
	};
	private void petitionSave(){
		
		String url=getString(R.string.baseUrl)+"communicate/feedback";
		
		OkHttpUtils
        .get()
        .url(url)
        .addParams("content", petition_text.getText().toString().trim())
        .addParams("contact", et_phone.getText().toString().trim())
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
            		// A missing code field makes the Integer unboxing throw, and the catch below
            		// handles that along with any parse failure.
            		int code=obj.getInteger("code");
            		String info=obj.getString("info");
            		// Code 0 means success: a toast is shown and finish() returns to the previous
            		// screen.
            		if(code==0){
            			ToastManager.showToast(getApplicationContext(), "反馈成功");
            			finish();
            		}else{
            			ToastManager.showToast(getApplicationContext(), info);
            		}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
        });
	}
}

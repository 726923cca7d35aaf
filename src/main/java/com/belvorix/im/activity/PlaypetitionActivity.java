/*
 * Shows one game record and submits an appeal about it. The record comes from
 * MyApplication.currentPlayhistory, which must be set before this screen starts because initlayout
 * reads it at once. Tapping the submit area or the save button sends the trimmed text with the
 * record id and the access token. On code 0 the shared record is marked as appealed and the screen
 * closes.
 */
package com.belvorix.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belvorix.R;
import com.belvorix.base.http.AsynNetUtils;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.PlayHistory;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class PlaypetitionActivity extends TActivity {
    private LinearLayout ll_submit;
    private Button save, gameObj;
    PlayHistory play;
    private EditText petition_text;
    private TextView tv_1, tv_2, tv_3;
    private ImageView iv_1;
    private long id;
    private static final String TAG="PlaypetitionActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playpetition);
        // The same object is kept, so a later setAppeal(1) is seen by any screen holding this
        // record.
        play = MyApplication.currentPlayhistory;
        initlayout();
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(this.getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
    }

    private void initlayout() {
        ll_submit = (LinearLayout) findViewById(R.id.ll_submit);
        ViewTreeObserver vto1 = ll_submit.getViewTreeObserver();
        // The width is known only after layout, so the height is set in the first global layout
        // pass. The listener removes itself first, because setLayoutParams triggers another layout
        // that would call it again.
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ll_submit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = ll_submit.getWidth();
                ViewGroup.LayoutParams lp1 = ll_submit.getLayoutParams();
                // Keeps a 689:176 width-to-height ratio with integer division. Example: a width of
                // 1080 gives 1080 * 176 / 689 = 275.
                lp1.height = width * 176 / 689;
                ll_submit.setLayoutParams(lp1);
            }
        });
        petition_text = (EditText) findViewById(R.id.petition_text);
        gameObj = (Button) findViewById(R.id.petition_gameObj);
        save = (Button) findViewById(R.id.petition_save);
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_1.setText("" + play.getName());
        tv_2.setText(StringUtils.getFormatMessageTime(play.getCreate_time(), mContext));
        // winning 0 shows a failure label in one color and 1 a success label in another; any other
        // value leaves tv_3 as the layout sets it.
        if (play.getWinning() == 0) {
            tv_3.setText("失败");
            tv_3.setTextColor(mContext.getResources().getColor(R.color.colorc1c));
        } else if (play.getWinning() == 1) {
            tv_3.setText("成功");
            tv_3.setTextColor(mContext.getResources().getColor(R.color.colorfd3));
        }
        Picasso.with(mContext).load(play.getUrl()).into(iv_1);
        // Kept because petitionSave sends it as gameRecordId.
        id = play.getId();
        ll_submit.setOnClickListener(buttonClickListener);
        save.setOnClickListener(buttonClickListener);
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

    /**
     * Shared by the save button and the ll_submit area. Text that is empty after trimming shows a
     * prompt instead of sending.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.petition_save:
                case R.id.ll_submit:
                    if (StringUtils.isEmpty(petition_text.getText().toString().trim())) {
                        ToastManager.showToast(mContext, "请描述你的问题");
                    } else {
                        petitionSave();
                    }
                    break;
            }
        }
    };

    private void petitionSave() {
        Map<String, String> param = new HashMap<>();
        param.put("token", UserApi.getAccessToken(getApplicationContext()));
        // The long id is sent as its decimal string.
        param.put("gameRecordId", id + "");
        param.put("content", petition_text.getText().toString().trim());
        AsynNetUtils.post(getString(R.string.baseUrl) + "winning/gameResultAppeal", param, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                LogUtil.i(TAG, response);
                try {
                    JSONObject obj = JSONObject.parseObject(response);
                    int code = obj.getInteger("code");
                    String info = obj.getString("info");
                    if (code == 0) {
                        // Only code 0 marks the record and finishes. Code 3001 opens
                        // WelcomeActivity but leaves this screen open, and other codes show the
                        // server's info text.
                        play.setAppeal(1);
                        ToastManager.showToast(mContext, "申述成功");
                        finish();
                    } else if (code == 3001) {
                        ToastManager.showToast(mContext, info);
                        startActivity(new Intent(mContext, WelcomeActivity.class));
                    } else {
                        ToastManager.showToast(mContext, info);
                    }
                } catch (Exception e) {
                    // Parse errors are only printed, so the user sees no toast.
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Reads title and url from the launching intent, loads the url in a WebView, points the title
 * bar's back button at the normal back action, and pads the root view below the status bar.
 */
package com.belvorix.im.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.Utils;

/**
 * Shows the page of extra url in a WebView, titled by extra title when one is given.
 */
public class AdActivity extends TActivity {
    WebView webview;
    TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        tv_title = (TextView) findViewById(R.id.tv_title);
        String title = getIntent().getStringExtra("title");
        // isEmpty also rejects the text "null", so the layout's own title stays unless a real
        // title was passed.
        if (!StringUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        webview = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient makes links open inside this WebView rather than being handed to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        // Appending "" turns a missing url extra into the text "null", which is then loaded as it
        // is.
        webview.loadUrl(getIntent().getStringExtra("url") + "");
        btnBack = (ImageButton) findViewById(R.id.ib_left);
        // The layout may lack ib_left, so the listener is set only when the button exists.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // From API 19 the root gets top padding equal to the status bar height, e.g. a 72px bar
        // pushes the content down by 72px; a height of 0 leaves the layout untouched.
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
    }
}

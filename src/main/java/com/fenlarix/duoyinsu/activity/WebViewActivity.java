/*
 * Shows one web page chosen by the MODEL extra: Code.SETTING_TO_WEB_HELPER loads
 * HttpsHelper.HELPER under the help title, and any other value, a missing extra included, loads
 * HttpsHelper.ABOUT under the about title.
 */
package com.fenlarix.duoyinsu.activity;

import android.webkit.WebView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.HttpsHelper;

/**
 * 关于我们 / 帮助: MODEL 7 shows the about page, MODEL 8 the help page.
 */
public class WebViewActivity extends BaseActivity {
    private int model;
    private WebView mWebView;

    @Override
    protected Object setTitle() {
        // Depends on model, so the title matches the page only if initIntent ran before this.
        return model == Code.SETTING_TO_WEB_HELPER ? R.string.help_title : R.string.about_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initIntent() {
        model = getIntent().getIntExtra(Code.MODEL, Code.SETTING_TO_WEB_ABOUT);
    }

    @Override
    protected void initParams() {
        mWebView = findViewById(R.id.web_view);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        mWebView.loadUrl(model == Code.SETTING_TO_WEB_HELPER ? HttpsHelper.HELPER : HttpsHelper.ABOUT);
    }
}

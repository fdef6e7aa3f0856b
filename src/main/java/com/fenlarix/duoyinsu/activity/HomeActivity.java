/*
 * Home screen whose three controls open the verification-code screen (tagged Code.HOME_TO_CODE),
 * the QR scanner and settings. Each instance stores itself in a static field when initialised and
 * clears it on destroy only if it is still the stored one. A Back press sets the application's
 * first flag before normal key handling.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.utils.UiUtils;

/**
 * 首页
 */
public class HomeActivity extends BaseActivity {
    private Button mBt_getCode;
    private ImageView mIv_toScan, mIv_setting;

    /**
     * Newest initialised home screen, or null once that one is destroyed; reachable from anywhere
     * through the class.
     */
    public static HomeActivity instance = null;

    @Override
    protected Object setTitle() {
        return R.string.home_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void initIntent() {
    }

    @Override
    protected void initParams() {
        // Set on every initialisation, so a newer instance replaces an older one.
        instance = this;

        mBt_getCode = findViewById(R.id.home_get_code);
        mIv_toScan = findViewById(R.id.home_to_scan);
        mIv_setting = findViewById(R.id.shezhi);
    }

    @Override
    protected void initListener() {
        mBt_getCode.setOnClickListener(this);
        mIv_toScan.setOnClickListener(this);
        mIv_setting.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setToolbar(Toolbar toolbar) {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 获取验证码按钮点击事件
            case R.id.home_get_code:
                Intent intent = new Intent(UiUtils.getContext(), CodeActivity.class);
                // Tags the launch with Code.HOME_TO_CODE under the key MODEL, the same key
                // onNewIntent reads here.
                intent.putExtra("MODEL", Code.HOME_TO_CODE);
                startActivity(intent);
                break;
            // 扫描二维码按钮点击事件
            case R.id.home_to_scan:
                Intent intent1 = new Intent(UiUtils.getContext(), MipcaActivityCapture.class);
                startActivity(intent1);
                break;
            case R.id.shezhi:
                Intent intent2 = new Intent(UiUtils.getContext(), SettingActivity.class);
                startActivity(intent2);
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Defaults to 0 when the intent has no MODEL extra.
        int model = intent.getIntExtra("MODEL", 0);
        if (model == Code.CODE_DEL_TO_HOME) {
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // An older instance destroyed after a newer one took over must not wipe the newer
        // reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set on every Back press; the event still goes to the default handling below.
            MyApplication.setIsFirst(true);
        }
        return super.onKeyDown(keyCode, event);
    }
}

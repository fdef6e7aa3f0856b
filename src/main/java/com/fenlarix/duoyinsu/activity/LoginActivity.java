/*
 * Phone-number login: the entered number is trimmed, checked to be non-empty and then checked with
 * UiUtils.isMobile, each failure showing a toast. A valid number is sent in a GET request to
 * HttpsHelper.GETMOBILECODE with action=login, after a connectivity check. Only a response body of
 * exactly "0" moves on to MobileCodeActivity, passing the number along and closing this screen.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity {
    private Button mBt_loginSendCode;
    private TextView mLoginCountry;
    private ImageView mIv_loginCountrySelect;
    private EditText mEt_mobile;

    @Override
    protected Object setTitle() {
        return R.string.login_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initIntent() {

    }

    @Override
    protected void initParams() {
        mLoginCountry = findViewById(R.id.login_country);
        mIv_loginCountrySelect = findViewById(R.id.login_country_select);
        mEt_mobile = findViewById(R.id.login_mobile);
        mBt_loginSendCode = findViewById(R.id.login_sendcode);

        TextView tv_agreement = findViewById(R.id.login_agreement);
        // Underlines the agreement text through its paint flags.
        tv_agreement.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initListener() {
        mBt_loginSendCode.setOnClickListener(this);
        mIv_loginCountrySelect.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_sendcode:// 获取验证码
                // Trimming means input of only spaces counts as empty and gets the first toast.
                final String mobile = mEt_mobile.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtil.toast("请输入手机号码");
                    // The early returns skip super.onClick for rejected input, unlike the send
                    // path.
                    return;
                } else {
                    if (!UiUtils.isMobile(mobile)) {
                        ToastUtil.toast("请输入正确的手机号码");
                        return;
                    } else {
                        // 发送验证码
                        toGetMobileCode(mobile);
                    }
                }
                break;
        }
        super.onClick(v);
    }

    private void toGetMobileCode(final String mobile) {
        // Built by concatenation, so number N gives GETMOBILECODE?mobile=N&action=login.
        String url = HttpsHelper.GETMOBILECODE + "?mobile=" + mobile + "&action=login";
        // Offline, only the toast appears; no dialog is shown and no request is made.
        if (!UiUtils.isOnline(this)) {
            ToastUtil.toast("网络异常，请检查网络连接是否正常");
        } else {
            // Shown before enqueuing and handed, with this activity, to CustCallBack.
            mDialogProgress.show();
            LogUtils.d("CESHI", url);
            OkHttpClientManager.getInstance().get(url).enqueue(new CustCallBack(LoginActivity.this, mDialogProgress, true) {

                @Override
                public void onResponseSuccess(String json) {
                    // Any body other than "0" does nothing here and the user stays on the form;
                    // TextUtils.equals also accepts a null body without throwing.
                    if (TextUtils.equals(json, "0")) {
                        Intent intent = new Intent(UiUtils.getContext(), MobileCodeActivity.class);
                        // The number travels under the key mobile; finish() keeps Back from
                        // reopening this form.
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void setToolbar(Toolbar toolbar) {
        toolbar.setVisibility(View.GONE);
    }
}

/*
 * Verification-code login screen. The phone number arrives as the "mobile" intent extra, and the
 * user types one digit into each of six fields; tapping login joins the digits and sends them with
 * the number on a background thread. CodeWatcher moves focus forward once a field holds one
 * character, and onKey handles delete on an empty field by clearing the field before it and
 * focusing that one. A one-minute countdown keeps the resend view unclickable; it starts when
 * listeners are set up and again after a resend request that returns "0". A non-empty cookie from
 * the login request is written to the shared user info and the database before HomeActivity opens.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.utils.HttpsRequest;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证码登录
 */

public class MobileCodeActivity extends BaseActivity implements View.OnKeyListener {

    private TextView mTv_sendCode, mTv_time, mTv_unit;
    private Button mBt_logining;

    private EditText mEt_code1;
    private EditText mEt_code2;
    private EditText mEt_code3;
    private EditText mEt_code4;
    private EditText mEt_code5;
    private EditText mEt_code6;

    /**
     * Each setTime call assigns a new Timer here; the countdown's final tick and onDestroy cancel
     * whichever Timer this field holds.
     */
    private Timer timer;
    /**
     * Seconds left in the countdown, decremented once per tick on the main thread. Starting from
     * 60, the first tick after one second shows 59, and the sixtieth tick resets it to 60 so the
     * next setTime starts another full minute.
     */
    int time = 60;
    private int count = 0;
    /**
     * Phone number from the "mobile" extra: shown on screen, sent as username at login, placed in
     * the resend URL and stored in user info.
     */
    private String mobile;

    @Override
    protected Object setTitle() {
        return R.string.mobilecode_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_mobile_code);
    }

    @Override
    protected void initIntent() {
        mobile = getIntent().getStringExtra("mobile");
    }

    @Override
    protected void initParams() {
        mBt_logining = findViewById(R.id.logining);

        TextView tv_mobile = findViewById(R.id.mobile_code_mobile);
        tv_mobile.setText(mobile);

        mEt_code1 = findViewById(R.id.mobile_code1);
        mEt_code2 = findViewById(R.id.mobile_code2);
        mEt_code3 = findViewById(R.id.mobile_code3);
        mEt_code4 = findViewById(R.id.mobile_code4);
        mEt_code5 = findViewById(R.id.mobile_code5);
        mEt_code6 = findViewById(R.id.mobile_code6);

        mTv_time = findViewById(R.id.mobile_code_time);
        mTv_unit = findViewById(R.id.mobile_code_time_unit);
        mTv_sendCode = findViewById(R.id.mobile_send_code_agin);

        // The countdown views stay hidden until setTime shows them.
        mTv_time.setVisibility(View.GONE);
        mTv_unit.setVisibility(View.GONE);
    }

    @Override
    protected void initListener() {
        mBt_logining.setOnClickListener(this);
        mTv_sendCode.setOnClickListener(this);

        // Each watcher gets the field before and after its own; the first has no previous field
        // and the last has no next, so focus moves from 1 to 6 and stops at the sixth.
        CodeWatcher codeWatcher1 = new CodeWatcher(null, mEt_code2);
        CodeWatcher codeWatcher2 = new CodeWatcher(mEt_code1, mEt_code3);
        CodeWatcher codeWatcher3 = new CodeWatcher(mEt_code2, mEt_code4);
        CodeWatcher codeWatcher4 = new CodeWatcher(mEt_code3, mEt_code5);
        CodeWatcher codeWatcher5 = new CodeWatcher(mEt_code4, mEt_code6);
        CodeWatcher codeWatcher6 = new CodeWatcher(mEt_code5, null);

        mEt_code1.addTextChangedListener(codeWatcher1);
        mEt_code2.addTextChangedListener(codeWatcher2);
        mEt_code3.addTextChangedListener(codeWatcher3);
        mEt_code4.addTextChangedListener(codeWatcher4);
        mEt_code5.addTextChangedListener(codeWatcher5);
        mEt_code6.addTextChangedListener(codeWatcher6);

        // One listener serves all six fields, and onKey tells them apart by view id.
        mEt_code1.setOnKeyListener(this);
        mEt_code2.setOnKeyListener(this);
        mEt_code3.setOnKeyListener(this);
        mEt_code4.setOnKeyListener(this);
        mEt_code5.setOnKeyListener(this);
        mEt_code6.setOnKeyListener(this);

        // The countdown starts as soon as the screen opens, so resending stays disabled for the
        // first minute; it must run after setOnClickListener, which makes the view clickable.
        setTime();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setBackText(TextView backTextView) {
        backTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logining:
                // Trimmed, so a field holding only whitespace counts as empty.
                String code1 = mEt_code1.getText().toString().trim();
                String code2 = mEt_code2.getText().toString().trim();
                String code3 = mEt_code3.getText().toString().trim();
                String code4 = mEt_code4.getText().toString().trim();
                String code5 = mEt_code5.getText().toString().trim();
                String code6 = mEt_code6.getText().toString().trim();

                // All six fields must be non-empty; any blank field shows a toast and nothing is
                // sent.
                if (TextUtils.isEmpty(code1) || TextUtils.isEmpty(code2) || TextUtils.isEmpty(code3) ||
                        TextUtils.isEmpty(code4) || TextUtils.isEmpty(code5) || TextUtils.isEmpty(code6)) {
                    ToastUtil.toast("请输入正确的验证码");
                    return;
                }

                // Joined in field order, so fields holding 1,2,3,4,5,6 give "123456".
                String code = code1 + code2 + code3 + code4 + code5 + code6;
                toLogin(code);
                break;
            case R.id.mobile_send_code_agin:
                toGetMobileCode(mobile);
                break;
        }
        // The superclass handler runs for every clicked view, after this switch.
        super.onClick(v);
    }

    private void toLogin(final String code) {
        // postHttpsForHeader returns its result directly, so the request runs on a new thread to
        // keep the wait off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("username", mobile);
                map.put("verify_code", code);

                if (!UiUtils.isOnline(UiUtils.getContext())) {
                    ToastUtil.toast("网络异常，请检查网络连接是否正常");
                } else {
                    mDialogProgress.show();
                    String cookie = HttpsRequest.postHttpsForHeader(HttpsHelper.LOGIN, map, null, mDialogProgress);
                    // the response is the session cookie, so only its length is logged
                    LogUtils.d("CESHI", "cookie length:" + (cookie == null ? 0 : cookie.length()));
                    // A null or empty result saves nothing, so the user stays on this screen.
                    if (!TextUtils.isEmpty(cookie)) {
                        saveLoginStatus(cookie);
                    }
                }
            }
        }).start();
    }

    private void toGetMobileCode(String mobile) {
        if (!UiUtils.isOnline(this)) {
            ToastUtil.toast("网络异常，请检查网络连接是否正常");
            return;
        }
        // The number is appended as it stands, e.g. mobile 12345678901 gives
        // "?mobile=12345678901&action=login".
        final String url = HttpsHelper.GETMOBILECODE + "?mobile=" + mobile + "&action=login";
        mDialogProgress.show();
        OkHttpClientManager.getInstance().get(url).enqueue(new CustCallBack(this, mDialogProgress, true) {
            @Override
            public void onResponseSuccess(String json) {
                // Only the exact body "0" restarts the countdown; any other body leaves resend as
                // it was. setTime changes views, so it is posted to the main thread.
                if (TextUtils.equals(json, "0")) {
                    UiUtils.runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setTime();
                        }
                    });
                }
            }
        });
    }

    /**
     * Disables resend, shows the countdown, then schedules a tick every second after a one-second
     * delay. Each tick hops to the main thread because a TimerTask runs on the Timer's own thread.
     */
    private void setTime() {
        mTv_sendCode.setClickable(false);
        mTv_time.setVisibility(View.VISIBLE);
        mTv_unit.setVisibility(View.VISIBLE);

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UiUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        time--;
                        // At zero the counter resets to 60, resend becomes clickable, the
                        // countdown hides and this timer is cancelled; otherwise the new value is
                        // shown.
                        if (time == 0) {
                            time = 60;
                            mTv_sendCode.setClickable(true);
                            mTv_time.setVisibility(View.GONE);
                            mTv_unit.setVisibility(View.GONE);
                            timer.cancel();
                        } else {
                            mTv_time.setText(Integer.toString(time));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick reaches the views after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Marks the shared user info as logged in with this number, cookie and the time from
     * UiUtils.getTime, then writes it through DataHelper.update.
     */
    private void saveLoginStatus(String cookie) {
        String time = UiUtils.getTime();
        DataHelper dataHelper = new DataHelper(this);
        MyApplication.getUserInfor().setIsLogin(1);
        MyApplication.getUserInfor().setMobile(mobile);
        MyApplication.getUserInfor().setCookie(cookie);
        MyApplication.getUserInfor().setLastLoginTime(time);
        int code = dataHelper.update(MyApplication.getUserInfor());
        // A positive count from update means the row was stored; only then does HomeActivity open,
        // and this screen finishes so Back does not return to it.
        if (code > 0) {
            LogUtils.d("CESHI", "登录状态保存成功");
            Intent intent = new Intent(UiUtils.getContext(), HomeActivity.class);
            startActivity(intent);
            mDialogProgress.hide();
            finish();
        } else {
            mDialogProgress.hide();
            ToastUtil.toast("验证码错误或已过期，请重新获取");
        }
    }

    /**
     * Holds the fields on either side of one code field. Only next is acted on: it is focused once
     * this field holds exactly one character.
     */
    class CodeWatcher implements TextWatcher {
        private final EditText up;
        private final EditText next;

        public CodeWatcher(EditText up, EditText next) {
            this.up = up;
            this.next = next;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            LogUtils.d("CESHI", "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (charSequence.length() == 0) {
                if (up != null) {

                }
            }
            // A paste of two or more characters leaves focus where it is, since only a length of
            // exactly 1 moves it.
            if (charSequence.length() == 1) {
                if (next != null) {
                    next.requestFocus();
                }
            }
            LogUtils.d("CESHI", "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable editable) {
            LogUtils.d("CESHI", "afterTextChanged");
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the press of the delete key is handled, so one delete acts once and not on both key
        // down and key up.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (view.getId()) {

                // The first field has nothing before it, so delete there only edits its own text.
                case R.id.mobile_code1:
                    if (mEt_code1.getText().toString().trim().length() == 0) {
                    }
                    break;
                case R.id.mobile_code2:
                    // Delete on an empty field clears the field before it and focuses that one.
                    // With fields 1-3 filled and focus on empty field 4, delete empties field 3
                    // and moves focus there.
                    if (mEt_code2.getText().toString().trim().length() == 0) {
                        mEt_code1.setText("");
                        mEt_code1.requestFocus();
                    }
                    break;
                case R.id.mobile_code3:
                    if (mEt_code3.getText().toString().trim().length() == 0) {
                        mEt_code2.setText("");
                        mEt_code2.requestFocus();
                    }
                    break;
                case R.id.mobile_code4:
                    if (mEt_code4.getText().toString().trim().length() == 0) {
                        mEt_code3.setText("");
                        mEt_code3.requestFocus();
                    }
                    break;
                case R.id.mobile_code5:
                    if (mEt_code5.getText().toString().trim().length() == 0) {
                        mEt_code4.setText("");
                        mEt_code4.requestFocus();
                    }
                    break;
                case R.id.mobile_code6:
                    if (mEt_code6.getText().toString().trim().length() == 0) {
                        mEt_code5.setText("");
                        mEt_code5.requestFocus();
                    }
                    break;
            }
        }

        // Returning false lets the field handle the key as well, so delete in a non-empty field
        // removes its character as usual.
        return false;
    }
}

/*
 * Checks a drawn gesture pattern against the hash stored for the current user and opens the home
 * screen on a match. When no hash is stored yet, the first pattern drawn is hashed, saved and
 * accepted. Each wrong pattern uses up one of three tries; at zero a hint is shown and the pattern
 * view is made unclickable. The change-user and forgot-gesture links both overwrite the stored
 * user record with a logged-out one and return to the login screen.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.Md5Utils;
import com.fenlarix.duoyinsu.utils.UiUtils;
import com.fenlarix.duoyinsu.view.LocusPassWordView;

public class GestureClearActivity extends BaseActivity implements LocusPassWordView.OnCompleteListener {
    private TextView mTv_changeUser, mTv_forgetSign, mTv_errorHint;
    private LocusPassWordView mPwdView;
    private DataHelper dataHelper;
    /**
     * Tries left, lowered only on a mismatch against a stored hash and never reset while this
     * screen lives: after two wrong patterns it is 1 and the hint says one try remains, and a
     * third wrong one takes it to 0 and locks input.
     */
    private int errorCount = 3;

    @Override
    protected Object setTitle() {
        return R.string.login_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_gesture_clear);
    }

    @Override
    protected void initIntent() {

    }

    @Override
    protected void initParams() {
        // initListener dereferences the views found here, so it relies on this hook having run
        // first.
        dataHelper = new DataHelper(UiUtils.getContext());
        mPwdView = findViewById(R.id.mPassWordView);
        mTv_changeUser = findViewById(R.id.change_user);
        mTv_forgetSign = findViewById(R.id.forget_sign);
        mTv_errorHint = findViewById(R.id.error_hint);
    }

    @Override
    protected void initListener() {
        mPwdView.setOnCompleteListener(this);
        mTv_changeUser.setOnClickListener(this);
        mTv_forgetSign.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onComplete(String password) {
        // Reads the saved gesture hash for the id in UserInfor.id; TextUtils.isEmpty below treats
        // both null and empty as no gesture set yet.
        String pwd = dataHelper.find("gestureSign", UserInfor.id);
        Md5Utils md5 = new Md5Utils();
        boolean passed = false;
        // First use: this pattern's hash becomes the saved gesture and the user is let in.
        if (TextUtils.isEmpty(pwd)) {
            dataHelper.update("gestureSign", md5.toMd5(password, ""));
            passed = true;
        } else {
            // Hashed with the same toMd5 call and second argument used when saving, so a correct
            // pattern yields an equal string.
            String encodedPwd = md5.toMd5(password, "");
            if (encodedPwd.equals(pwd)) {
                passed = true;
            } else {
                mPwdView.markError();
                errorCount--;
                // Using <= rather than == keeps the locked message if another completion still
                // arrives after the count reaches zero.
                if (errorCount <= 0) {
                    mTv_errorHint.setText("手势密码输错超过3次！请重新登陆");
                    mPwdView.setClickable(false);
                } else {
                    mTv_errorHint.setText("手势密码错误，还可以输入" + errorCount + "次");
                }
                mTv_errorHint.setVisibility(View.VISIBLE);
            }
        }

        // Both the first-use and the matching branches end here; finishing stops Back from
        // returning to the gesture screen.
        if (passed) {
            // 手势密码正确
            Intent intent = new Intent(UiUtils.getContext(), HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void setToolbar(Toolbar toolbar) {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_user:
            case R.id.forget_sign:
                // Builds a logged-out record with the login and gesture-enabled flags at 0 and
                // mobile, gesture and cookie blank, written through update(UserInfor); only a
                // positive return counts as success.
                UserInfor userInfor = new UserInfor();
                userInfor.setMobile("");
                userInfor.setIsLogin(0);
                userInfor.setGestureSign("");
                userInfor.setIsOpenSign(0);
                userInfor.setCookie("");
                DataHelper dataHelper = new DataHelper(this);
                int code = dataHelper.update(userInfor);
                if (code > 0) {
                    Intent intent = new Intent(UiUtils.getContext(), LoginActivity.class);
                    // CLEAR_TOP together with finish() leaves the login screen without this
                    // activity under it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // If the update fails the user stays here and only a debug line is written.
                    LogUtils.d("CESHI", "数据库更新失败");
                }
                break;
        }
        // Runs for every click, including views that match no case.
        super.onClick(v);
    }
}

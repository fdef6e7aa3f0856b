/*
 * Gesture-pattern screen with two modes chosen by the model extra: mode 0 records a new pattern,
 * asking for it twice and storing its MD5 form, and mode 1 checks the drawn pattern against the
 * stored hash and then clears it. LocusPassWordView reports each finished pattern to onComplete,
 * which does the work for the current mode. It then ends the screen with a result code that
 * SettingActivity reads: SETTINGESTURE_TO_SETTING1 after a new pattern, SETTING2 after removal and
 * SETTING3 on Back.
 */
package com.fenlarix.duoyinsu.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.Md5Utils;
import com.fenlarix.duoyinsu.utils.UiUtils;
import com.fenlarix.duoyinsu.view.LocusPassWordPreviewView;
import com.fenlarix.duoyinsu.view.LocusPassWordView;

/**
 * 设置 手势密码
 */
public class SettingGestureActivity extends BaseActivity
        implements LocusPassWordView.OnCompleteListener {
    private LocusPassWordView mPwdView;
    /**
     * Number of patterns accepted so far in mode 0: 0 before the first drawing and 1 while waiting
     * for the confirmation.
     */
    private int count = 0;
    /**
     * Unhashed first drawing, kept only in memory to compare with the confirmation.
     */
    private String firstPWD;
    private DataHelper dataHelper;
    private LocusPassWordPreviewView mLocusPreview;
    private TextView mTv_locusHint;
    /**
     * Holds 0 or 1 from the intent. It stays 0 until initIntent has read it, so setTitle returns
     * the mode-0 title if called before that.
     */
    private int status;
    private Md5Utils md5;

    @Override
    protected Object setTitle() {
        int resId;
        // Mode 0 uses title2, while mode 1 and any other value use title1.
        switch (status) {
            case 0:
                resId = R.string.settinggesture_title2;
                break;
            case 1:
               resId = R.string.settinggesture_title1;
                break;
            default:
                resId = R.string.settinggesture_title1;
                break;
        }
        return resId;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_setting_gesture);
    }

    @Override
    protected void initIntent() {
        // A missing extra defaults to 0, the record-new-pattern mode.
        status = getIntent().getIntExtra("model", 0);

    }

    @Override
    protected void initParams() {
        md5 = new Md5Utils();
        dataHelper = new DataHelper(UiUtils.getContext());
        mPwdView = findViewById(R.id.mPassWordView);
        mLocusPreview = findViewById(R.id.locus_preview);
        mTv_locusHint = findViewById(R.id.locus_hint);
        switch (status) {
            case 0:
                // Only the new-pattern mode shows the preview grid, which later echoes the first
                // drawing.
                mTv_locusHint.setText("绘制解锁图案");
                mLocusPreview.setVisibility(View.VISIBLE);
                break;
            case 1:
                mTv_locusHint.setText("请输入原手势密码");
                mLocusPreview.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void initListener() {
        mPwdView.setOnCompleteListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onComplete(String password) {
        switch (status) {
            case 0:
                if (count < 2) {
                    if (count == 0) {
                        count += 1;
                        mTv_locusHint.setText("再次绘制解锁图案");
                        // A pattern string holds one digit per dot, so "0125" becomes {0, 1, 2, 5}
                        // for the preview.
                        int[] ints = new int[password.length()];
                        for (int i = 0; i < password.length(); i++) {
                            ints[i] = Integer.parseInt(password.substring(i, i + 1));
                        }
                        mLocusPreview.setSelect(ints);
                        firstPWD = password;
                        mPwdView.clearPassword();
                    } else if (count == 1) {
                        // On a mismatch, count stays 1, so each later drawing is compared again
                        // with the first one until they agree.
                        if (TextUtils.equals(firstPWD, password)) {
                            count = 0;
                            mPwdView.clearPassword();
                            saveSignStatus(password);
                            setResult(Code.SETTINGESTURE_TO_SETTING1);
                            finish();
                        } else {
                            mTv_locusHint.setText("与上次绘制图案不一致，请重新绘制");
                            mPwdView.markError();
                        }
                    }
                }
                break;
            case 1:
                // The drawing is hashed with the same toMd5(password, "") call that saveSignStatus
                // uses, so equal patterns give equal strings.
                String pwd = dataHelper.find("gestureSign", UserInfor.id);
                String md5PWD = md5.toMd5(password, "");
                if (TextUtils.equals(md5PWD, pwd)) {
                    mPwdView.clearPassword();
                    clearSignStatus();
                    setResult(Code.SETTINGESTURE_TO_SETTING2);
                    finish();
                } else {
                    mTv_locusHint.setText("密码错误");
                    mTv_locusHint.setTextColor(UiUtils.getColor(R.color.red_FFA232));
                    mPwdView.markError();
                }
                break;
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back, from the hardware key or the toolbar, returns SETTINGESTURE_TO_SETTING3, which
     * SettingActivity does not act on.
     */
    private void back() {
        setResult(Code.SETTINGESTURE_TO_SETTING3);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_back) {
            back();
        }
    }

    /**
     * Stores only the hash in gestureSign. A failed update is logged, and the caller sets its
     * result regardless of the outcome.
     */
    private void saveSignStatus(String password) {
        String md5Pwd = md5.toMd5(password, "");
        int code = dataHelper.update("gestureSign", md5Pwd);
        if (code > 0) {

        } else {
            LogUtils.d("CESHI", "数据库更新失败");
        }
    }

    /**
     * Empties gestureSign once the old pattern has been verified.
     */
    private void clearSignStatus() {
        int code = dataHelper.update("gestureSign", "");
        if (code > 0) {

        } else {
            LogUtils.d("CESHI", "数据库更新失败");
        }
    }
}

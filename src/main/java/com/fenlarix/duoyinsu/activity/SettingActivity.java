/*
 * Settings screen that shows whether the gesture lock is on, opens the gesture setup or removal
 * screen, opens the about and help web pages, and logs the user out. The switch state is read from
 * the stored isOpenSign column in initParams and kept in signStatus, which decides the mode sent
 * to SettingGestureActivity. That screen's result code then flips the icon and writes the new
 * state back through saveSignStatus. Logging out rewrites the user row through DataHelper before
 * moving to the login screen.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.UiUtils;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity{
    private Button mBt_loginOut;
    private DataHelper dataHelper;
    private ImageView mIv_signStatus;
    /**
     * Mirrors the on/off icon: 0 means gesture lock off and 1 means on. It is also the mode passed
     * to the gesture screen.
     */
    private int signStatus = 0;
    private RelativeLayout mAboutDuoyinsu, mHelp;

    @Override
    protected Object setTitle() {
        return R.string.setting_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void initIntent() {

    }

    @Override
    protected void initParams() {
        dataHelper = new DataHelper(UiUtils.getContext());
        mIv_signStatus = findViewById(R.id.sign_status);
        mBt_loginOut = findViewById(R.id.login_out);
        // Reads the isOpenSign column for the current user id. A null value, when nothing is
        // stored yet, is treated as off. A parsed value other than 0 or 1 sets no icon and leaves
        // signStatus at 0.
        String[] user = dataHelper.find(new String[]{"isOpenSign"}, UserInfor.id);
        if (user[0] != null) {
            switch (Integer.parseInt(user[0])) {
                case 0:
                    mIv_signStatus.setImageDrawable(UiUtils.getDrawable(R.drawable.icon_off));
                    signStatus = 0;
                    break;
                case 1:
                    mIv_signStatus.setImageDrawable(UiUtils.getDrawable(R.drawable.icon_on));
                    signStatus = 1;
                    break;
            }
        } else {
            mIv_signStatus.setImageDrawable(UiUtils.getDrawable(R.drawable.icon_off));
            signStatus = 0;
        }
        mAboutDuoyinsu = findViewById(R.id.about_duoyinsu);
        mHelp = findViewById(R.id.help);
    }

    @Override
    protected void initListener() {
       mIv_signStatus.setOnClickListener(this);
       mBt_loginOut.setOnClickListener(this);
       mAboutDuoyinsu.setOnClickListener(this);
        mHelp.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setToolbar(Toolbar toolbar) {
        toolbar.setBackgroundColor(UiUtils.getColor(R.color.color_3366FF));
        super.setToolbar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sign_status:
                // Mode 0 makes the gesture screen record a new pattern, and mode 1 makes it check
                // the existing one so the lock can be turned off. The answer comes back in
                // onActivityResult.
                Intent intent = new Intent(UiUtils.getContext(), SettingGestureActivity.class);
                switch (signStatus) {
                    case 0:
                        intent.putExtra("model", 0);
                        break;
                    case 1:
                        intent.putExtra("model", 1);
                        break;
                }
                startActivityForResult(intent, Code.SETTING_TO_SETTINGESTURE);
                break;
            case R.id.about_duoyinsu:
                Intent intent2 = new Intent(UiUtils.getContext(), WebViewActivity.class);
                // Both web pages use WebViewActivity and are told apart only by the MODEL extra.
                intent2.putExtra("MODEL", Code.SETTING_TO_WEB_ABOUT);
                startActivity(intent2);
                break;
            case R.id.help:
                Intent intent3 = new Intent(UiUtils.getContext(), WebViewActivity.class);
                intent3.putExtra("MODEL", Code.SETTING_TO_WEB_HELPER);
                startActivity(intent3);
                break;
            case R.id.login_out:
                // Logging out writes a row with mobile, gesture hash and cookie emptied and the
                // login and gesture-lock flags set to 0. It then empties secrettable and marks the
                // app as first run again.
                UserInfor userInfor = new UserInfor();
                userInfor.setMobile("");
                userInfor.setIsLogin(0);
                userInfor.setGestureSign("");
                userInfor.setIsOpenSign(0);
                userInfor.setCookie("");
                int code = dataHelper.update(userInfor);
                dataHelper.delTableData("secrettable");
                MyApplication.setIsFirst(true);
                // Navigation happens only when the update touched a row. The home screen is
                // finished as well, so it is not left behind the login screen.
                if (code > 0) {
                    Intent intent1 = new Intent(UiUtils.getContext(), LoginActivity.class);
                    startActivity(intent1);
                    if (HomeActivity.instance != null) {
                        HomeActivity.instance.finish();
                    }
                    finish();

                } else {
                    LogUtils.d("CESHI", "数据库更新失败");
                }
               break;
        }
        // Every click, whether handled above or not, is also passed on to BaseActivity.
        super.onClick(v);
    }
    /**
     * Persists signStatus through updateSign. A result of 0 rows is only logged; the icon is not
     * reverted.
     */
    private void saveSignStatus() {

        int code = dataHelper.updateSign(signStatus, 1);
        if (code > 0) {

        } else {
            LogUtils.d("CESHI", "数据库更新失败");
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two success codes change state. Any other result, such as the code the gesture
        // screen sends on Back, leaves the icon and the stored value as they were.
        if (requestCode == Code.SETTING_TO_SETTINGESTURE) {
            switch (resultCode) {
                case Code.SETTINGESTURE_TO_SETTING1:
                    mIv_signStatus.setImageDrawable(UiUtils.getDrawable(R.drawable.icon_on));
                    signStatus = 1;
                    saveSignStatus();
                    break;
                case Code.SETTINGESTURE_TO_SETTING2:
                    mIv_signStatus.setImageDrawable(UiUtils.getDrawable(R.drawable.icon_off));
                    signStatus = 0;
                    saveSignStatus();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Form for adding or editing an app's secret entry, made up of issuer, user name and authorize
 * code. The MODEL extra picks add or update mode, and the mode decides the title, the visible rows
 * and what the complete button does. In add mode the entry is posted to the server with the stored
 * cookie; a "10082" reply adds it to MyApplication's list and returns to HomeActivity. In update
 * mode the local secrettable row matched by secret gets the new issuer and user name, the shared
 * list item at "position" is changed to match, and the edited entry goes back to the caller as a
 * result.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;
import com.fenlarix.duoyinsu.view.DialogProgress;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 添加或更新应用
 */

public class SetOrUpdataAppInforActivity extends BaseActivity {

    private EditText mEt_appName, mEt_userName, mEt_authorizeCode;
    private Button mBt_complete;
    private AppInfor appInfor;
    /**
     * model falls back to add mode when the extra is absent; position indexes
     * MyApplication.getAppInfors() and is used only in update mode.
     */
    private int model, position;
    /**
     * appName is the value of the "appname" extra, where "app" means a custom app that the user
     * names; issuer is the preset issuer sent for any other app.
     */
    private String appName, issuer;

    @Override
    protected Object setTitle() {
        // In add mode, appname "app" gives the custom-app title, and any other appname X gives
        // "添加X". Update mode uses title2, and any other model falls back to title1.
        switch (model) {
            // add
            case Code.ADDAPP_TO_UPDATA_APPINFOR:
                if (TextUtils.equals(appName, "app")) {
                    return "添加自定义应用";
                } else {
                    return "添加" + appName;
                }
            // update
            case Code.CODE_TO_UPDATA_APPINFOR:
                return R.string.add_and_updata_app_title2;
        }
        return R.string.add_and_updata_app_title1;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_set_or_updata_app_infor);
    }

    @Override
    protected void initIntent() {
        model = getIntent().getIntExtra("MODEL", Code.ADDAPP_TO_UPDATA_APPINFOR);
        appInfor = (AppInfor) getIntent().getSerializableExtra("appinfor");
        position = getIntent().getIntExtra("position", 0);
        appName = getIntent().getStringExtra("appname");

        issuer = getIntent().getStringExtra("issuer");
    }

    @Override
    protected void initParams() {
        mEt_appName = findViewById(R.id.appinfor_name);
        mEt_userName = findViewById(R.id.appinfor_username);
        mEt_authorizeCode = findViewById(R.id.appinfor_authorize_code);
        mBt_complete = findViewById(R.id.add_app_complete);

        LinearLayout mLy_line3 = findViewById(R.id.line3);
        LinearLayout mLy_line1 = findViewById(R.id.line1);
        View mViewLine3 = findViewById(R.id.line_line3);
        View mViewLine1 = findViewById(R.id.line_line1);

        // Update mode needs the "appinfor" extra; its issuer and name are URL-decoded before they
        // are shown, and the hidden authorize code holds the entry's own secret.
        if (model == Code.CODE_TO_UPDATA_APPINFOR) {
            mLy_line3.setVisibility(View.GONE);
            mViewLine3.setVisibility(View.GONE);
            mEt_appName.setText(URLDecoder.decode(appInfor.issuer));
            mEt_userName.setText(URLDecoder.decode(appInfor.name));
            mEt_authorizeCode.setText(appInfor.secret);
        }

        // For a preset app the name row is hidden, because the issuer extra supplies the name.
        if (model == Code.ADDAPP_TO_UPDATA_APPINFOR && !TextUtils.equals(appName, "app")) {
            mLy_line1.setVisibility(View.GONE);
            mViewLine1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        mBt_complete.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_app_complete:
                addApp();
                break;
        }
        super.onClick(v);
    }

    private void addApp() {
        // This local appName is the typed text; this.appName is the value from the intent.
        String appName = mEt_appName.getText().toString().trim();
        String userName = mEt_userName.getText().toString().trim();

        // The typed name is required only in update mode or for a custom app, which are the cases
        // where its row is visible.
        if ((model == Code.CODE_TO_UPDATA_APPINFOR || TextUtils.equals(this.appName, "app")) && TextUtils.isEmpty(appName)) {
            ToastUtil.toast("应用名不能为空");
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.toast("用户名不能为空");
            return;
        }
        String authorizeCode = mEt_authorizeCode.getText().toString().trim();
        if (TextUtils.isEmpty(authorizeCode)) {
            ToastUtil.toast("授权码不能为空");
            return;
        }
        // Codes shorter than 16 characters are rejected, so a 15-character code fails here. In
        // update mode this field is pre-filled and its row hidden.
        if (authorizeCode.length() < 16) {
            ToastUtil.toast("授权码不合法");
            return;
        }
        switch (model) {
            case Code.ADDAPP_TO_UPDATA_APPINFOR:
                // a custom app takes the typed name as issuer
                if (TextUtils.equals(this.appName, "app")) {
                    saveSecret(appName, userName, authorizeCode);
                } else {
                    saveSecret(issuer, userName, authorizeCode);
                }
                break;
            case Code.CODE_TO_UPDATA_APPINFOR:
                // Local storage is written first; the in-memory entry, the shared list and the
                // result change only if that write succeeds.
                if (!updateSecretTable(appName, userName)) {
                    ToastUtil.toast("数据更新失败，请稍后再试");
                    return;
                }
                appInfor.issuer = appName;
                appInfor.name = userName;

                // The shared list item at position is edited as well, so it matches the stored
                // row.
                MyApplication.getAppInfors().get(position).issuer = appName;
                MyApplication.getAppInfors().get(position).name = userName;

                Intent intent = new Intent();
                intent.putExtra("appinfor", appInfor);
                intent.putExtra("position", position);
                // RESULT_CODE returns the edited entry and its position to the caller.
                setResult(Code.RESULT_CODE, intent);
                finish();

                break;
        }
    }


    /**
     * Looks up secrettable by this entry's secret. With no match it inserts a new row; with a
     * match it updates that row's issuer and username. Returns true only when insert gives a
     * positive id or update gives a positive count.
     */
    private boolean updateSecretTable(String appName, String userName) {
        DataHelper dataHelper = new DataHelper(UiUtils.getContext());
        String status = dataHelper.find("secret", appInfor.secret, "secrettable");
        if (TextUtils.isEmpty(status)) {
            long index = dataHelper.insert(appName, userName, appInfor.secret, "secrettable");
            if (index > 0) {
                LogUtils.d("CEHSI", "数据库更新成功");
                return true;
            } else {
                return false;
            }
        } else {

            int code = dataHelper.update("issuer", appName, "username", userName, appInfor.secret, "secrettable");
            if (code > 0) {
                LogUtils.d("CEHSI", "数据库更新成功");
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the entry with type "add" and the cookie read from the database for UserInfor.id. A
     * new DialogProgress is built for each call and handed to CustCallBack.
     */
    private void saveSecret(final String issuer, final String account, final String secret) {
        final DialogProgress dialogProgress = new DialogProgress(this);
        if (!UiUtils.isOnline(this)) {
            ToastUtil.toast("网络异常，请检查网络连接是否正常");
            return;
        }
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, String> map = new LinkedHashMap<String, String>();

        DataHelper dataHelper = new DataHelper(UiUtils.getContext());
        String cookie = dataHelper.find("cookie", UserInfor.id);
        map.put("username", account);
        map.put("issuer", issuer);
        map.put("secret", secret);
        map.put("type", "add");

        dialogProgress.show();
        OkHttpClientManager.getInstance().post(HttpsHelper.ADD_SECRET, map, cookie).
                enqueue(new CustCallBack(this, dialogProgress, true) {
                    @Override
                    public void onResponseSuccess(String json) {
                        // Only the exact reply "10082" adds the entry; any other reply leaves the
                        // form open.
                        if (TextUtils.equals("10082", json)) {
                            LogUtils.d("CESHI", "密钥添加成功");

                            AppInfor appInfor = new AppInfor();
                            appInfor.issuer = issuer;
                            appInfor.name = account;
                            appInfor.secret = secret;
                            MyApplication.addAppInfors(appInfor);

                            Intent intent = new Intent(UiUtils.getContext(), HomeActivity.class);
                            // CLEAR_TOP brings an existing HomeActivity in the task to the front
                            // and closes the screens above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

    }
}

/*
 * Shows the name passed with a scanned login request and lets the user approve or refuse it.
 * Either choice POSTs a single action field (0 approve, 1 refuse) to the scanned URL with the
 * user's stored cookie. When CustCallBack reports success, a toast matching the choice is shown
 * and the screen closes.
 */
package com.fenlarix.duoyinsu.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginScanActivity extends BaseActivity {
    private Button mEmpower, mRefuse;
    /**
     * url and name come from the launching intent; cookie is read from DataHelper for UserInfor.id
     * once in initParams.
     */
    private String url, name, cookie;
    private TextView mTv_applies;
    /**
     * Reused form body, cleared before each request so only the action field is sent.
     */
    Map<String, String> map = new HashMap<>();

    @Override
    protected Object setTitle() {
        return "扫描结果";
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_login_scan);
    }

    @Override
    protected void initIntent() {
        url = getIntent().getStringExtra("url");
        name = getIntent().getStringExtra("name");
    }

    @Override
    protected void initParams() {
        mEmpower = findViewById(R.id.empower);
        mRefuse = findViewById(R.id.refuse);

        DataHelper dataHelper = new DataHelper(UiUtils.getContext());
        // Loaded once here, so each request uses the cookie stored when the screen opened.
        cookie = dataHelper.find("cookie", UserInfor.id);
        mTv_applies = findViewById(R.id.applies);
        mTv_applies.setText(name);
    }

    @Override
    protected void initListener() {
        mEmpower.setOnClickListener(this);
        mRefuse.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // Unlike the other screens, the base handler runs before the switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.empower:
                // 同意授权
                toEmpower(0);
                break;
            case R.id.refuse:
                // 拒绝授权
                toEmpower(1);
                break;
        }
    }

    private void toEmpower(final int action) {
        map.clear();
        // Sent as text, so approve posts action=0 and refuse posts action=1.
        map.put("action", Integer.toString(action));
        mDialogProgress.show();
        OkHttpClientManager.getInstance().post(url, map, cookie).enqueue(new CustCallBack(LoginScanActivity.this, mDialogProgress, true) {

            @Override
            public void onResponseSuccess(String json) {
                LogUtils.d("CESHI", json);
                // The toast follows the action captured in this closure, not the response body,
                // which is only logged; both cases close the screen.
                switch (action) {
                    case 0:
                        ToastUtil.toast("授权成功！");
                        break;
                    case 1:
                        ToastUtil.toast("已拒绝授权");
                        break;
                }
                finish();
            }
        });
    }
}

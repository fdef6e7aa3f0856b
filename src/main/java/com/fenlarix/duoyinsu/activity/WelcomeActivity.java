/*
 * Splash screen that makes sure a user row exists, reads the stored login and gesture-lock flags,
 * and after a one-second delay opens the login, home or gesture-unlock screen and finishes itself.
 * tableData must run before queryDB so that the lookup has a row to read. The only output of
 * queryDB is the type field that the delayed runnable switches on.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.UiUtils;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends AppCompatActivity {
    Intent intent;
    /**
     * Destination: 0 for login, 1 for home and 2 for the gesture check. It starts at 1, so flag
     * values not listed in queryDB lead to the home screen.
     */
    private int type = 1;
    private DataHelper dataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        dataHelper = new DataHelper(UiUtils.getContext());
        tableData();
        queryDB();
        // The 1000 ms delay keeps the welcome layout on screen before the next screen opens.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                switch (type) {
                    case 0:
                        intent = new Intent(UiUtils.getContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        intent = new Intent(UiUtils.getContext(), HomeActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 2:
                        intent = new Intent(UiUtils.getContext(), GestureClearActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        }, 1000);

    }

    private void tableData() {
        LogUtils.d("CESHI", dataHelper.tableDataIsExist("users")+"");
        // When the users table has no data, the application's default UserInfor is inserted.
        if(!dataHelper.tableDataIsExist("users")){
            dataHelper.insert(MyApplication.getUserInfor());
        }
    }

    private void queryDB() {
        // user[0] is isLogin and user[1] is isOpenSign. For example, isLogin 1 with isOpenSign 1
        // gives type 2, while isLogin 0 or a null isLogin gives type 0.
        String[] user = dataHelper.find(new String[]{"isLogin", "isOpenSign"}, MyApplication.getUserInfor().getId());
        if (user[0] != null) {
            switch (Integer.parseInt(user[0])) {
                case 0:
                    type = 0;
                    break;
                case 1:
                    switch (Integer.parseInt(user[1])) {
                        case 0:
                            type = 1;
                            break;
                        case 1:
                            type = 2;
                            break;
                    }
                    break;
            }
        } else {
            type = 0;
        }
    }
}

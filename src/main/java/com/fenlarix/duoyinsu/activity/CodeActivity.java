/*
 * Shows time-based codes for the current user's saved entries and refreshes them every second.
 * initData picks where the entries come from. On a first load while online it fetches them from
 * the server; on a first load while offline it reads the local database. On later loads it uses
 * the list kept in MyApplication. If a network fetch fails, it also falls back to the database.
 * Whatever the source, the entries end up in mAppInforList, then in MyApplication, and setOTP
 * fills each entry's code. The Timer started in onResume watches for a new Code.PERIOD window and
 * updates the progress ring. The swipe menu edits or deletes an entry, and a long press copies its
 * code.
 */
package com.fenlarix.duoyinsu.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.adapter.SwipMenListAdapter;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.entity.SwipeMenu;
import com.fenlarix.duoyinsu.entity.SwipeMenuCreator;
import com.fenlarix.duoyinsu.entity.SwipeMenuItem;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.GetOTP;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.Rotate3dAnimation;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;
import com.fenlarix.duoyinsu.view.CircleProgressView;
import com.fenlarix.duoyinsu.view.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * 验证码主页Activity
 */
public class CodeActivity extends BaseActivity {

    private TextView mT_toScan;
    private List<AppInfor> mAppInforList;
    private CircleProgressView mCircleBar;
    private SwipMenListAdapter swipMenListAdapter;
    private SwipeMenuListView swipeMenuListView;
    private TextView dynamicCode1;
    private TextView dynamicCode2;
    private TextView dynamicCode3;
    private TextView dynamicCode4;
    private TextView dynamicCode5;
    private TextView dynamicCode6;
    /**
     * Index of the Code.PERIOD window last rendered, that is epoch seconds divided by Code.PERIOD.
     * It starts at 0 so that the first timer tick always regenerates the codes.
     */
    int time = 0;
    private GetOTP mGetOTP;
    private List<TextView> textViewArrayList = new ArrayList<>();
    /**
     * One map reused for the parameters of every request and cleared before each one, so
     * parameters never leak from one request to the next.
     */
    private Map<String, String> map = new HashMap<>();
    private LinearLayout mLy_appNum;
    private String mobile;
    private DataHelper dataHelper;
    private int model;
    private String cookie;
    private Timer timer;
    private ClipboardManager myClipboard;

    @Override
    protected Object setTitle() {
        return R.string.code_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_code);
    }

    @Override
    protected void initIntent() {
        // Defaults to 0 when the extra is missing. initData only loads anything for SCAN_TO_CODE
        // and HOME_TO_CODE.
        model = getIntent().getIntExtra("MODEL", 0);
    }

    @Override
    protected void initParams() {
        dataHelper = new DataHelper(UiUtils.getContext());
        // The mobile number keys every read and write of secrettable. The cookie read two lines
        // below is sent with each server request.
        mobile = dataHelper.find("mobile", UserInfor.id);
        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        cookie = dataHelper.find("cookie", UserInfor.id);
        mCircleBar = findViewById(R.id.circleProgressbar);
        swipeMenuListView = findViewById(R.id.code_litview);
        initItemMenu(CodeActivity.this, swipeMenuListView);
        dynamicCode1 = findViewById(R.id.dynamic_code1);
        dynamicCode1.getPaint().setFakeBoldText(true);
        dynamicCode2 = findViewById(R.id.dynamic_code2);
        dynamicCode2.getPaint().setFakeBoldText(true);
        dynamicCode3 = findViewById(R.id.dynamic_code3);
        dynamicCode3.getPaint().setFakeBoldText(true);
        dynamicCode4 = findViewById(R.id.dynamic_code4);
        dynamicCode4.getPaint().setFakeBoldText(true);
        dynamicCode5 = findViewById(R.id.dynamic_code5);
        dynamicCode5.getPaint().setFakeBoldText(true);
        dynamicCode6 = findViewById(R.id.dynamic_code6);
        dynamicCode6.getPaint().setFakeBoldText(true);
        mLy_appNum = findViewById(R.id.app_num_null);
        mLy_appNum.setVisibility(View.GONE);
        swipeMenuListView.setVisibility(View.VISIBLE);
        mT_toScan = findViewById(R.id.to_scan_add);
        // The order of these adds is the order of the digits: list index i receives character i of
        // the code.
        textViewArrayList.add(dynamicCode1);
        textViewArrayList.add(dynamicCode2);
        textViewArrayList.add(dynamicCode3);
        textViewArrayList.add(dynamicCode4);
        textViewArrayList.add(dynamicCode5);
        textViewArrayList.add(dynamicCode6);
        // fillTextView also creates mGetOTP, which setOTP relies on. Without this call, any later
        // setOTP has no generator to use.
        fillTextView();
    }

    private void fillTextView() {

        mGetOTP = new GetOTP();
        String otp = mGetOTP.getHOTP(Code.PERIOD, "YOUR_OTP_SEED");
        // There is one character per view, and only six views exist, so a code longer than six
        // characters would run past textViewArrayList.
        for (int i = 0; i < otp.length(); i++) {
            TextView textView = textViewArrayList.get(i);
            final float centerX = textView.getWidth() / 2.0f;
            final float centerY = textView.getHeight() / 2.0f;
            // Flips each digit from 0 to 180 degrees about the view's centre over 500 ms while the
            // new character is set.
            Rotate3dAnimation rotation = new Rotate3dAnimation(0, 180, centerX, centerY, 0, true);

            rotation.setDuration(500);
            textView.setText(otp.substring(i, i + 1));
            textView.startAnimation(rotation);
        }
    }

    private void initItemMenu(final CodeActivity codeActivity, SwipeMenuListView swipeMenuListView) {


        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the same two-button menu for every row.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        codeActivity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(codeActivity, 90));
                // set item title
                deleteItem.setTitle(UiUtils.getString(R.string.item_delete));
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);

                // set item title fontsize
                deleteItem.setTitleSize(18);
                // create "edit" item
                SwipeMenuItem editItem = new SwipeMenuItem(
                        codeActivity);
                editItem.setBackground(R.color.color_999);
                // set item width
                editItem.setWidth(dp2px(codeActivity, 90));
                editItem.setTitle(UiUtils.getString(R.string.item_edit));
                // set item title font color
                editItem.setTitleColor(Color.WHITE);
                // set item title fontsize
                editItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(editItem);
                menu.addMenuItem(deleteItem);

            }
        };
        // set creator
        swipeMenuListView.setMenuCreator(creator);
        swipeMenuListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        switch (index) {
                            case 0:
                                LogUtils.d("CESHI", "编辑");
                                Intent intent = new Intent(UiUtils.getContext(), SetOrUpdataAppInforActivity.class);
                                // The entry and its position go out with the request code.
                                // onActivityResult uses the returned position to find the row to
                                // update.
                                intent.putExtra("appinfor", mAppInforList.get(position));
                                intent.putExtra("MODEL", Code.CODE_TO_UPDATA_APPINFOR);
                                intent.putExtra("position", position);
                                startActivityForResult(intent, Code.REQUESTCODE_CODE);
                                break;
                            case 1:
                                LogUtils.d("CESHI", "删除");
                                delSecret(mAppInforList.get(position), position);
                                break;
                        }
                        return false;
                    }
                });
        swipeMenuListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies whatever code setOTP last stored on that entry.
                String code = mAppInforList.get(position).code;
                ClipData myClip = ClipData.newPlainText("text", code);
                myClipboard.setPrimaryClip(myClip);
                ToastUtil.toast("复制成功");
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /**
     * Sends the entry's secret with type "delete". Only when the response body equals "10078" is
     * the entry at that position removed from MyApplication's list and the screen closed. Any
     * other body leaves everything as it was.
     */
    private void delSecret(final AppInfor entity, final int position) {
        map.clear();
        map.put("type", "delete");
        map.put("secret", entity.secret);
        // The same dialog is handed to CustCallBack along with the request.
        mDialogProgress.show();
        OkHttpClientManager.getInstance().post(HttpsHelper.DEL_SECRET, map, cookie).enqueue(new CustCallBack(CodeActivity.this, mDialogProgress, true) {
            @Override
            public void onResponseSuccess(String json) {
                if (TextUtils.equals("10078", json)) {
                    MyApplication.delAppInfors(position);
                    back();
                }

            }
        });
    }


    @Override
    protected void initListener() {
        mT_toScan.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Any other model value leaves the list unloaded and the views as initParams set them.
        switch (model) {
            case Code.SCAN_TO_CODE:
            case Code.HOME_TO_CODE:
                if (UiUtils.isOnline(CodeActivity.this)) {
                    // The first-load flag decides between a fresh source and the cached list.
                    // Online means the server; offline means the database, through mode 1.
                    if (MyApplication.getIsFirst()) {
                        LogUtils.d("CESHI", "123456789");
                        getNetWork();
                    } else {
                        getCached();
                    }

                } else {
                    if (MyApplication.getIsFirst()) {
                        findInDB(1);
                    } else {
                        getCached();
                    }
                }
                break;
        }
    }

    /**
     * Reuses the list already held by MyApplication without touching the server or the database.
     * An empty list shows the placeholder layout instead of the list view.
     */
    private void getCached() {
        mAppInforList = MyApplication.getAppInfors();
        if (mAppInforList.size() == 0) {
            mLy_appNum.setVisibility(View.VISIBLE);
            swipeMenuListView.setVisibility(View.GONE);
        } else {
            mLy_appNum.setVisibility(View.GONE);
            swipeMenuListView.setVisibility(View.VISIBLE);
            setOTP();
            UiUtils.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is built once from the list current at that moment; later loads
                    // only reattach it.
                    if (swipMenListAdapter == null) {
                        swipMenListAdapter = new SwipMenListAdapter(mAppInforList);
                    }
                    swipeMenuListView.setAdapter(swipMenListAdapter);
                }
            });
        }
    }

    /**
     * Asks the server for the user's entries and shows the progress dialog while the request runs.
     */
    private void getNetWork() {
        mDialogProgress.show();

        map.clear();
        map.put("type", "secret");

        OkHttpClientManager.getInstance().post(HttpsHelper.GET_SECRET, map, cookie).enqueue(new CustCallBack(CodeActivity.this, mDialogProgress, true) {
            @Override
            public void onResponseSuccess(final String json) {
                UiUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The local table is wiped on any successful response before the body is
                        // examined. It is refilled only when the body parses as a list. For
                        // "10079", for example, the table ends up empty and the placeholder is
                        // shown. An empty body clears the table and the flag but leaves the views
                        // as they were.
                        dataHelper.delTableData("secrettable");
                        // Clearing the flag makes later visits use the cached list instead of
                        // fetching again.
                        MyApplication.setIsFirst(false);
                        if (!TextUtils.isEmpty(json)) {
                            if (TextUtils.equals(json, "10079")) {
                                mLy_appNum.setVisibility(View.VISIBLE);
                                swipeMenuListView.setVisibility(View.GONE);
                            } else {
                                mLy_appNum.setVisibility(View.GONE);
                                swipeMenuListView.setVisibility(View.VISIBLE);
                                Gson gson = new Gson();
                                mAppInforList = gson.fromJson(json, new TypeToken<List<AppInfor>>() {
                                }.getType());
                                // The order here is: publish the list to MyApplication, store each
                                // entry locally, compute codes, then attach the adapter so the
                                // rows show fresh codes.
                                MyApplication.setAppInfors(mAppInforList);
                                saveInDB();
                                setOTP();
                                if (swipMenListAdapter == null) {
                                    swipMenListAdapter = new SwipMenListAdapter(mAppInforList);
                                }
                                swipeMenuListView.setAdapter(swipMenListAdapter);
                            }
                        }
                    }
                });


            }
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                UiUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        findInDB(2);
                    }
                });
            }
        });

    }


    /**
     * Inserts every entry under the current mobile. Only successful inserts (result above 0) are
     * logged; a failed insert is skipped.
     */
    private void saveInDB() {
        for (AppInfor entity : mAppInforList) {
            if (dataHelper.insert(entity, "secrettable", mobile) > 0) {
                LogUtils.d("CESHI", "数据添加成功");
            }
        }
    }

    /**
     * Mode 1 (offline first load) clears the first-load flag. Mode 2 (after a failed fetch) sets
     * it again. Any other mode leaves the flag alone. A null or empty result shows the
     * placeholder; a non-empty one is published to MyApplication and gets codes before the adapter
     * is attached.
     */
    private void findInDB(int mode) {
        // Reads the secret, issuer and username columns of secrettable for the current mobile.
        mAppInforList = dataHelper.findList(new String[]{"secret", "issuer", "username"}, mobile, "secrettable");
        switch (mode) {
            case 1:
                MyApplication.setIsFirst(false);
                break;
            case 2:
                MyApplication.setIsFirst(true);
                break;
        }
        if (mAppInforList != null) {
            if (mAppInforList.size() == 0) {
                mLy_appNum.setVisibility(View.VISIBLE);
                swipeMenuListView.setVisibility(View.GONE);
            } else {
                MyApplication.setAppInfors(mAppInforList);
                mLy_appNum.setVisibility(View.GONE);
                swipeMenuListView.setVisibility(View.VISIBLE);
                setOTP();
                UiUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipMenListAdapter == null) {
                            swipMenListAdapter = new SwipMenListAdapter(mAppInforList);
                        }
                        swipeMenuListView.setAdapter(swipMenListAdapter);
                    }
                });
            }
        } else {
            mLy_appNum.setVisibility(View.VISIBLE);
            swipeMenuListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {

        super.finish();

    }


    @Override
    protected void onResume() {
        // A new Timer is started on every resume, paired with the cancel in onPause.
        setTime();//计时
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each onResume schedules a fresh Timer. Cancelling here stops the old one, and resetting
        // time makes the first tick after resuming regenerate the codes.
        timer.cancel();
        time = 0;
        super.onPause();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Converts density-independent pixels using the screen's display metrics. For example, 90 dp
     * at a density of 2.0 gives 180 px, the width of each menu button.
     */
    private int dp2px(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * TimerTask runs on the Timer's own thread, so each tick posts its work to the main thread
     * before touching views. The first tick comes 1000 ms after scheduling.
     */
    private void setTime() {
        // Clears the ring straight away so it does not show the value from before the pause.
        mCircleBar.setProgress(0);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UiUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks come every 1000 ms. time holds the Code.PERIOD window last shown;
                        // the codes are regenerated as soon as the window changes, and the ring
                        // shows how far the current window has run.
                        long seconds = System.currentTimeMillis() / 1000;
                        if (seconds / Code.PERIOD != time) {
                            time = (int) (seconds / Code.PERIOD);
                            setOTP();
                            fillTextView();
                        }
                        // Shows the percentage of the current window that has elapsed. With a
                        // period of 30 and seconds % 30 equal to 15, this gives 15 * 100 / 30 =
                        // 50. The multiplication happens before the division so the integer result
                        // is not truncated to 0.
                        mCircleBar.setProgress((int) (seconds % Code.PERIOD * 100 / Code.PERIOD));
                    }
                });
            }
        }, 1000, 1000);
    }

    private void setOTP() {
        // No list is loaded when the first fetch found none.
        if (mAppInforList == null) {
            return;
        }
        for (AppInfor entity : mAppInforList) {
            // Every entry's code is recomputed from its own secret with the same period. The list
            // view and the long-press copy both read this field.
            entity.code = mGetOTP.getHOTP(Code.PERIOD, entity.secret);
        }
        if (swipMenListAdapter != null) {
            // Posted to the main thread because setOTP is also called from network callbacks.
            UiUtils.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    swipMenListAdapter.notifyDataSetChanged();
                }
            });

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_scan_add:
                // Opens the scanner and closes this screen. onNewIntent reloads the list when a
                // scan sends SCAN_TO_CODE back.
                Intent intent = new Intent(UiUtils.getContext(), MipcaActivityCapture.class);
                startActivity(intent);
                finish();
                break;
            case R.id.toolbar_back:
                back();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through back() and is consumed, so the default handling does not run
        // as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.d("CESHI", "onNewIntent");
        // A SCAN_TO_CODE intent reruns the whole load logic, including the first-load choice
        // between network and cache.
        if (intent.getIntExtra("MODEL", 0) == Code.SCAN_TO_CODE) {
            initData();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUESTCODE_CODE is the edit request sent from the swipe menu. Only the user name and
        // issuer are copied back into the entry at the returned position, which defaults to 0.
        if (requestCode == Code.REQUESTCODE_CODE && resultCode == Code.RESULT_CODE) {
            AppInfor entity = (AppInfor) data.getSerializableExtra("appinfor");
            int position = data.getIntExtra("position", 0);
            mAppInforList.get(position).name = entity.name;
            mAppInforList.get(position).issuer = entity.issuer;
            if (swipMenListAdapter != null) {
                swipMenListAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

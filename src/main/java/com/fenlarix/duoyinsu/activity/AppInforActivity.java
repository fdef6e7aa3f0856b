/*
 * Lists five fixed apps plus a trailing custom-app row, and opens SetOrUpdataAppInforActivity for
 * whichever row is tapped. initParams finds the ListView. initData then fills the shared list,
 * attaches AppAdapter and installs the click handler. AppAdapter reads that same list by position
 * and reports one row more than it holds; the click handler recognises that extra row by position
 * == list.size().
 */
package com.fenlarix.duoyinsu.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * "添加应用" Activity页面
 */
public class AppInforActivity extends BaseActivity {

    private ListView mLv_addApp;
    /**
     * Shared by initData, AppAdapter and the click handler. Row positions index straight into it,
     * and one extra position past its end stands for the custom row.
     */
    private List<AppInfor> list = new ArrayList<>();
    private AppAdapter appAdapter;


    @Override
    protected Object setTitle() {
        return R.string.add_app_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_app_infor);
    }

    @Override
    protected void initIntent() {

    }

    @Override
    protected void initParams() {
        mLv_addApp = findViewById(R.id.add_app_listview);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Reads Code.icon[0] through Code.icon[4], so that array needs at least five entries. The
        // order of these adds is the order of the rows on screen.
        list.add(new AppInfor(Code.icon[0], "QQ", "qq"));
        list.add(new AppInfor(Code.icon[1], "爱奇艺", "aiqiyi"));
        list.add(new AppInfor(Code.icon[2], "QQ空间", "qqkongjian"));
        list.add(new AppInfor(Code.icon[3], "微信", "weixin"));
        list.add(new AppInfor(Code.icon[4], "新浪微博", "sinaweibo"));
        // The adapter is created only once and reused if initData runs again.
        if (appAdapter == null) {
            appAdapter = new AppAdapter();
        }
        mLv_addApp.setAdapter(appAdapter);
        mLv_addApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UiUtils.getContext(), SetOrUpdataAppInforActivity.class);
                intent.putExtra("MODEL", Code.ADDAPP_TO_UPDATA_APPINFOR);
                // The extra last row (position 5 when five apps are listed) sends only appname
                // "app" and no issuer extra. Every other row sends that entry's appName and
                // issuer.
                if (list.size() == position) {
                    intent.putExtra("appname", "app");
                } else {
                    intent.putExtra("appname", list.get(position).appName);
                    intent.putExtra("issuer", list.get(position).issuer);
                }
                startActivity(intent);

            }
        });
    }

    class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports one row more than the list holds: with five apps this returns 6, and getView
            // draws position 5 as the custom entry.
            return list.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from list by position in getView and in the click handler, not through
            // getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppHolder appHolder;
            // A recycled row already carries its AppHolder in its tag, so the findViewById lookups
            // run only when a new row is inflated.
            if (convertView == null) {
                convertView = View.inflate(UiUtils.getContext(), R.layout.item_add_app, null);
                appHolder = new AppHolder();
                appHolder.app_icon = convertView.findViewById(R.id.app_icon);
                appHolder.app_name = convertView.findViewById(R.id.app_name);
                convertView.setTag(appHolder);
            } else {
                appHolder = (AppHolder) convertView.getTag();
            }
            // The row just past the list end is the custom-app entry, with a fixed label and the
            // manually_add drawable instead of an entry's icon and name.
            if (position == list.size()) {
                appHolder.app_name.setText("自定义应用");
                appHolder.app_icon.setImageResource(R.drawable.manually_add);
            } else {
                appHolder.app_icon.setImageResource(list.get(position).draw);
                appHolder.app_name.setText(list.get(position).appName);
            }

            return convertView;
        }

        class AppHolder {
            ImageView app_icon;
            TextView app_name;

        }
    }

}

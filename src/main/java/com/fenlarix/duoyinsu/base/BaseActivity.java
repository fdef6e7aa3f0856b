/*
 * Base for screens that share a toolbar: onCreate runs the subclass hooks in a fixed order, then
 * fills the toolbar's back area and title. Subclasses supply the layout, the title and the setup
 * steps, and can override the visibility hooks to hide parts of the toolbar. The activity is its
 * own click listener, so a click on the back area calls onBackPressed.
 */
package com.fenlarix.duoyinsu.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.view.DialogProgress;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private TextView title;
    public DialogProgress mDialogProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogProgress = new DialogProgress(this);
        // The layout has to be set first, since initToolBar and the later steps look views up in
        // it.
        setView();
        initIntent();
        initParams();
        initListener();
        initToolBar();
        initData();
    }


    //初始化toolBar的标题,子类可以重写
    protected void initToolBar() {

        toolbar  = findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.title);
        TextView backTextView = toolbar.findViewById(R.id.line);
        LinearLayout linearLayout = toolbar.findViewById(R.id.toolbar_back);
        setBack(linearLayout);

        setToolbar(toolbar);
        setBackText(backTextView);

        if (linearLayout != null){
            linearLayout.setOnClickListener(this);
        }
        // A null title leaves the layout's text. An empty string or Integer 0 clears it. Any other
        // String is shown as is, any other Integer is used as a string resource id, and other
        // types only raise a toast.
        Object obj = setTitle();
        if (obj != null ){
           if(TextUtils.isEmpty(obj.toString())||obj.equals(0)){ //如果字符串为空,或者int为0 ,则直接清空title
               title.setText("");
           }else if (obj instanceof String) {  //这里主要是对传入的参数形式做的判断,一般是传入int类型的字符串资源文件或者String字符串
               title.setText((String) obj);
           } else if (obj instanceof Integer) {
               title.setText((int) obj);
           } else {
               ToastUtil.toast("Title传入错误，请重试");
           }
        }
    }

    //子类设置toolbar是否显示
    protected void setToolbar(Toolbar toolbar)
    {
        toolbar.setVisibility(View.VISIBLE);
    }
    //子类设置TextView是否显示
    protected void setBackText(TextView backTextView) {
        backTextView.setVisibility(View.VISIBLE);
    }
    //子类设置返回按钮是否显示   默认显示

    protected void setBack(LinearLayout linearLayout) {
        linearLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        // A subclass that overrides onClick needs to call this to keep the back area working.
        int viewId = view.getId();

        switch (viewId) {
            case R.id.toolbar_back:
                onBackPressed();
                break;
        }
    }

    //子类设置布局
    protected abstract void setView();

    //传入的设置ToolBar标题可以为int类型或者String类型
    protected abstract <T> T setTitle();

    protected abstract void initIntent();

    protected abstract void initParams();

    protected abstract void initData();

    protected abstract void initListener();

}

/*
 * OkHttp callback base class that turns each server reply into either a toast or a call to
 * onResponseSuccess, hiding the shared progress dialog on most paths. With parseBody false it
 * returns only the Set-Cookie header. With parseBody true it passes marker text or the secret_list
 * field through, or reads a numeric codetype and maps it to a message. Subclasses supply only
 * onResponseSuccess.
 */
package com.fenlarix.duoyinsu.entity;

import android.app.Activity;
import android.text.TextUtils;

import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.view.DialogProgress;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CustCallBack implements Callback {
    /**
     * Keeps the last codetype read. A JSON reply without codetype reuses the earlier value, which
     * is 0 when the object is new.
     */
    private int code;
    private final boolean parseBody;
    private final DialogProgress mDialogProgress;
    private final Activity activity;

    public CustCallBack(final Activity activity, final DialogProgress dialogProgress, final boolean
            parseBody) {
        this.activity = activity;
        mDialogProgress = dialogProgress;
        this.parseBody = parseBody;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogUtils.d("CESHI", "网络请求失败");
        mDialogProgress.hide();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Stays empty if no Set-Cookie header is found, so the subclass then receives "".
        String responseToken = "";
        if (!parseBody) {
            final Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                // only header names are logged; values may carry session cookies
                LogUtils.d("CESHI", headers.name(i));
                // Only the first Set-Cookie header is kept; later ones are ignored because of the
                // break.
                if (TextUtils.equals(headers.name(i), "Set-Cookie")) {
                    responseToken = headers.value(i);
                    break;
                }
            }
            mDialogProgress.hide();
            // All spaces are removed, so "sid=ab; Path=/" becomes "sid=ab;Path=/".
            onResponseSuccess(responseToken.replace(" ",""));
        } else {
            // The body can be read only once, so every branch below works on this string.
            final String responses = response.body().string();

            // These three markers are checked before any JSON parsing, so a reply containing one
            // reaches the subclass raw, even if it is not JSON.
            if (responses.contains("授权成功")||responses.contains("用户拒绝授权")||responses.contains("target")) {
                onResponseSuccess(responses);
            } else {
                try {
                    final JSONObject jsonObject = new JSONObject(responses);
                    // Checked with a substring test on the raw text, so the key is found even when
                    // it occurs only inside a value; getString then throws if secret_list is not a
                    // top-level key.
                    if (responses.contains("secret_list")) {
                        mDialogProgress.hide();
                        onResponseSuccess(jsonObject.getString("secret_list"));
                    } else {
                        if (responses.contains("codetype")) {
                            code = jsonObject.getInt("codetype");
                        }
                        // Only codes 0, 10078, 10079 and 10082 reach onResponseSuccess, with the
                        // code as a string, for example "10082". The other codes only toast or
                        // log.
                        if (code == 0) {
                            mDialogProgress.hide();
                            ToastUtil.toast("验证码发送成功！");
                            onResponseSuccess(Integer.toString(code));
                        } else if (code == 1) {
                            mDialogProgress.hide();
                            ToastUtil.toast("对不起，该号码今天发送验证码过于频繁，请明天再试！");
                        } else if (code == 2) {
                            mDialogProgress.hide();
                            ToastUtil.toast("该手机号码已注册");
                        } else if (code == 3) {
                            mDialogProgress.hide();
                            ToastUtil.toast("该手机号码不合法");
                        } else if (code == 4) {
                            mDialogProgress.hide();
                            ToastUtil.toast("该手机号码不合法");
                        } else if (code == 404) {
                            mDialogProgress.hide();
                            ToastUtil.toast("验证码发送失败");
                        } else if (code == 1001) {
                            mDialogProgress.hide();
                            ToastUtil.toast("您输入的验证码不正确，请重新确认");
                        } else if (code == 1002) {
                            mDialogProgress.hide();
                            ToastUtil.toast("验证码不存在或已失效");
                        } else if (code == 1003) {
                            mDialogProgress.hide();
                            ToastUtil.toast("网络环境改变，请不要非法注册");
                        } else if (code == 1004) {
                            mDialogProgress.hide();
                            ToastUtil.toast("两次密码输入不一致，请重新输入");
                        } else if (code == 1006) {
                            mDialogProgress.hide();
                            ToastUtil.toast("个人昵称不能为空");
                        } else if (code == 1011) {
                            mDialogProgress.hide();
                            ToastUtil.toast("没有操作权限");
                        } else if (code == 10077) {
                            mDialogProgress.hide();
                            LogUtils.d("CESHI", "内部未知错误");
                        } else if (code == 10078) {
                            mDialogProgress.hide();
                            ToastUtil.toast("密钥删除成功");
                            onResponseSuccess(Integer.toString(code));
                        } else if (code == 10079) {
                            mDialogProgress.hide();
                            ToastUtil.toast("当前密钥列表为空");
                            onResponseSuccess(Integer.toString(code));
                        } else if (code == 10080) {
                            mDialogProgress.hide();
                            ToastUtil.toast("该密钥不存在");
                        } else if (code == 10081) {
                            mDialogProgress.hide();
                            ToastUtil.toast("该密钥已存在");
                        } else if (code == 10082) {
                            mDialogProgress.hide();
                            ToastUtil.toast("密钥添加成功");
                            onResponseSuccess(Integer.toString(code));
                        } else if (code == -1) {
                            mDialogProgress.hide();
                            ToastUtil.toast("网络请求失败");
                            LogUtils.d("CESHI", "网络请求失败");
                        } else {
                            mDialogProgress.hide();
                            ToastUtil.toast("短信发送失败，请稍后重试");
                        }
                    }
                } catch (JSONException e) {
                    mDialogProgress.hide();
                    LogUtils.d("CESHI", e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
    public abstract void onResponseSuccess(String response);
}

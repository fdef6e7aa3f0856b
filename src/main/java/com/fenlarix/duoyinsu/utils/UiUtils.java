package com.fenlarix.duoyinsu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlarix.duoyinsu.application.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shortcuts to the application context, its resources and its main thread.
 */
public class UiUtils {

    public static Context getContext() {
        return MyApplication.getContext();
    }

    /**
     * An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
     */
    public static boolean isMobile(String mobile) {
        return mobile.matches("1[3-9]\\d{9}");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }

    public static int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return getContext().getResources().getDrawable(id);
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void runInMainThread(Runnable runnable) {
        if (android.os.Process.myTid() == MyApplication.getmMainThreadId()) {
            runnable.run();
        } else {
            MyApplication.getmMainThreadHandler().post(runnable);
        }
    }

    /**
     * The login time stored in lastLoginTime.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}

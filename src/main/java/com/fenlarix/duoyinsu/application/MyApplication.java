/*
 * Keeps process-wide state in static fields: the application context, a main-thread handler and
 * thread id, one UserInfor and the AppInfor list that other code reads and edits through static
 * methods. All of it is set in onCreate, so the getters return null or zero before that.
 */
package com.fenlarix.duoyinsu.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.UserInfor;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

   private static Context mContext;
   private static Handler mMainThreadHandler;
   private static int mMainThreadId;
   private static UserInfor userInfor;
    private static List<AppInfor> appInfors;
    private static boolean isFirst = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mMainThreadId = android.os.Process.myTid();
        // Created in onCreate, which runs on the main thread, so this handler posts to the main
        // looper.
        mMainThreadHandler = new Handler();
        userInfor = new UserInfor();
        appInfors = new ArrayList<>();
    }



    public static Context getContext() {
        return mContext;
    }


    public static int getmMainThreadId() {
        return mMainThreadId;
    }


    public static Handler getmMainThreadHandler() {
        return mMainThreadHandler;
    }


    public static UserInfor getUserInfor(){return userInfor;}

    /**
     * The current list is emptied before the new reference replaces it, so code still holding the
     * old list sees it empty.
     */
    public static void setAppInfors(List<AppInfor> appInfor){appInfors.clear();appInfors = appInfor;}

    public static List<AppInfor> getAppInfors(){return appInfors;}

    public static void addAppInfors(AppInfor appInfor){appInfors.add(appInfor);}

    public static void delAppInfors(int position){if(appInfors.size()>0)appInfors.remove(position);}

    public static void setIsFirst(boolean first){isFirst = first;}

    public static boolean getIsFirst(){return isFirst;}

}

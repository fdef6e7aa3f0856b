/*
 * User record: constant database column names plus getters and setters for the row values. Strings
 * start as "" rather than null.
 */
package com.fenlarix.duoyinsu.entity;

public class UserInfor {
    /**
     * TABLE_NAME and the column constants below must match the users table schema used elsewhere.
     */
    public static final String TABLE_NAME = "users";
    public static final String ID = "id";
    public static final String MOBILE = "mobile";
    public static final String ISLOGIN = "isLogin";
    public static final String ISOPENSIGN = "isOpenSign";
    public static final String GESTURESIGN = "gestureSign";
    public static final String LASTLOGINTIME = "lastLoginTime";
    public static final String COOKIE = "cookie";
    private String mobile = "";
    /**
     * isLogin and isOpenSign are int flags and default to 0.
     */
    private int isLogin;
    private int isOpenSign;
    private String gestureSign = "";
    private String lastLoginTime = "";
    private String cookie = "";

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Static, so all UserInfor objects share one id. It starts as "10001", and setId on any
     * instance changes getId for every instance.
     */
    public static String id = "10001";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        UserInfor.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int  getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(int isLogin) {
        this.isLogin = isLogin;
    }

    public int getIsOpenSign() {
        return isOpenSign;
    }

    public void setIsOpenSign(int isOpenSign) {
        this.isOpenSign = isOpenSign;
    }

    public String getGestureSign() {
        return gestureSign;
    }

    public void setGestureSign(String gestureSign) {
        this.gestureSign = gestureSign;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}

/*
 * Shared constants: drawable icons, intent extra keys, a table name, the refresh period, and
 * numeric request codes that tell which screen started which.
 */
package com.fenlarix.duoyinsu.entity;

import com.fenlarix.duoyinsu.R;

public class Code {
    /**
     * Icons are picked by array index, so reordering entries changes which icon each stored index
     * shows; manually_add is last.
     */
    public final static int[] icon = { R.drawable.icon_qq, R.drawable.icon_aiqiyi,
            R.drawable.icon_qqkongjianng, R.drawable.icon_weixin,
            R.drawable.icon_sin,R.drawable.manually_add};
    public final static String SECRET = "YOUR_SECRET_KEY";
    /**
     * The key strings such as secret, appname, issuer and position are used as intent extra or
     * bundle names, so sender and receiver must use the same constant.
     */
    public final static String SECRET1 = "secret";
    public final static String APPNAME = "appname";
    public final static String ISSUER = "issuer";
    public final static String ACTION = "finish";
    public final static String MODEL = "MODEL";
    public final static String POSITION = "position";
    /**
     * In seconds.
     */
    public static final int PERIOD = 30; //刷新时间
    /**
     * Each value from 1 to 11 names a source-to-target screen transition and must stay unique, so
     * results can be told apart.
     */
    public static final int SETTING_TO_SETTINGESTURE = 1;
    public static final int SETTINGESTURE_TO_SETTING1 = 2;
    public static final int SETTINGESTURE_TO_SETTING2 = 3;
    public static final int SETTINGESTURE_TO_SETTING3 = 4;
    public static final int CODE_TO_UPDATA_APPINFOR = 5;
    public static final int ADDAPP_TO_UPDATA_APPINFOR = 6;
    public static final int SETTING_TO_WEB_ABOUT = 7;
    public static final int SETTING_TO_WEB_HELPER = 8;
    public static final int SCAN_TO_CODE = 9;
    public static final int CODE_DEL_TO_HOME = 10;
    public static final int HOME_TO_CODE = 11;
    public final static String APPINFOR = "appinfor";
    public static final String SECRET_TABLE_NAME = "secrettable";
    /**
     * REQUESTCODE_CODE and RESULT_CODE are a separate request/result pair, distinct from the 1 to
     * 11 transition codes.
     */
    public final static int REQUESTCODE_CODE = 101;
    public final static int RESULT_CODE = 201;
    public final static String USERNAME = "username";
    public static final String MOBILE = "mobile";
}

/*
 * Wraps Android debug logging behind a static flag that starts false; d always returns 0.
 */
package com.fenlarix.duoyinsu.utils;

import android.util.Log;

public class LogUtils {
	private static boolean flag = false;

	public static int d(String tag,String msg) {
		if(flag){
			Log.d(tag, msg);
		}
		return 0;
	}

}

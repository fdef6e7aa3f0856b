/*
 * Shows short toasts through UiUtils on the main thread, reusing one lazily created Toast whose
 * text is replaced on each call; null or empty messages are ignored.
 */
package com.fenlarix.duoyinsu.utils;

import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

	private static Toast mNormalToast;
	private static Toast mSubmitToast;
	private static Toast mShareToast;

	/** 弹出Toast提示 */
	public static void toast(final int strRes) {
		// strRes is a string resource id, resolved through UiUtils.
		toast(UiUtils.getString(strRes));
	}
	
	/** 弹出Toast提示 */
	public static void toast(final String str) {
		UiUtils.runInMainThread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(str)) {
					if (mNormalToast == null) {
						mNormalToast = Toast.makeText(UiUtils.getContext(), "",
								Toast.LENGTH_SHORT);
					}

					mNormalToast.setText(str);
					mNormalToast.show();
				}
			}
		});
	}
	
}

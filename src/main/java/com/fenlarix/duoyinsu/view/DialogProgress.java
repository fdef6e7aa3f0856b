package com.fenlarix.duoyinsu.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.fenlarix.duoyinsu.utils.UiUtils;

/**
 * A modal spinner. show() and hide() may be called from any thread; both act on the main thread.
 */
public class DialogProgress {
    private final Dialog dialog;

    public DialogProgress(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
    }

    public void show() {
        UiUtils.runInMainThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    public void hide() {
        UiUtils.runInMainThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }
}

package com.fenlarix.duoyinsu.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.UserInfor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/**
 * Runs the app under Robolectric against one account server stand-in, which the app reaches
 * through the otpvault.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static final AccountServer server;
    private static int users;
    private static String setCookie;
    /** The mobile and session cookie that logIn() made for this test. */
    protected String mobile;
    protected String cookie;

    static {
        try {
            server = new AccountServer(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("otpvault.server", server.url());
    }

    /** As WelcomeActivity does on first run: the user row, and the list not loaded yet. */
    @Before
    public void firstRun() {
        new DataHelper(RuntimeEnvironment.getApplication()).insert(MyApplication.getUserInfor());
        MyApplication.setIsFirst(true);
    }

    /** Idles the main looper until the condition holds, as the app's worker threads post back. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Logs a new mobile in on the server and stores the user row as the app does on login. */
    protected void logIn() {
        // Codes are compared with ones computed later, so the test starts well inside a window.
        while (System.currentTimeMillis() / 1000 % 30 >= 25) {
            pause();
        }
        mobile = String.format("138%08d", ++users);
        call("GET", "/verify/mobile/?mobile=" + mobile + "&action=login", null, null);
        call("POST", "/user/login_v2", null, "username=" + mobile + "&verify_code=" + server.smsCode(mobile));
        cookie = setCookie.replace(" ", "");
        DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
        UserInfor user = new UserInfor();
        user.setMobile(mobile);
        user.setIsLogin(1);
        user.setCookie(cookie);
        dataHelper.update(user);
    }

    protected void addOnServer(String secret, String issuer, String name) {
        call("POST", "/api/fetch", cookie, "type=add&secret=" + secret + "&issuer=" + issuer + "&username=" + name);
    }

    /** Sends a request to the stand-in and returns the body; setCookie keeps its Set-Cookie. */
    protected static String call(String method, String path, String cookie, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
            connection.setRequestMethod(method);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            setCookie = connection.getHeaderField("Set-Cookie");
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

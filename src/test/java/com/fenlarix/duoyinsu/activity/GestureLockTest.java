/*
 * Tests the gesture lock: setting a pattern with its confirm step, turning the lock off with the
 * stored pattern, unlocking at start, locking out after three wrong patterns, and recording each
 * point of a pattern only once. Patterns are drawn as touch events on the 3-by-3 grid of
 * LocusPassWordView, with points numbered 0 to 8 row by row. Results are checked through the hint
 * texts and through the gestureSign and isOpenSign values in the user row. For patterns set by the
 * app, gestureSign is compared with Md5Utils applied to the point digits.
 */
package com.fenlarix.duoyinsu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.utils.Md5Utils;
import com.fenlarix.duoyinsu.view.LocusPassWordView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

public class GestureLockTest extends AppHarness {
    private final DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());

    /** Draws through the given grid points (0 to 8, row by row) with one finger. */
    private static void draw(android.app.Activity screen, int... points) {
        LocusPassWordView view = screen.findViewById(R.id.mPassWordView);
        // The grid is a square whose side is the view's shorter side, centred in the view. On a
        // 300 by 600 view each cell is 100, the grid starts 150 down, and point 5 (column 2, row
        // 1) is touched at 250, 300.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        for (int i = 0; i < points.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + (points[i] % 3 + 0.5f) * cell;
            float y = (view.getHeight() - 3 * cell) / 2 + (points[i] / 3 + 0.5f) * cell;
            // The first point goes down, every later point moves, and the finger lifts on the last
            // one, so each call is one complete stroke.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length - 1) {
                touch(view, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static String hint(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private field by reflection so that the tests can check view state that the app does
     * not expose.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the resource id that the switch drawable was created from, which tells whether the
     * on or off icon is shown.
     */
    private static int shownSwitch(SettingActivity setting) {
        return shadowOf(((ImageView) setting.findViewById(R.id.sign_status)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the switch and returns the gesture screen it opens, with its request. */
    private static SettingGestureActivity gestureScreen(SettingActivity setting, ShadowActivity.IntentForResult[] request) {
        click(setting, R.id.sign_status);
        request[0] = shadowOf(setting).getNextStartedActivityForResult();
        return open(SettingGestureActivity.class, request[0].intent);
    }

    @Test
    public void turnTheLockOn() throws Exception {
        logIn();
        SettingActivity setting = open(SettingActivity.class);
        assertEquals(R.drawable.icon_off, shownSwitch(setting));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SettingGestureActivity screen = gestureScreen(setting, request);
        assertEquals(0, request[0].intent.getIntExtra("model", -1));
        // The first drawing only asks for confirmation and is shown in the small preview grid; a
        // different second drawing sets the view's error flag.
        draw(screen, 0, 1, 2, 5);
        assertEquals("再次绘制解锁图案", hint(screen, R.id.locus_hint));
        boolean[] preview = (boolean[]) field(screen.findViewById(R.id.locus_preview), "selected");
        assertTrue(preview[0] && preview[1] && preview[2] && preview[5] && !preview[4]);
        draw(screen, 0, 1, 2);
        assertEquals("与上次绘制图案不一致，请重新绘制", hint(screen, R.id.locus_hint));
        assertTrue((Boolean) field(screen.findViewById(R.id.mPassWordView), "error"));
        draw(screen, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        // The stored value is the MD5 of the points joined as digits, here 0125.
        assertEquals(new Md5Utils().toMd5("0125", ""), dataHelper.find("gestureSign", "10001"));
        shadowOf(setting).receiveResult(request[0].intent, shadowOf(screen).getResultCode(), null);
        assertEquals(R.drawable.icon_on, shownSwitch(setting));
        assertEquals("1", dataHelper.find("isOpenSign", "10001"));
    }

    /**
     * Puts a lock in place directly in the user row, hashing the pattern the same way the app
     * does, without drawing it.
     */
    private void lockOn(String pattern) {
        logIn();
        dataHelper.update("gestureSign", new Md5Utils().toMd5(pattern, ""));
        dataHelper.updateSign(1, 1);
    }

    @Test
    public void turnTheLockOff() {
        lockOn("0125");
        SettingActivity setting = open(SettingActivity.class);
        assertEquals(R.drawable.icon_on, shownSwitch(setting));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SettingGestureActivity screen = gestureScreen(setting, request);
        draw(screen, 0, 1, 2);
        assertEquals("密码错误", hint(screen, R.id.locus_hint));
        assertFalse(screen.isFinishing());
        draw(screen, 0, 1, 2, 5);
        // The right pattern clears gestureSign to empty, and passing the result back switches the
        // icon and isOpenSign off.
        assertEquals("", dataHelper.find("gestureSign", "10001"));
        shadowOf(setting).receiveResult(request[0].intent, shadowOf(screen).getResultCode(), null);
        assertEquals(R.drawable.icon_off, shownSwitch(setting));
        assertEquals("0", dataHelper.find("isOpenSign", "10001"));
    }

    @Test
    public void unlockAtStart() {
        lockOn("048");
        GestureClearActivity screen = open(GestureClearActivity.class);
        draw(screen, 0, 4, 8);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPatternsCountDownThenLockAndTheUserCanBeChanged() {
        lockOn("048");
        GestureClearActivity screen = open(GestureClearActivity.class);
        // The first two wrong patterns count down the tries left, 2 and then 1; the third locks
        // the screen.
        for (int left = 2; left > 0; left--) {
            draw(screen, 0, 1, 2);
            assertEquals("手势密码错误，还可以输入" + left + "次", hint(screen, R.id.error_hint));
        }
        draw(screen, 0, 1, 2);
        assertEquals("手势密码输错超过3次！请重新登陆", hint(screen, R.id.error_hint));
        // Once the screen is locked even the right pattern starts nothing, and changing user logs
        // out and goes to login.
        draw(screen, 0, 4, 8);
        assertNull(shadowOf(screen).getNextStartedActivity());
        click(screen, R.id.change_user);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", dataHelper.find("isLogin", "10001"));
    }

    @Test
    public void aPatternJoinsEachPointOnce() {
        logIn();
        SettingGestureActivity screen = open(SettingGestureActivity.class);
        // Going back over points 3 and 4 must not add them twice. This drawing records 345, so the
        // next 345 confirms it and that is what gets stored.
        draw(screen, 3, 4, 3, 5, 4);
        draw(screen, 3, 4, 5);
        assertEquals(new Md5Utils().toMd5("345", ""), dataHelper.find("gestureSign", "10001"));
    }
}

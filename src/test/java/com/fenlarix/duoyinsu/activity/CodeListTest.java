package com.fenlarix.duoyinsu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseSwipListAdapter;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.utils.GetOTP;
import com.fenlarix.duoyinsu.view.CircleProgressView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

public class CodeListTest extends AppHarness {
    private static final String FIRST = "JBSWY3DPEHPK3PXPJBSWY3DP";
    private static final String SECOND = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * Opens the list with MODEL 11 and blocks until count rows are shown, so callers can touch
     * them at once.
     */
    private CodeActivity codes(int count) {
        CodeActivity codes = open(CodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CodeActivity.class).putExtra("MODEL", 11));
        AccountJobsTest.row(codes, 0, count);
        return codes;
    }

    private CodeActivity twoAccounts() {
        logIn();
        addOnServer(FIRST, "GitHub", "alice");
        addOnServer(SECOND, "Mail", "bob");
        return codes(2);
    }

    /** Drags across row i from x0 to x1, moving dy down on the way. */
    private static void drag(ListView list, int i, float x0, float x1, float dy) {
        // Starts at the row's vertical middle and sends ten MOVE events in equal steps. For
        // example, with x0 990 and x1 10, step 5 reaches x 500, and with dy 150 each step goes 15
        // lower.
        float y = list.getChildAt(i).getTop() + list.getChildAt(i).getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x0, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y + dy * step / 10);
        }
        touch(list, MotionEvent.ACTION_UP, x1, y + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes row i open and taps its menu item with that title. */
    private static void tapMenu(CodeActivity codes, int i, String title) {
        ListView list = codes.findViewById(R.id.code_litview);
        // A right-to-left drag across almost the full width is what opens the row's menu.
        drag(list, i, list.getWidth() - 10, 10, 0);
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        assertTrue(row.getScrollX() > 0);
        // The menu is the row's second child; it sits beyond the row's right edge and comes into
        // view as the row scrolls.
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        for (int k = 0; k < menu.getChildCount(); k++) {
            View item = menu.getChildAt(k);
            if (((TextView) item).getText().toString().equals(title)) {
                // Gets the item's on-screen centre from its left edge inside the menu, plus the
                // menu's left edge, minus the row's scroll. For example, with menu left 1000, item
                // left 0, width 100 and scroll 200, the tap lands at 850.
                float x = item.getLeft() + menu.getLeft() - row.getScrollX() + item.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                touch(list, MotionEvent.ACTION_DOWN, x, y);
                touch(list, MotionEvent.ACTION_UP, x, y);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Tapping a menu item must also close the row again.
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void editAnEntry() {
        CodeActivity codes = twoAccounts();
        tapMenu(codes, 1, "编辑");
        // The edit screen is started for a result, with MODEL 5, and is prefilled from the tapped
        // row.
        ShadowActivity.IntentForResult request = shadowOf(codes).getNextStartedActivityForResult();
        assertEquals(5, request.intent.getIntExtra("MODEL", 0));
        SetOrUpdataAppInforActivity edit = open(SetOrUpdataAppInforActivity.class, request.intent);
        EditText name = edit.findViewById(R.id.appinfor_name);
        assertEquals("Mail", name.getText().toString());
        assertEquals("bob", ((EditText) edit.findViewById(R.id.appinfor_username)).getText().toString());
        name.setText("");
        click(edit, R.id.add_app_complete);
        assertEquals("应用名不能为空", toast());
        name.setText("Post");
        ((EditText) edit.findViewById(R.id.appinfor_username)).setText("robert");
        click(edit, R.id.add_app_complete);
        assertEquals(201, shadowOf(edit).getResultCode());
        // Hands the edit screen's result back to the list. The row is updated in secrettable,
        // where it is found by its secret, and the list shows the new values.
        shadowOf(codes).receiveResult(request.intent, 201, shadowOf(edit).getResultIntent());
        assertEquals("Post", new DataHelper(codes).find("issuer", SECOND, "secrettable"));
        assertEquals("robert", new DataHelper(codes).find("username", SECOND, "secrettable"));
        String[] row = AccountJobsTest.row(codes, 1, 2);
        assertEquals("Post", row[0]);
        assertEquals("robert", row[1]);
    }

    @Test
    public void deleteAnEntry() {
        CodeActivity codes = twoAccounts();
        tapMenu(codes, 0, "删除");
        await(codes::isFinishing);
        assertEquals(1, server.secrets(mobile).size());
        CodeActivity reopened = open(CodeActivity.class, new Intent(codes, CodeActivity.class).putExtra("MODEL", 11));
        assertEquals("Mail", AccountJobsTest.row(reopened, 0, 1)[0]);
    }

    @Test
    public void longPressCopiesTheShownCode() {
        CodeActivity codes = twoAccounts();
        ListView list = codes.findViewById(R.id.code_litview);
        // Presses just below the top of the second row, holds for longer than the system
        // long-press timeout, then releases. The shown code must go to the clipboard.
        float y = list.getChildAt(1).getTop() + 5;
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(list, MotionEvent.ACTION_UP, 20, y);
        ClipboardManager clipboard = (ClipboardManager) codes.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(new GetOTP().getHOTP(30, SECOND), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", toast());
    }

    @Test
    public void theRingFollowsTheWindowAndTheCodesChangeWithIt() throws Exception {
        logIn();
        addOnServer(FIRST, "GitHub", "alice");
        CodeActivity codes = codes(1);
        AppInfor entry = MyApplication.getAppInfors().get(0);
        // Puts a code that is known to be wrong on the entry, lowers the screen's countdown and
        // sets the ring to -1. The wait then lasts until the app's tick replaces the code with the
        // current one.
        entry.code = "000000";
        codes.time--;
        Field progress = CircleProgressView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        progress.setInt(codes.findViewById(R.id.circleProgressbar), -1);
        await(() -> !entry.code.equals("000000"));
        assertEquals(new GetOTP().getHOTP(30, FIRST), entry.code);
        long seconds = System.currentTimeMillis() / 1000;
        int shown = progress.getInt(codes.findViewById(R.id.circleProgressbar));
        // The ring shows the share of the window that has passed, as a percentage: at 15 seconds
        // into the window it is 15*100/30 = 50. Four points of drift are allowed, and the moment
        // the window restarts is excused.
        assertTrue(Math.abs(seconds % 30 * 100 / 30 - shown) <= 4 || seconds % 30 == 0);
    }

    @Test
    public void onlyAHorizontalSwipeOnAnEnabledRowOpensIt() {
        CodeActivity codes = twoAccounts();
        ListView list = codes.findViewById(R.id.code_litview);
        // This drag goes 20 pixels left but 150 down, so it counts as vertical and leaves the row
        // closed.
        drag(list, 0, list.getWidth() - 10, list.getWidth() - 30, 150);
        assertEquals(0, list.getChildAt(0).getScrollX());
        // Replaces the adapter with two plain rows, of which only position 1 is allowed to swipe.
        // Measure and layout are then run by hand so the new rows exist before the drags.
        list.setAdapter(new BaseSwipListAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setText("row " + position);
                view.setHeight(80);
                return view;
            }

            @Override
            public boolean getSwipEnableByPosition(int position) {
                return position == 1;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        drag(list, 0, list.getWidth() - 10, 10, 0);
        assertEquals(0, list.getChildAt(0).getScrollX());
        drag(list, 1, list.getWidth() - 10, 10, 0);
        assertTrue(list.getChildAt(1).getScrollX() > 0);
    }
}

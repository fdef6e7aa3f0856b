package com.fenlarix.duoyinsu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.utils.GetOTP;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class AccountJobsTest extends AppHarness {
    /**
     * A Base32 secret that is reused for stored rows and checked against GetOTP.
     */
    private static final String SECRET = "JBDUJ6KNLOQU7WGFHDTLU1RE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens WelcomeActivity and advances the main looper by one second so its delayed start can
     * run. It then returns the class name of the activity it started; that intent must exist, or
     * this throws.
     */
    private String welcomeTarget() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startOpensTheScreenForTheUserState() {
        // With the users table emptied, the app should go to login and write the user row back
        // before the later checks.
        new DataHelper(app).delTableData("users");
        assertEquals(LoginActivity.class.getName(), welcomeTarget());
        assertTrue(new DataHelper(app).tableDataIsExist("users"));
        logIn();
        assertEquals(HomeActivity.class.getName(), welcomeTarget());
        // Turning the lock sign on for a logged-in user sends the start screen to the gesture
        // unlock screen instead of home.
        new DataHelper(app).updateSign(1, 1);
        assertEquals(GestureClearActivity.class.getName(), welcomeTarget());
    }

    @Test
    public void smsCodeIsAskedOnlyForAValidNumber() {
        LoginActivity login = open(LoginActivity.class);
        EditText number = login.findViewById(R.id.login_mobile);
        click(login, R.id.login_sendcode);
        assertEquals("请输入手机号码", toast());
        number.setText("1380013800");
        click(login, R.id.login_sendcode);
        assertEquals("请输入正确的手机号码", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        number.setText("13912345678");
        click(login, R.id.login_sendcode);
        Intent next = awaitStarted(login);
        assertEquals(MobileCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13912345678", next.getStringExtra("mobile"));
        assertNotNull(server.smsCode("13912345678"));
    }

    private MobileCodeActivity codeScreen(String mobile) {
        call("GET", "/verify/mobile/?mobile=" + mobile + "&action=login", null, null);
        return open(MobileCodeActivity.class, new Intent(app, MobileCodeActivity.class).putExtra("mobile", mobile));
    }

    /**
     * Puts one character of the code in each of the six boxes and taps login; code must have at
     * least six characters.
     */
    private void type(MobileCodeActivity screen, String code) {
        int[] boxes = {R.id.mobile_code1, R.id.mobile_code2, R.id.mobile_code3,
                R.id.mobile_code4, R.id.mobile_code5, R.id.mobile_code6};
        for (int i = 0; i < 6; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        click(screen, R.id.logining);
    }

    @Test
    public void logInWithTheSmsCode() {
        String mobile = "13700000001";
        MobileCodeActivity screen = codeScreen(mobile);
        // Tapping with every box empty gives the local message about a malformed code before any
        // request is sent.
        click(screen, R.id.logining);
        assertEquals("请输入正确的验证码", toast());
        String code = server.smsCode(mobile);
        // Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
        // is 000000, otherwise 000000.
        type(screen, code.equals("000000") ? "111111" : "000000");
        await(() -> "验证码错误或已过期，请重新输入".equals(toast()));
        assertFalse(screen.isFinishing());
        type(screen, code);
        assertEquals(HomeActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        // The user row is looked up by the key 10001; a successful login must fill in its mobile,
        // login flag, session cookie and login time.
        String[] user = new DataHelper(app).find(new String[]{"mobile", "isLogin", "cookie", "lastLoginTime"}, "10001");
        assertEquals(mobile, user[0]);
        assertEquals("1", user[1]);
        assertTrue(user[2].startsWith("sessionid="));
        assertFalse(user[3].isEmpty());
    }

    @Test
    public void resendWorksOnceTheCountdownEnds() {
        MobileCodeActivity screen = codeScreen("13700000002");
        View resend = screen.findViewById(R.id.mobile_send_code_agin);
        assertFalse(resend.isClickable());
        // Setting the countdown to 1 lets it run out within the await, rather than waiting out the
        // whole countdown.
        screen.time = 1;
        await(resend::isClickable);
        String first = server.smsCode("13700000002");
        click(screen, R.id.mobile_send_code_agin);
        // A resend must restart the countdown, so the button turns unclickable again and the timer
        // shows.
        await(() -> !resend.isClickable());
        assertNotNull(first);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mobile_code_time).getVisibility());
    }

    /**
     * Opens home, taps the code button and builds the CodeActivity from the intent home started.
     */
    private CodeActivity codesFromHome() {
        HomeActivity home = open(HomeActivity.class);
        click(home, R.id.home_get_code);
        return open(CodeActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Waits for the list and returns row i's issuer, account and code. */
    static String[] row(CodeActivity codes, int i, int count) {
        ListView list = codes.findViewById(R.id.code_litview);
        // Waits until the adapter is set and exactly count rows are laid out, so rows filled in by
        // worker threads are complete. Each code is shown across the two TextViews code1 and
        // code2, which are joined here.
        await(() -> list.getAdapter() != null && list.getChildCount() == count);
        View row = list.getChildAt(i);
        return new String[]{((TextView) row.findViewById(R.id.app_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.app_user)).getText().toString(),
                ((TextView) row.findViewById(R.id.code1)).getText() + "" + ((TextView) row.findViewById(R.id.code2)).getText()};
    }

    @Test
    public void codesAreFetchedStoredAndShown() {
        logIn();
        // Forms are sent URL-encoded, so %40 should reach the list as the at sign.
        addOnServer(SECRET, "GitHub", "alice%40example.com");
        addOnServer("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "Mail", "bob");
        // This key contains characters outside the Base32 alphabet (0, 1, 8 and 9).
        addOnServer("0189NOTBASE32KEY", "Typo", "eve");
        CodeActivity codes = codesFromHome();
        String[] first = row(codes, 0, 3);
        assertEquals("GitHub", first[0]);
        assertEquals("alice@example.com", first[1]);
        // logIn waits until the test is at least five seconds before a 30-second boundary, so the
        // app and this call compute the code in the same time window.
        assertEquals(new GetOTP().getHOTP(30, SECRET), first[2]);
        assertEquals(6, first[2].length());
        // The three secrets are stored for this mobile in the order they were added, so index 1 is
        // the second one.
        List<AppInfor> stored = new DataHelper(app).findList(new String[]{"secret", "issuer", "username"}, mobile, "secrettable");
        assertEquals(3, stored.size());
        assertEquals("Mail", stored.get(1).issuer);
        // A secret that is no Base32 has no code, and its row shows none.
        assertEquals("", row(codes, 2, 3)[2]);
    }

    @Test
    public void anEmptyAccountShowsThePlaceholderAndKeepsTicking() throws InterruptedException {
        logIn();
        CodeActivity codes = codesFromHome();
        await(() -> codes.findViewById(R.id.app_num_null).getVisibility() == View.VISIBLE);
        assertEquals("当前密钥列表为空", toast());
        assertEquals(View.GONE, codes.findViewById(R.id.code_litview).getVisibility());
        // Lets more than a second of real time pass so that the once-a-second tick on the empty
        // list runs when the looper idles. The test passes as long as that raises nothing.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineTheStoredCodesAreShown() {
        logIn();
        AppInfor stored = new AppInfor();
        stored.secret = SECRET;
        stored.issuer = "Stored";
        stored.name = "carol";
        new DataHelper(app).insert(stored, "secrettable", mobile);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Stored", row(codesFromHome(), 0, 1)[0]);
    }

    @Test
    public void aboutAndHelpOpenTheirPages() {
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.about_duoyinsu);
        WebViewActivity about = open(WebViewActivity.class, shadowOf(setting).getNextStartedActivity());
        // Each page is read from what the shadow WebView last loaded, compared with the
        // HttpsHelper constants.
        assertEquals(HttpsHelper.ABOUT, shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(setting, R.id.help);
        WebViewActivity help = open(WebViewActivity.class, shadowOf(setting).getNextStartedActivity());
        assertEquals(HttpsHelper.HELPER, shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void logOutResetsTheUserAndClearsTheSecrets() {
        logIn();
        DataHelper dataHelper = new DataHelper(app);
        AppInfor stored = new AppInfor();
        stored.secret = SECRET;
        dataHelper.insert(stored, "secrettable", mobile);
        // Home is opened first so the test can check that logging out from settings finishes it
        // too.
        HomeActivity home = open(HomeActivity.class);
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.login_out);
        assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("0", dataHelper.find("isLogin", "10001"));
        assertEquals("", dataHelper.find("cookie", "10001"));
        assertFalse(dataHelper.tableDataIsExist("secrettable"));
    }

    @Test
    public void aVersionOneDatabaseKeepsItsSecrets() {
        // Builds the database by hand with the version-1 tables and one secret. The next
        // DataHelper opens it at that version and must still find the issuer and username by
        // secret.
        app.deleteDatabase("fenlarix");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fenlarix"), null);
        old.execSQL("CREATE TABLE users(id INTEGER PRIMARY KEY, mobile VARCHAR, isLogin INT, isOpenSign INT,"
                + " gestureSign VARCHAR, lastLoginTime VARCHAR, cookie VARCHAR)");
        old.execSQL("CREATE TABLE secrettable(id INTEGER PRIMARY KEY, secret VARCHAR, issuer VARCHAR, username VARCHAR)");
        old.execSQL("INSERT INTO secrettable(secret, issuer, username) VALUES ('" + SECRET + "', 'Old', 'dave')");
        old.setVersion(1);
        old.close();
        DataHelper dataHelper = new DataHelper(app);
        assertEquals("Old", dataHelper.find("issuer", SECRET, "secrettable"));
        assertEquals("dave", dataHelper.find(new String[]{"username"}, SECRET, "secrettable")[0]);
    }
}

/*
 * Drives the QR scanner screen under Robolectric by handing its camera synthetic preview frames,
 * then checks what the app does next. An otpauth code stores a secret on the account server and
 * its codes appear in the code list. A web-login ticket leads to a confirm screen whose answer the
 * server records. The manual path validates and stores accounts, and blank or foreign codes start
 * nothing. Every test calls scanner() first, because it logs in and grants the camera permission
 * before opening the activity.
 */
package com.fenlarix.duoyinsu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class ScannerTest extends AppHarness {
    /**
     * The preview is 320×240, and each QR code is drawn as a 240×240 square centred across the
     * width.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    /**
     * The manual-entry test cuts this to its first 15 characters to get a code the form rejects.
     */
    private static final String SECRET = "JBDUJ6KNLOQU7WGFHDTLU1RE";

    private MipcaActivityCapture scanner() {
        logIn();
        // The permission is granted before the activity opens, so it is already held when the
        // scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return open(MipcaActivityCapture.class);
    }

    /** Hands the scanner's camera one NV21 frame showing text as a QR code, or a blank one. */
    private static void show(MipcaActivityCapture scanner, String text) throws Exception {
        // The private field is read by reflection, so renaming the activity's "camera" field
        // breaks every scan test.
        Field field = MipcaActivityCapture.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        // The preview size is set to match the frame built below, so anything reading it from the
        // camera parameters sees 320×240.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        // NV21 is a full-size luminance plane followed by chroma at a quarter resolution per
        // channel, so 320*240*3/2 = 115200 bytes, of which the first 76800 are luminance.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        if (text != null) {
            // The code is encoded at 240×240 so that it fills the frame's full height.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, HEIGHT, HEIGHT);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < HEIGHT; x++) {
                    // Row y starts at y*320 and is shifted by (320-240)/2 = 40 to centre the code,
                    // so x=0, y=1 lands at index 360. Dark modules are 20 and light ones 200.
                    frame[y * WIDTH + x + (WIDTH - HEIGHT) / 2] = (byte) (code.get(x, y) ? 20 : 200);
                }
            }
        }
        // Robolectric's shadow passes the frame to the preview callback the activity registered on
        // that camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scanningAnOtpauthCodeAddsTheSecret() throws Exception {
        MipcaActivityCapture scanner = scanner();
        show(scanner, "otpauth://totp/Example:alice%40example.com?secret=" + SECRET + "&issuer=Example");
        Intent next = awaitStarted(scanner);
        assertEquals(9, next.getIntExtra("MODEL", 0));
        List<String[]> stored = server.secrets(mobile);
        // The server keeps the account name still percent-encoded, while the code list shows it
        // decoded.
        assertEquals(Arrays.asList(SECRET, "Example", "alice%40example.com"), Arrays.asList(stored.get(0)));
        String[] row = AccountJobsTest.row(open(CodeActivity.class, next), 0, 1);
        assertEquals("alice@example.com", row[1]);
        // The expected code comes from GetOTP with a 30-second period and the same secret.
        assertEquals(new com.fenlarix.duoyinsu.utils.GetOTP().getHOTP(30, SECRET), row[2]);
    }

    /**
     * Asks the server for a fresh ticket as a browser would, shows its URL to a new scanner, and
     * answers it on the confirm screen. It then checks the app's toast and the ticket state the
     * server stored. The ticket's GET and POST require a session, so a login must come first.
     */
    private void answerWebLogin(int button, String toast, String state) throws Exception {
        // For /login/ the reply body is the ticket's URL, and site=portal becomes the name the
        // confirm screen shows.
        String ticket = call("GET", "/login/?next=/&site=portal", null, null);
        MipcaActivityCapture scanner = open(MipcaActivityCapture.class);
        show(scanner, ticket);
        Intent next = awaitStarted(scanner);
        assertEquals(ticket, next.getStringExtra("url"));
        LoginScanActivity screen = open(LoginScanActivity.class, next);
        assertEquals("portal", ((TextView) screen.findViewById(R.id.applies)).getText().toString());
        click(screen, button);
        // The screen finishes once the answer has been handled, so the toast and the server state
        // are checked only after that.
        await(screen::isFinishing);
        assertEquals(toast, toast());
        assertEquals(state, server.ticketState(ticket));
    }

    @Test
    public void aWebLoginIsApprovedOrRefused() throws Exception {
        // This call is only for its login and camera permission; each answer opens a fresh scanner
        // of its own.
        scanner();
        // The toasts are the app's own text, not the server's msg: on refusal the server replies
        // 用户拒绝授权, yet the app shows 已拒绝授权.
        answerWebLogin(R.id.empower, "授权成功！", "approved");
        answerWebLogin(R.id.refuse, "已拒绝授权", "refused");
    }

    /**
     * The item click passes a null view, and the form is opened from the intent the list started.
     */
    private SetOrUpdataAppInforActivity pick(AppInforActivity apps, int position) {
        ListView list = apps.findViewById(R.id.add_app_listview);
        list.performItemClick(null, position, 0);
        return open(SetOrUpdataAppInforActivity.class, shadowOf(apps).getNextStartedActivity());
    }

    /**
     * The same form is filled again and again to step through its checks one at a time.
     */
    private static void fill(SetOrUpdataAppInforActivity form, String user, String code) {
        ((TextView) form.findViewById(R.id.appinfor_username)).setText(user);
        ((TextView) form.findViewById(R.id.appinfor_authorize_code)).setText(code);
        click(form, R.id.add_app_complete);
    }

    @Test
    public void accountsCanBeAddedByHand() {
        MipcaActivityCapture scanner = scanner();
        click(scanner, R.id.capture_manual);
        AppInforActivity apps = open(AppInforActivity.class, shadowOf(scanner).getNextStartedActivity());
        ListView list = apps.findViewById(R.id.add_app_listview);
        // There are six entries, and the last one (position 5) is the custom entry that has an
        // editable name.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("自定义应用", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.app_name)).getText());
        SetOrUpdataAppInforActivity preset = pick(apps, 0);
        // The checks come in order: empty username, then empty code, then an invalid code, and
        // only after that does a valid entry go on to HomeActivity.
        fill(preset, "", SECRET);
        assertEquals("用户名不能为空", toast());
        fill(preset, "erin", "");
        assertEquals("授权码不能为空", toast());
        fill(preset, "erin", "JBSWY3DPEHPK3PX");
        assertEquals("授权码不合法", toast());
        fill(preset, "erin", SECRET);
        assertEquals(HomeActivity.class.getName(), awaitStarted(preset).getComponent().getClassName());
        SetOrUpdataAppInforActivity custom = pick(apps, 5);
        ((TextView) custom.findViewById(R.id.appinfor_name)).setText("Forge");
        fill(custom, "frank", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        awaitStarted(custom);
        // The server appends each added secret, so entry 0 is the preset picked at position 0,
        // whose issuer is stored as "qq".
        assertEquals("qq", server.secrets(mobile).get(0)[1]);
        CodeActivity codes = open(CodeActivity.class, new Intent(apps, CodeActivity.class).putExtra("MODEL", 11));
        assertEquals("Forge", AccountJobsTest.row(codes, 1, 2)[0]);
    }

    @Test
    public void framesWithoutACodeOrWithAnotherKindAreLeft() throws Exception {
        MipcaActivityCapture scanner = scanner();
        // A blank frame holds no code, so no toast appears.
        show(scanner, null);
        assertNull(toast());
        show(scanner, "hello");
        // The toast is awaited rather than checked at once, and the check below shows that the
        // foreign code started no activity.
        await(() -> "无法识别的二维码".equals(toast()));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        show(scanner, "otpauth://totp/Solo?secret=" + SECRET);
        awaitStarted(scanner);
        // This label has neither an issuer prefix nor an issuer parameter, so the test checks only
        // that "Solo" is stored somewhere beside the secret.
        assertTrue(Arrays.asList(server.secrets(mobile).get(0)).containsAll(Arrays.asList(SECRET, "Solo")));
    }
}

/*
 * Scans QR codes from the live camera preview and hands each decoded text to one of two server
 * calls. onResume opens the camera once the permission is granted, and the preview starts from
 * whichever of onResume or surfaceCreated comes second, since both the camera and the surface must
 * exist. Each frame is decoded in onPreviewFrame, and the first hit sets handling, which holds off
 * further frames until one of the branches that stay on this screen clears it. An otpauth text is
 * posted to the add-secret endpoint and opens CodeActivity, and an http(s) text is fetched and
 * opens LoginScanActivity; both calls send the stored cookie.
 */
package com.fenlarix.duoyinsu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.application.MyApplication;
import com.fenlarix.duoyinsu.base.BaseActivity;
import com.fenlarix.duoyinsu.db.DataHelper;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.Code;
import com.fenlarix.duoyinsu.entity.CustCallBack;
import com.fenlarix.duoyinsu.entity.HttpsHelper;
import com.fenlarix.duoyinsu.entity.UserInfor;
import com.fenlarix.duoyinsu.utils.LogUtils;
import com.fenlarix.duoyinsu.utils.OkHttpClientManager;
import com.fenlarix.duoyinsu.utils.ToastUtil;
import com.fenlarix.duoyinsu.utils.UiUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 扫描二维码: an otpauth:// code adds its secret to the account, an http(s) code is a web login
 * waiting for this phone.
 */
public class MipcaActivityCapture extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Open only between onResume and onPause and null otherwise, which keeps surfaceCreated from
     * starting a released camera.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set while the preview surface exists; together with camera it lets the preview start only
     * when both are ready.
     */
    private boolean surfaceReady;
    /**
     * Set when a frame decodes, and while it is true every frame is skipped. Only the branches
     * that stay on this screen clear it.
     */
    private boolean handling;
    /**
     * Session cookie sent with both the add-secret post and the web-login get.
     */
    private String cookie;

    @Override
    protected Object setTitle() {
        return R.string.capture_title;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void initIntent() {
    }

    @Override
    protected void initParams() {
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // Read once per creation from the local store, keyed by the current user's id.
        cookie = new DataHelper(UiUtils.getContext()).find("cookie", UserInfor.id);
    }

    @Override
    protected void initListener() {
        surfaceHolder.addCallback(this);
        // onClick below handles this button, then passes every click on to BaseActivity.
        findViewById(R.id.capture_manual).setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the dialog asks for it, and onResume runs again once answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }
        // Camera.open with no argument takes the first back-facing camera.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // If the surface was created while the camera was still closed, surfaceCreated could not
        // start the preview, so it starts here.
        if (surfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is dropped before release so no frame arrives for a released camera,
            // and camera is set to null so a later surfaceCreated skips it.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            // The display must be attached before startPreview. On IOException the error is only
            // logged and no preview runs.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtils.d("CESHI", e.toString());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers the case where the camera opened first: the preview starts as soon as the surface
        // exists.
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A new surface must come through surfaceCreated before the preview can start again.
        surfaceReady = false;
    }

    /**
     * Looks for a QR code in the frame's luminance; frames are skipped while one is handled.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handling) {
            return;
        }
        // Only luminance is read, taking the first width × height bytes as the Y plane of the
        // default NV21 preview format, over the whole frame and not mirrored.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Set before the text is handled, so later frames are ignored even while the network
            // call runs.
            handling = true;
            handleResult(text);
        } catch (ReaderException e) {
            LogUtils.d("CESHI", "no code in frame");
        }
    }

    private void handleResult(String text) {
        // Prefixes are matched case-sensitively, so an upper-case OTPAUTH or HTTP text falls to
        // the unknown branch.
        if (text.startsWith("otpauth://totp/")) {
            addSecret(text);
        } else if (text.startsWith("http://") || text.startsWith("https://")) {
            webLogin(text);
        } else {
            ToastUtil.toast(R.string.capture_unknown);
            // Unknown text reopens scanning at once, so the same code may toast again on the next
            // frame.
            handling = false;
        }
    }

    /**
     * otpauth://totp/LABEL?secret=...&issuer=...: the account is the label after any "issuer:"
     * prefix, and the issuer is the parameter, else that prefix; both stay encoded as they are.
     */
    private void addSecret(String text) {
        String rest = text.substring("otpauth://totp/".length());
        int query = rest.indexOf('?');
        String label = query < 0 ? rest : rest.substring(0, query);
        Map<String, String> params = new LinkedHashMap<>();
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are skipped, and a repeated name keeps
                // its last value.
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        // A literal colon is tried first, then the encoded %3A, and the account starts one or
        // three characters past it; Site%3Aalice gives colon 4 and account alice.
        int colon = label.indexOf(':');
        if (colon < 0) {
            colon = label.indexOf("%3A");
        }
        final String account = colon < 0 ? label : label.substring(label.charAt(colon) == ':' ? colon + 1 : colon + 3);
        // A present, non-empty issuer parameter wins, and otherwise the label prefix is used (Site
        // in the example). With no separator the issuer is empty and the account is the whole
        // label.
        final String issuer = !TextUtils.isEmpty(params.get("issuer")) ? params.get("issuer")
                : colon < 0 ? "" : label.substring(0, colon);
        // Null if the code carries no secret parameter. It is posted and stored as it stands.
        final String secret = params.get("secret");
        Map<String, String> map = new LinkedHashMap<>();
        map.put("username", account);
        map.put("issuer", issuer);
        map.put("secret", secret);
        map.put("type", "add");
        mDialogProgress.show();
        OkHttpClientManager.getInstance().post(HttpsHelper.ADD_SECRET, map, cookie).enqueue(new CustCallBack(this, mDialogProgress, true) {
            @Override
            public void onResponseSuccess(String json) {
                // Only the exact reply 10082 counts as added. Any other reply keeps this screen
                // and clears handling, so scanning resumes.
                if (TextUtils.equals("10082", json)) {
                    AppInfor appInfor = new AppInfor();
                    appInfor.issuer = issuer;
                    appInfor.name = account;
                    appInfor.secret = secret;
                    // The new entry joins the app-wide list before CodeActivity opens, and finish
                    // takes the scanner off the back stack.
                    MyApplication.addAppInfors(appInfor);
                    Intent intent = new Intent(UiUtils.getContext(), CodeActivity.class);
                    intent.putExtra(Code.MODEL, Code.SCAN_TO_CODE);
                    startActivity(intent);
                    finish();
                } else {
                    handling = false;
                }
            }
        });
    }

    /**
     * The reply to a GET of a web-login URL names the site asking in "target".
     */
    private void webLogin(final String url) {
        mDialogProgress.show();
        OkHttpClientManager.getInstance().get(url, cookie).enqueue(new CustCallBack(this, mDialogProgress, true) {
            @Override
            public void onResponseSuccess(String json) {
                // CustCallBack leaves the dialog up for replies that hold "target".
                mDialogProgress.hide();
                try {
                    Intent intent = new Intent(UiUtils.getContext(), LoginScanActivity.class);
                    intent.putExtra("url", url);
                    // A reply that is not JSON or lacks target throws JSONException, which toasts
                    // and resumes scanning.
                    intent.putExtra("name", new JSONObject(json).getString("target"));
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    ToastUtil.toast(R.string.capture_unknown);
                    handling = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The manual button opens AppInforActivity without finishing, so the scanner stays
        // underneath.
        if (v.getId() == R.id.capture_manual) {
            startActivity(new Intent(UiUtils.getContext(), AppInforActivity.class));
        }
        super.onClick(v);
    }
}

// Stand-in for ZXingLite 1.x (not served here): the scanner helper behind a capture screen.
// There is no camera or decoder here, so the helper only keeps its settings and the lifecycle
// calls do nothing. A decoded text is handed in through onDecoded(String), as the camera would,
// and goes to the OnCaptureCallback. Nothing else happens afterwards: no beep, no vibration, no
// automatic setResult/finish, and restartPreviewAndDecode() has nothing to restart.
package com.king.zxing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.king.zxing.camera.FrontLightMode;

import java.util.Collection;

public class CaptureHelper {

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final ViewfinderView viewfinderView;
    private final View ivTorch;
    private OnCaptureCallback onCaptureCallback;

    private boolean autoRestartPreviewAndDecode = true;
    private float brightEnoughLux = 100f;
    private boolean continuousScan;
    private Collection<BarcodeFormat> decodeFormats;
    private FrontLightMode frontLightMode = FrontLightMode.OFF;
    private boolean fullScreenScan;
    private boolean playBeep;
    private boolean returnBitmap;
    private boolean supportAutoZoom = true;
    private boolean supportLuminanceInvert;
    private boolean supportVerticalCode;
    private boolean supportZoom = true;
    private float tooDarkLux = 45f;
    private boolean vibrate;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.viewfinderView = viewfinderView;
        this.ivTorch = ivTorch;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** No zoom without a camera; the event is left to the caller. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /** Nothing to restart without a camera; the next onDecoded call is delivered as usual. */
    public void restartPreviewAndDecode() {
    }

    /**
     * Hands a decoded text to the callback, as the camera's decoder would. Returns what the
     * callback returned (false when there is no callback).
     */
    public boolean onDecoded(String text) {
        return onCaptureCallback != null && onCaptureCallback.onResultCallback(text);
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback onCaptureCallback) {
        this.onCaptureCallback = onCaptureCallback;
        return this;
    }

    public CaptureHelper autoRestartPreviewAndDecode(boolean autoRestartPreviewAndDecode) {
        this.autoRestartPreviewAndDecode = autoRestartPreviewAndDecode;
        return this;
    }

    public CaptureHelper brightEnoughLux(float brightEnoughLux) {
        this.brightEnoughLux = brightEnoughLux;
        return this;
    }

    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> decodeFormats) {
        this.decodeFormats = decodeFormats;
        return this;
    }

    public CaptureHelper frontLightMode(FrontLightMode frontLightMode) {
        this.frontLightMode = frontLightMode;
        return this;
    }

    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper returnBitmap(boolean returnBitmap) {
        this.returnBitmap = returnBitmap;
        return this;
    }

    public CaptureHelper supportAutoZoom(boolean supportAutoZoom) {
        this.supportAutoZoom = supportAutoZoom;
        return this;
    }

    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    public CaptureHelper supportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
        return this;
    }

    public CaptureHelper tooDarkLux(float tooDarkLux) {
        this.tooDarkLux = tooDarkLux;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }
}

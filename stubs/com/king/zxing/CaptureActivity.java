// Stand-in for ZXingLite 1.x (not served here): base scan screen. It shows the subclass's layout,
// builds a CaptureHelper from the surface, viewfinder and (optional) torch views, registers
// itself as the helper's callback and forwards the lifecycle and touch events to it. The library
// ships its own layout and ids; there are none here, so subclasses supply layout and view ids.
package com.king.zxing;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity implements OnCaptureCallback {

    private CaptureHelper captureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        SurfaceView surfaceView = findViewById(getSurfaceViewId());
        ViewfinderView viewfinderView = findViewById(getViewfinderViewId());
        int ivTorchId = getIvTorchId();
        View ivTorch = ivTorchId != 0 ? findViewById(ivTorchId) : null;
        captureHelper = new CaptureHelper(this, surfaceView, viewfinderView, ivTorch);
        captureHelper.setOnCaptureCallback(this);
        captureHelper.onCreate();
    }

    public abstract int getLayoutId();

    public abstract int getSurfaceViewId();

    public abstract int getViewfinderViewId();

    /** Id of the torch view, or 0 for none. */
    public int getIvTorchId() {
        return 0;
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    /** Return true to handle the result here; the default leaves it unhandled. */
    @Override
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureHelper.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return captureHelper.onTouchEvent(event) || super.onTouchEvent(event);
    }
}

// Stand-in for ZXingLite 1.x (not served here): the callback that receives a decoded text.
package com.king.zxing;

public interface OnCaptureCallback {

    /** Receives the decoded text; return true when the caller has handled it itself. */
    boolean onResultCallback(String result);
}

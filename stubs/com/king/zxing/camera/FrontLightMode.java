// Stand-in for ZXingLite 1.x (not served here): torch mode setting, kept by CaptureHelper only.
package com.king.zxing.camera;

public enum FrontLightMode {
    AUTO, ON, OFF
}

// Stand-in for ZXingLite 1.x (not served here): the barcode format set for CaptureHelper.decodeFormats,
// built from zxing core's BarcodeFormat.
package com.king.zxing;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class DecodeFormatManager {

    public static final Set<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    private DecodeFormatManager() {
    }
}

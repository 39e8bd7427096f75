// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, not served here): one
// barcode found by BarcodeScanner.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {

    private final String rawValue;
    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    /** The barcode's text as decoded. */
    public String getRawValue() {
        return rawValue;
    }

    /**
     * The box around the decoder's result points, in the upright frame (after the InputImage's
     * rotation); null if the decoder gave no points. For a 1-D barcode the points lie on the one
     * scanned row, so the box is a single pixel high.
     */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}

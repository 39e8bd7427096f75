// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, not served here): entry
// point that hands out scanners.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    /** A scanner for the 1-D formats and QR codes (see BarcodeScanner). */
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}

// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, not served here): decodes
// an InputImage's luminance with ZXing core's MultiFormatReader (TRY_HARDER; 1-D formats and
// QR_CODE). The frame is first turned upright by its rotation; 1-D barcodes are also tried turned a
// quarter, as ZXing does when the source can rotate. Decoding runs on the calling thread inside
// process(), which hands the result on as a complete Play services Task (its listeners run on the
// main thread). Finds zero or one barcode per frame.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {

    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE);

    private boolean closed;

    BarcodeScanner() {
    }

    /** The barcodes in the image; fails with IllegalStateException once the scanner is closed. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("BarcodeScanner is closed"));
        }
        return Tasks.forResult(decode(image.getLuminance(), image.getWidth(), image.getHeight(),
                image.getRotationDegrees()));
    }

    public void close() {
        closed = true;
    }

    static List<Barcode> decode(byte[] luminance, int width, int height, int rotationDegrees) {
        LuminanceSource source = new FrameSource(luminance, width, height);
        // Counter-clockwise quarter turns equal to the clockwise turn that makes the frame upright.
        int turns = ((360 - rotationDegrees) / 90) % 4;
        for (int i = 0; i < turns; i++) {
            source = source.rotateCounterClockwise();
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            barcodes.add(new Barcode(result.getText(), boundingBox(result.getResultPoints())));
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return barcodes;
    }

    private static Rect boundingBox(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }
        if (minX > maxX) {
            return null;
        }
        return new Rect((int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.floor(maxX) + 1, (int) Math.floor(maxY) + 1);
    }

    /** Luminance, one byte per pixel, row by row; can be turned a quarter counter-clockwise. */
    private static final class FrameSource extends LuminanceSource {
        private final byte[] luminance;

        FrameSource(byte[] luminance, int width, int height) {
            super(width, height);
            this.luminance = luminance;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            int width = getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminance, y * width, row, 0, width);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            return luminance;
        }

        @Override
        public boolean isRotateSupported() {
            return true;
        }

        @Override
        public LuminanceSource rotateCounterClockwise() {
            int width = getWidth();
            int height = getHeight();
            byte[] rotated = new byte[width * height];
            // (x, y) moves to (y, width - 1 - x) in the height-wide turned frame.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[(width - 1 - x) * height + y] = luminance[y * width + x];
                }
            }
            return new FrameSource(rotated, height, width);
        }
    }
}

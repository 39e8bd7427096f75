// Stand-in for ML Kit vision common (com.google.mlkit:barcode-scanning, not served here): one
// frame for a detector. The stand-in copies the frame's luminance when the InputImage is made, so
// the source Image may be closed afterwards; BarcodeScanner decodes that luminance.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * A YUV_420_888 camera frame (CameraX ImageAnalysis's default); its Y plane is the luminance.
     * rotationDegrees (0, 90, 180, 270) is the clockwise turn that makes the frame upright.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    /** A picture; its luminance is (R + 2G + B) / 4 per pixel. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            luminance[i] = (byte) ((r + 2 * g + b) / 4);
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    /** Width of the frame as given, before rotation. */
    public int getWidth() {
        return width;
    }

    /** Height of the frame as given, before rotation. */
    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Stand-in only: the frame's luminance, one byte per pixel, row by row, width * height bytes. */
    public byte[] getLuminance() {
        return luminance;
    }
}

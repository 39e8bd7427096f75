/*
 * Robolectric shadow of ImageAnalysis that captures the executor and analyzer a screen passes to
 * setAnalyzer and lets a test push a camera frame to that analyzer. The two fields are static, so
 * they are shared by every shadowed ImageAnalysis, and only the latest setAnalyzer call is kept. A
 * screen must have set its analyzer before deliver() is called, and the @Resetter clears both
 * fields between tests. frameOf renders a Code 128 barcode into a grey-scale Y buffer and wraps it
 * in an Image and an ImageProxy.
 */
package com.lorsator.emapp;

import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * The camera for CameraX screens: this host has none, so this Robolectric shadow keeps the
 * analyzer a screen gives its ImageAnalysis, and deliver() hands it a frame as the camera would.
 * Use with @Config(shadows = CameraFrames.class, instrumentedPackages = "androidx.camera.core").
 */
@Implements(ImageAnalysis.class)
public class CameraFrames {
    /**
     * Static so that deliver(), which has no shadow instance, can reach what the last setAnalyzer
     * call stored.
     */
    private static Executor executor;
    private static ImageAnalysis.Analyzer analyzer;

    /**
     * Replaces the real setAnalyzer: the analyzer is only stored, and nothing runs until deliver()
     * is called.
     */
    @Implementation
    protected void setAnalyzer(Executor analyzerExecutor, ImageAnalysis.Analyzer frameAnalyzer) {
        executor = analyzerExecutor;
        analyzer = frameAnalyzer;
    }

    /**
     * Robolectric runs this between tests, so a later test cannot deliver frames to an earlier
     * test's screen.
     */
    @Resetter
    public static void reset() {
        executor = null;
        analyzer = null;
    }

    /**
     * Tests can wait on this before calling deliver(), which needs both fields set.
     */
    public static boolean hasAnalyzer() {
        return analyzer != null;
    }

    /** A 640 x 480 camera frame (YUV_420_888, Y plane) showing a Code 128 barcode of text in its middle. */
    public static void deliver(String text) {
        ImageProxy frame = frameOf(text);
        // The analyzer runs on the screen's own executor, so its result may come later than this
        // call. With no analyzer set, this throws NullPointerException.
        executor.execute(() -> analyzer.analyze(frame));
    }

    private static ImageProxy frameOf(String text) {
        int width = 640;
        int height = 480;
        // ZXing makes the matrix at least 400 by 120. At exactly that size it is centred at
        // offsets (640-400)/2 = 120 and (480-120)/2 = 180, so it covers columns 120 to 519 and
        // rows 180 to 299.
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Maps the frame pixel into barcode coordinates. Any pixel outside the matrix gets
                // a negative or too-large cx or cy, so it stays light.
                int cx = col - (width - code.getWidth()) / 2;
                int cy = row - (height - code.getHeight()) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // One luminance byte per pixel in row-major order, 0 for bars and 255 elsewhere,
                // so row r starts at r * 640.
                y[row * width + col] = (byte) (dark ? 0 : 255);
            }
        }
        // Only a Y plane is given, with row stride 640 and pixel stride 1 to match the buffer. A
        // reader that takes luminance from plane 0 sees the whole picture.
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public void close() { }
            @Override public Plane[] getPlanes() {
                return new Plane[]{new Plane() {
                    @Override public int getRowStride() { return width; }
                    @Override public int getPixelStride() { return 1; }
                    // Wraps the same array in a fresh buffer on each call, so every read starts at
                    // position 0.
                    @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
                }};
            }
        };
        // Rotation 0 tells the analyzer the frame is upright, so the barcode stays horizontal.
        ImageInfo info = new ImageInfo() {
            @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            @Override public long getTimestamp() { return 0; }
            @Override public int getRotationDegrees() { return 0; }
            @Override public void populateExifData(ExifData.Builder exifBuilder) { }
        };
        return new ImageProxy() {
            // Closing is a no-op, so an analyzer that closes the frame has no side effect here.
            @Override public void close() { }
            @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
            @Override public void setCropRect(Rect rect) { }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getHeight() { return height; }
            @Override public int getWidth() { return width; }
            // The proxy has no planes, so the pixels are reachable only through getImage().
            @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
            @Override public ImageInfo getImageInfo() { return info; }
            @Override public Image getImage() { return image; }
        };
    }
}

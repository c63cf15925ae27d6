// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not served here):
// keeps the luminance (Y plane) of a camera frame for the stand-in BarcodeScanner, whose decoding
// ZXing does.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/** An image to scan. */
public final class InputImage {
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final byte[] luminance;

    private InputImage(int width, int height, int rotationDegrees, byte[] luminance) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.luminance = luminance;
    }

    /** Copies the Y plane of a YUV_420_888 image, which need not stay open afterwards. */
    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("only YUV_420_888 images are supported");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        return new InputImage(width, height, rotationDegrees, y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** One byte of luminance per pixel, row after row. */
    @NonNull
    public byte[] getLuminance() {
        return luminance;
    }
}

// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (ML Kit is not served
// here): a code that ZXing found for the stand-in BarcodeScanner.
package com.google.mlkit.vision.barcode.common;

import androidx.annotation.Nullable;

/** A barcode found in an image. */
public final class Barcode {
    private final String rawValue;

    public Barcode(@Nullable String rawValue) {
        this.rawValue = rawValue;
    }

    /** The text the code holds. */
    @Nullable
    public String getRawValue() {
        return rawValue;
    }
}

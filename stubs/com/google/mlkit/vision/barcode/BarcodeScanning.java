// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit is not served
// here): gives the stand-in BarcodeScanner, whose decoding ZXing does.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

/** Entry point for barcode scanning. */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    /** A scanner for every format ZXing reads. */
    @NonNull
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}

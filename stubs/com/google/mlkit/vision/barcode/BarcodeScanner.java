// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit is not served
// here): hands the image's luminance to ZXing, which does the real decoding.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Finds the barcodes in an image. */
public final class BarcodeScanner {
    BarcodeScanner() {
    }

    /**
     * Decodes on the calling thread; the task completes with every code found, or an empty list
     * when there is none.
     */
    @NonNull
    public Task<List<Barcode>> process(@NonNull InputImage image) {
        return Task.call(() -> decode(image));
    }

    /** Releases the scanner; ZXing holds nothing that needs it. */
    public void close() {
    }

    private static List<Barcode> decode(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        LuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), w, h, 0, 0, w, h, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
        List<Barcode> barcodes = new ArrayList<>(results.length);
        for (Result result : results) barcodes.add(new Barcode(result.getText()));
        return barcodes;
    }
}

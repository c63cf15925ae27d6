/*
 * Shows the back camera full-screen, scans its frames for barcodes with ML Kit, and on the first
 * barcode with a readable raw value opens MainActivity with that value and closes itself. onCreate
 * sets up the preview view and the analysis thread before asking for the camera, because
 * startCamera uses both. Camera permission is checked first and requested through the launcher if
 * missing. Frames are analysed on a single background thread, and the shared scanned flag stops
 * later frames and barcodes from starting MainActivity again.
 */
package br.tv.ole.oletv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScannerActivity extends AppCompatActivity {
    private PreviewView previewView;
    private ExecutorService cameraExecutor;
    /**
     * Set once a barcode has been taken, so later frames are closed unread and later barcodes in
     * the same result are skipped.
     */
    private boolean scanned = false;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; if access is denied the screen shows a toast and closes.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) startCamera();
                        else {
                            Toast.makeText(this, "Permissão da câmera é necessária", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview view is the whole layout, and it must exist before startCamera passes its
        // surface provider to the Preview use case.
        previewView = new PreviewView(this);
        setContentView(previewView);

        // One thread for frame analysis keeps image preparation off the main thread; onDestroy
        // shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor();

        requestPermissionAndStartCamera();
    }

    private void requestPermissionAndStartCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);


        // The provider is obtained asynchronously, and the listener runs on the main executor,
        // where binding to the lifecycle happens.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while the previous one is still open,
                // so a slow scan never builds a queue; each frame is open until analyzeImage
                // closes it.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeImage);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Clears any use cases bound earlier before binding preview and analysis to this
                // activity's lifecycle, so the camera stops with the activity.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void analyzeImage(@NonNull ImageProxy imageProxy) {
        // Frames keep arriving until the activity finishes, and each must be closed, or the
        // analyzer receives no further frames.
        if (scanned) {
            imageProxy.close();
            return;
        }

        // The rotation is passed so ML Kit reads the frame upright.
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees());

        // A new client for each frame; the complete listener closes it.
        BarcodeScanner scanner = BarcodeScanning.getClient();

        // The frame and this frame's scanner are closed only when the scan task completes, on
        // success or failure, so the image stays valid while ML Kit reads it.
        scanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    for (Barcode barcode : barcodes) {
                        String rawValue = barcode.getRawValue();
                        // The first barcode with a non-null raw value wins and the loop stops.
                        if (rawValue != null && !scanned) {
                            scanned = true;

                            // The raw string is sent under the "activationHash" extra, and
                            // finish() removes the scanner from the back stack.
                            runOnUiThread(() -> {
                                Intent intent = new Intent(this, MainActivity.class);

                                intent.putExtra("activationHash", rawValue);

                                startActivity(intent);
                                finish();
                            });
                            break;
                        }
                    }
                })
                .addOnFailureListener(Throwable::printStackTrace)
                .addOnCompleteListener(task -> {
                    imageProxy.close();
                    scanner.close();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread created in onCreate.
        cameraExecutor.shutdown();
    }
}

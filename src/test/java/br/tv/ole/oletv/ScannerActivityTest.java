/*
 * Tests ScannerActivity with camera frames fed from pixel arrays. A blank frame must start
 * nothing, and a frame with a generated QR code must hand its text to MainActivity as
 * activationHash and finish the scanner. MainActivity must then send that hash to the server. A
 * second test checks that refusing the camera permission closes the scanner with a toast. The
 * frame source is static on ProcessCameraProvider, so the After method clears it between tests.
 */
package br.tv.ole.oletv;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;

import androidx.camera.lifecycle.ProcessCameraProvider;

import br.tv.ole.core.remote.Authentication;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * Frames are square, SIZE pixels a side, with one ARGB int per pixel in row-major order.
     */
    private static final int SIZE = 240;

    @After
    public void clearFrameSource() {
        // The frame source is static, so a frame left over from one test would be seen by the
        // next.
        ProcessCameraProvider.setFrameSource(null);
    }

    @Test
    public void scannedCodeReachesMainActivityAsActivationHash() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        // Camera 0 is registered and CAMERA granted up front, so this scanner does not stop at the
        // permission request the second test answers.
        shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        try (TestApp app = new TestApp().start()) {
            // The scan button only starts ScannerActivity; the test builds that activity itself
            // from the captured intent.
            app.activity.findViewById(R.id.scanButton).performClick();
            final Intent scan = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
            // MainActivity is stopped as it would be under the scanner; its status and services
            // are checked afterwards.
            app.controller.pause().stop();

            // the camera first sees no code: nothing starts
            final int[] blank = new int[SIZE * SIZE];
            // All-white pixels hold no code.
            Arrays.fill(blank, 0xFFFFFFFF);
            ProcessCameraProvider.setFrameSource(SIZE, SIZE, blank);
            final ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
            // 1.5 s of looper time with nothing but blank frames.
            TestApp.idleFor(1_500);
            assertNull(shadowOf(scanner.get()).peekNextStartedActivity());
            assertFalse(scanner.get().isFinishing());

            // The source is swapped while the scanner runs, so its next frames show the QR code.
            ProcessCameraProvider.setFrameSource(SIZE, SIZE, qrCode("hash-qr-1"));
            TestApp.idleUntil(() -> shadowOf(scanner.get()).peekNextStartedActivity() != null, 10_000);
            final Intent result = shadowOf(scanner.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
            assertEquals("hash-qr-1", result.getStringExtra("activationHash"));
            assertTrue(scanner.get().isFinishing());
            scanner.pause().stop().destroy();

            // the scanner's stop neither suspended the sign-in nor started the recommendations
            assertNotEquals(Authentication.AuthenticationStatus.SUSPEND, app.activity.getAuthenticationStatus());
            assertNull(shadowOf(app.activity).getNextStartedService());
            // restart, newIntent and resume replay the return to MainActivity with the scanner's
            // result; the hash request proves the extra was acted on.
            app.controller.restart().newIntent(result).resume();
            TestApp.idleUntil(() -> app.server.count("hash=hash-qr-1&") == 1, 10_000);
        }
    }

    @Test
    public void deniedCameraPermissionClosesTheScanner() {
        final ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
        // No permission is granted in this test, so the scanner requests CAMERA during setup.
        final ShadowActivity.PermissionsRequest request = shadowOf(scanner.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The denial is delivered by calling the result callback directly with the captured
        // request code.
        scanner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.get().isFinishing());
        assertEquals("Permissão da câmera é necessária", ShadowToast.getTextOfLatestToast());
    }

    /** A frame showing the QR code of the text, as another device's screen shows it. */
    private static int[] qrCode(String text) throws Exception {
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        final int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // BitMatrix is indexed as (x, y); set bits become opaque black and the rest opaque
                // white, in the same row-major layout as the blank frame.
                argb[y * SIZE + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return argb;
    }
}

// Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX is not served here): only
// names the lens; the stand-in camera in ProcessCameraProvider reads its frames from a frame source.
package androidx.camera.core;

/** Chooses the camera that use cases are bound to. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}

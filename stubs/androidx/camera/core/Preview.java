// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served here): keeps the
// surface provider it is given; the stand-in camera draws nothing, it only feeds ImageAnalysis
// from a frame source (see ProcessCameraProvider).
package androidx.camera.core;

/** The preview use case. */
public final class Preview {
    /** Where a preview would be drawn (a PreviewView); the stand-in draws nothing into it. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}

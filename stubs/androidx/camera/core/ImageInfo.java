// Stand-in for CameraX's androidx.camera.core.ImageInfo (CameraX is not served here): metadata of
// a frame that the stand-in camera in ProcessCameraProvider reads from its frame source.
package androidx.camera.core;

/** Metadata of one camera frame. */
public interface ImageInfo {
    /** Rotation, in degrees, that turns the frame upright. */
    int getRotationDegrees();
}

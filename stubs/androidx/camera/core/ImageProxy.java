// Stand-in for CameraX's androidx.camera.core.ImageProxy (CameraX is not served here): one frame
// that the stand-in camera in ProcessCameraProvider reads from its frame source.
package androidx.camera.core;

import android.media.Image;

/** A camera frame handed to an {@link ImageAnalysis.Analyzer}; it must be closed when done. */
public interface ImageProxy extends AutoCloseable {
    /** The frame as a YUV_420_888 {@link Image}. */
    Image getImage();

    ImageInfo getImageInfo();

    /** Releases the frame; the camera delivers the next one only after this. */
    @Override
    void close();
}

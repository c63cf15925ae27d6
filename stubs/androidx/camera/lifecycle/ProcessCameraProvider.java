// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served
// here). The camera is a device, so this one reads its frames from a frame source instead: an
// image file (setFrameSource(path), or the system property "stubs.camera.frame" naming it) or ARGB
// pixels (setFrameSource(width, height, argb)). Each frame goes to the bound ImageAnalysis as a
// YUV_420_888 image; with no source set, no frames come.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Binds use cases to the camera for as long as a lifecycle lives. */
public final class ProcessCameraProvider {
    /** System property naming an image file, read when no source was set in code. */
    public static final String FRAME_SOURCE_PROPERTY = "stubs.camera.frame";
    /** Time between a frame's close and the next frame. */
    public static final long FRAME_INTERVAL_MS = 100;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    /** A File or Pixels; null means the system property is read. */
    private static volatile Object source;

    private final ScheduledExecutorService camera = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in camera");
        t.setDaemon(true);
        return t;
    });
    /** Bumped on every bind and unbind; a frame loop runs only while its number is current. */
    private final AtomicInteger binding = new AtomicInteger();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Camera frames are read from this image file (PNG, JPEG, …); null clears the source. */
    public static void setFrameSource(@Nullable String imagePath) {
        source = imagePath == null ? null : new File(imagePath);
    }

    /** Camera frames show these pixels (row after row, ARGB). */
    public static void setFrameSource(int width, int height, @NonNull int[] argb) {
        if (argb.length < width * height) throw new IllegalArgumentException("too few pixels");
        source = new Pixels(width, height, argb.clone());
    }

    /** Frames go to {@code analysis} while {@code owner} is started, until unbound or destroyed. */
    public void bindToLifecycle(@NonNull LifecycleOwner owner, @NonNull CameraSelector cameraSelector,
            @NonNull Preview preview, @NonNull ImageAnalysis analysis) {
        int id = binding.incrementAndGet();
        owner.getLifecycle().addObserver((LifecycleEventObserver) (o, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) binding.compareAndSet(id, id + 1);
        });
        next(id, owner, analysis, 0);
    }

    public void unbindAll() {
        binding.incrementAndGet();
    }

    private void next(int id, LifecycleOwner owner, ImageAnalysis analysis, long delayMs) {
        camera.schedule(() -> {
            if (binding.get() != id) return;
            ImageProxy frame = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                    ? capture(() -> next(id, owner, analysis, FRAME_INTERVAL_MS)) : null;
            if (frame == null) next(id, owner, analysis, FRAME_INTERVAL_MS);
            else analysis.deliver(frame);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Reads the source into a frame whose close runs {@code onClose} once; null without a source. */
    @Nullable
    private static ImageProxy capture(Runnable onClose) {
        Object s = source;
        if (s == null) {
            String path = System.getProperty(FRAME_SOURCE_PROPERTY);
            if (path == null || path.isEmpty()) return null;
            s = new File(path);
        }
        int width;
        int height;
        int[] argb;
        if (s instanceof File) {
            BufferedImage image;
            try {
                image = ImageIO.read((File) s);
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                System.err.println("stand-in camera: cannot read frame source " + s);
                return null;
            }
            width = image.getWidth();
            height = image.getHeight();
            argb = image.getRGB(0, 0, width, height, null, 0, width);
        } else {
            Pixels pixels = (Pixels) s;
            width = pixels.width;
            height = pixels.height;
            argb = pixels.argb;
        }
        Image image = new FrameImage(width, height, argb);
        AtomicBoolean closed = new AtomicBoolean();
        return new ImageProxy() {
            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public ImageInfo getImageInfo() {
                return () -> 0;
            }

            @Override
            public void close() {
                if (closed.compareAndSet(false, true)) onClose.run();
            }
        };
    }

    /** A source given as pixels. */
    private static final class Pixels {
        final int width;
        final int height;
        final int[] argb;

        Pixels(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    /** A YUV_420_888 camera image: full-size Y plane, U and V planes subsampled 2×2. */
    private static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        FrameImage(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            byte[] y = new byte[width * height];
            byte[] u = new byte[cw * ch];
            byte[] v = new byte[cw * ch];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int c = row / 2 * cw + col / 2;
                        u[c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                        v[c] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    }
                }
            }
            planes = new Plane[] {new FramePlane(y, width), new FramePlane(u, cw), new FramePlane(v, cw)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FramePlane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer.duplicate();
        }
    }
}

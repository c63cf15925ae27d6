// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served here): holds the
// analyzer and its executor; the stand-in camera in ProcessCameraProvider reads frames from a frame
// source and hands them in through deliver().
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** The image analysis use case: each camera frame is handed to the analyzer on its executor. */
public final class ImageAnalysis {
    /** Only one frame is in flight: the next is taken after the analyzer closes the current one. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** Receives camera frames. */
    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Stand-in camera's entry: runs the analyzer on its executor with the frame. The frame is
     * closed at once when no analyzer is set or its executor refuses work.
     */
    public void deliver(@NonNull ImageProxy frame) {
        Executor e = executor;
        Analyzer a = analyzer;
        if (e == null || a == null) {
            frame.close();
            return;
        }
        try {
            e.execute(() -> a.analyze(frame));
        } catch (RejectedExecutionException ex) {
            frame.close();
        }
    }

    public static final class Builder {
        /** The stand-in camera always works as {@link #STRATEGY_KEEP_ONLY_LATEST}. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}

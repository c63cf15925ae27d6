/*
 * Runs the whole app by hand rather than testing it. It signs the package, builds MainActivity
 * through its full lifecycle and pumps the main looper against the wall clock. It then walks the
 * view tree to print the visible texts and renders the decor view into a PNG.
 */
package br.tv.ole.oletv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, the Android host here: launches MainActivity, lets it run for a
 * few seconds, prints the texts on the screen and writes the window to target/screen.png.
 * Run with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host.install();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The run length comes from the seconds system property and defaults to 5, so -Dseconds=20
        // runs for 20000 ms.
        final long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only the tasks already due on the main looper; the sleep between rounds
            // gives background work time to post new ones.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        final View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view is measured and laid out at exactly 1280 by 720, the bitmap's size, so
        // the drawing fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        final Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the stream throws if the
        // target directory does not exist.
        try (FileOutputStream output = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE cuts off its whole subtree, so texts inside hidden panes are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the depth-first walk in child order prints texts in the view
        // tree's order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

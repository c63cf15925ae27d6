/*
 * Samples the device's total received bytes once a second and draws the recent receive rate as a
 * bar chart with a text label. A Timer thread started on attach calls check, which shifts the
 * shared history array, stores a bits-per-second figure at index 0 and asks for a redraw, and
 * dispatchDraw then reads the same array. All access to the history and the last value happens
 * inside synchronized (values), because the timer thread and the drawing thread share this state.
 * Detaching cancels the timer and zeroes the history.
 */
package br.tv.ole.core_view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BitrateGraph extends View {
    private static final int INTERVAL = 1000; //1 segundo
    private static final int STROKE_SIZE = 2;
    private static final int COLUMN_WIDTH = 4;
    private static final int COLUMN_SPACE = 2;

    /**
     * Bound to the looper of the thread that constructs the view, so check can post invalidate
     * there instead of calling it from the timer thread.
     */
    private final Handler handler = new Handler();
    private final Paint lightPaint = new Paint();
    private final Paint darkPaint = new Paint();
    private final Paint columnPaint = new Paint();
    private final int textContainerWidth = 160;

    /**
     * Rate history in bits per second, newest at index 0, with one slot per timer tick; the array
     * is also the lock for all shared state.
     */
    private final long[] values = new long[60];

    private Timer timer;
    private long lastCheckTime = 0;
    private long lastCheckValue = 0;
    private long lastCheckTransfer = 0;

    public BitrateGraph(Context context) {
        this(context, null);
    }

    public BitrateGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitrateGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        lightPaint.setColor(ContextCompat.getColor(context, R.color.graphLightPaint));
        lightPaint.setAntiAlias(true);
        darkPaint.setColor(ContextCompat.getColor(context, R.color.graphDarkPaint));
        darkPaint.setStrokeWidth(STROKE_SIZE);
        darkPaint.setAntiAlias(true);
        columnPaint.setColor(ContextCompat.getColor(context, R.color.graphColumnPaint));
        columnPaint.setAntiAlias(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        timer = new Timer("BitrateGraph");
        // A delay of 0 takes the first sample at once, then one every INTERVAL milliseconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, 0, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        timer.cancel();
        timer = null;

        synchronized (values) {
            Arrays.fill(values, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        synchronized (values) {
            // The size ignores both specs: 60 columns of 4 plus 59 gaps of 2 give 358, and adding
            // 160 for the text and 6 gives a width of 524, with a height of 45.
            setMeasuredDimension((values.length * COLUMN_WIDTH) + ((values.length - 1) * COLUMN_SPACE) + textContainerWidth + 6, 45);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        //Borda superior, borda inferior, borda esquerda, borda direita e divisão para o texto de dados
        canvas.drawRect(0, 0, canvas.getWidth(), STROKE_SIZE, darkPaint);
        canvas.drawRect(0, canvas.getHeight() - STROKE_SIZE, canvas.getWidth(), canvas.getHeight(), darkPaint);
        canvas.drawRect(0, STROKE_SIZE, STROKE_SIZE, canvas.getHeight() - STROKE_SIZE, darkPaint);
        canvas.drawRect(canvas.getWidth() - textContainerWidth, STROKE_SIZE, canvas.getWidth() - (textContainerWidth - STROKE_SIZE), canvas.getHeight() - STROKE_SIZE, darkPaint);
        canvas.drawRect(canvas.getWidth() - STROKE_SIZE, STROKE_SIZE, canvas.getWidth(), canvas.getHeight() - STROKE_SIZE, darkPaint);

        // right edge of the first (newest) column
        int w = canvas.getWidth() - textContainerWidth - STROKE_SIZE;
        int height = canvas.getHeight();
        // usable height for scaling the columns
        int h = height - 8;
        int bottom = height - 4;

        synchronized (values) {
            for (int i = 0; i < values.length; i++) {
                // At the 524 width, w is 362, so column 0 spans 358 to 362 and column 59 spans 4
                // to 8, just inside the left border.
                int x = w - (i * (COLUMN_WIDTH + COLUMN_SPACE));

                canvas.drawRect(x - COLUMN_WIDTH, 4, x, bottom, lightPaint);
            }

            // getMaxValue locks values again, which does not block because Java monitors are
            // reentrant.
            long max = getMaxValue();

            for (int i = 0; i < values.length; i++) {
                long value = values[i];

                if (value > 0) {
                    // Here max is at least value, so it is positive and the division is safe. A
                    // 45-high view gives h = 37, so value 250 with max 1000 draws 9.25 px, and
                    // tiny values still get 2 px.
                    float columnHeight = Math.max((float) h * value / max, 2);
                    int x = w - (i*(COLUMN_WIDTH + COLUMN_SPACE));

                    canvas.drawRect(x - COLUMN_WIDTH, bottom - columnHeight, x, bottom, columnPaint);
                }
            }

            // Marker at the height of the latest rate; when the whole history is zero, max is 0
            // and the marker sits 2 px above bottom.
            float y = (bottom - Math.max(max > 0 ? (float) h * lastCheckValue / max : 0, 2));
            canvas.drawRect(STROKE_SIZE, y, canvas.getWidth() - textContainerWidth, y + STROKE_SIZE, darkPaint);

            darkPaint.setTextSize(height - 22);
            String formattedValue = Formatter.formatHumanReadableTransfer(lastCheckValue);
            canvas.drawText(formattedValue, canvas.getWidth() - 150, height - 15, darkPaint);
        }
    }

    private void check() {
        long currentTime = new Date().getTime()/1000;
        long currentTransfer = TrafficStats.getTotalRxBytes();

        synchronized (values) {
            // Every sample moves one slot older and the last is dropped. values[0] keeps its old
            // value unless the branch below overwrites it, so a tick that computes no rate repeats
            // the previous one.
            System.arraycopy(values, 0, values, 1, values.length - 1);

            if (currentTime - lastCheckTime > 0 && currentTransfer - lastCheckTransfer >= 0) {
                // Bytes gained times 8, over whole seconds elapsed; 250000 bytes over 2 seconds
                // gives 1000000.
                values[0] = ((currentTransfer - lastCheckTransfer) * 8)/(currentTime - lastCheckTime);
            }

            // The baselines move only once a second has passed, so the bytes of a tick in the
            // same second count in the next rate.
            if (currentTime - lastCheckTime > 0) {
                lastCheckTime = currentTime;
                lastCheckTransfer = currentTransfer;
            }
            lastCheckValue = values[0];
        }

        handler.post(this::invalidate);
    }

    /**
     * Returns 0 when no sample is positive. It sets the full scale of the bars.
     */
    private long getMaxValue() {
        synchronized (values) {
            long max = 0;

            for (long value : values) {
                if (value > max) {
                    max = value;
                }
            }

            return max;
        }
    }
}

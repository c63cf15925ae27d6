/*
 * Relative layout that watches the touches going to its children for a horizontal swipe and
 * reports its direction to an optional listener. onInterceptTouchEvent records where a gesture
 * starts. Once a move is mostly horizontal and longer than the threshold, it calls the listener
 * and takes over the rest of the gesture. onTouchEvent clears that state when the gesture ends.
 */
package br.tv.ole.core_view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ProgramContainer extends RelativeLayout {

    private float initialX = 0;
    private float initialY = 0;
    private static final int SWIPE_THRESHOLD = 100;
    private boolean isScrolling = false;

    private ProgramContainerSwipeListener programContainerSwipeListener;

    public ProgramContainer(Context context) {
        super(context);
    }

    public ProgramContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        Log.i("ProgramContainer", "e.getActionMasked(): " + e.getActionMasked() + ", isScrolling: " + isScrolling);
        switch (e.getActionMasked()) {
            // Down is never intercepted, so children still receive taps; only the start point is
            // kept.
            case MotionEvent.ACTION_DOWN: {
                initialX = e.getX();
                initialY = e.getY();
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Once the gesture is taken over, later moves are claimed without firing the
                // listener again.
                if (isScrolling) {
                    return true;
                }

                float diffY = e.getY() - initialY;
                float diffX = e.getX() - initialX;

                // Horizontal distance must beat vertical distance and exceed 100 px; diffX of -150
                // with diffY of 40 reports a left swipe.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD) {
                    if (programContainerSwipeListener != null) {
                        if (diffX > 0) {
                            programContainerSwipeListener.onSwipeRight();
                        } else {
                            programContainerSwipeListener.onSwipeLeft();
                        }
                    }

                    // This stays true until onTouchEvent sees ACTION_UP or ACTION_CANCEL, the
                    // only place that resets it.
                    isScrolling = true;
                    return true;
                }
            }
        }

        // A move that fails the check above also ends here, which leaves the event with the
        // children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Log.i("ProgramContainer", "e.getActionMasked(): " + e.getActionMasked() + ", isScrolling: " + isScrolling);

        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isScrolling = false;
        }

        return super.onTouchEvent(e);
    }

    public void setSwipeListener(ProgramContainerSwipeListener programContainerSwipeListener) {
        this.programContainerSwipeListener = programContainerSwipeListener;
    }

    public interface ProgramContainerSwipeListener {
        void onSwipeRight();
        void onSwipeLeft();
    }
}

/*
 * Tracks how far the line between the first two pointers turns. The second finger going down
 * records a reference angle and resets the result. Each later move with two or more pointers
 * recomputes the turn against that reference, folds it into [-180, 180] and calls the listener,
 * which reads getAngle. A third finger doesn't reset the reference, and every event is reported as
 * handled.
 */
package com.norsato.android.widget;

import android.view.MotionEvent;

/** Follows two-finger rotation and reports it on each two-finger move. */
public class GestureHelper {

    private final RotationListener listener;
    private float startAngle;
    private float angle;

    public GestureHelper(RotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            startAngle = lineAngle(event);
            angle = 0;
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            // Screen y grows downwards, so turning the fingers clockwise makes this negative.
            angle = startAngle - lineAngle(event);
            // Folding example: start 170 and now -170 give 340, which becomes -20.
            if (angle > 180) {
                angle -= 360;
            } else if (angle < -180) {
                angle += 360;
            }
            listener.onRotate(this);
        }
        return true;
    }

    /**
     * Degrees the line between the first two fingers has turned since the second went down, in
     * [-180, 180]; clockwise on screen is negative.
     */
    public float getAngle() {
        return angle;
    }

    private static float lineAngle(MotionEvent event) {
        // atan2 of the vector from pointer 0 to pointer 1, in degrees within [-180, 180].
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public interface RotationListener {
        void onRotate(GestureHelper helper);
    }
}

/*
 * Draws one sticker bitmap under its StickerData matrix, with a red delete dot at the mapped
 * top-right corner. onTouchEvent runs a small state machine over mode: a down on the dot arms a
 * delete, a down on the bitmap starts a drag, a second finger switches to a pinch, and lifting a
 * finger falls back to a drag. The hit tests share the point array as scratch space. When a drag
 * or pinch ends, the final StickerData goes to the DecorateTouchUpListener, which
 * StickerController also calls right after adding the view.
 */
package com.norsato.android.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.norsato.android.canvas.CanvasData;
import com.norsato.android.canvas.ElementMatrix;
import com.norsato.android.widget.DecorableView;

/**
 * A sticker over the photo. One finger drags it, two fingers scale and rotate it about their
 * midpoint, and a tap on the dot at its top-right corner removes it. Touches that miss it pass on.
 */
public class StickerView extends android.view.View implements DecorableView {

    public Bitmap bitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    StickerData data;
    DecorateTouchUpListener listener;
    Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float deleteRadius;
    /** 0 idle, 1 drag, 2 pinch, 3 delete tap. */
    int mode;
    /**
     * This holds the finger's id, not its index, so the drag keeps following that finger when
     * other fingers lift.
     */
    int pointerId;
    /**
     * lastX and lastY hold the drag finger's previous position; the start values hold the pinch's
     * initial distance, angle and midpoint.
     */
    float lastX, lastY, startDistance, startAngle, startX, startY;
    /**
     * This is the matrix at the start of the pinch; each move rebuilds from it, so rounding errors
     * do not build up.
     */
    Matrix startMatrix = new Matrix();
    /**
     * mapCorner and onSticker both overwrite this array, so read it right after the call that
     * filled it.
     */
    float[] point = new float[2];

    public StickerView(Context context, Bitmap bitmap, StickerData data) {
        super(context);
        this.bitmap = bitmap;
        this.data = data;
        deletePaint.setColor(Color.RED);
        // 12 dp in pixels, which is 24 px on a density 2 screen.
        deleteRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public StickerData getStickerData() {
        return data;
    }

    @Override
    public CanvasData getData() {
        return data;
    }

    @Override
    public void setMatrix(ElementMatrix matrix) {
        data.setMatrix(matrix);
    }

    @Override
    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the sticker matrix off the dot, which is drawn in view coordinates
        // and so keeps its size at any scale.
        canvas.save();
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(bitmap, data.left, data.top, paint);
        canvas.restore();
        mapCorner();
        canvas.drawCircle(point[0], point[1], deleteRadius, deletePaint);
    }

    /** The bitmap's top-right corner on screen, into point. */
    void mapCorner() {
        point[0] = data.left + bitmap.getWidth();
        point[1] = data.top;
        data.getMatrix().mapPoints(point);
    }

    boolean onDelete(float x, float y) {
        mapCorner();
        return Math.hypot(x - point[0], y - point[1]) <= deleteRadius;
    }

    boolean onSticker(float x, float y) {
        Matrix inverse = new Matrix();
        // The touch is mapped back into the bitmap's own space, so the bounds test works at any
        // rotation or scale.
        data.getMatrix().invert(inverse);
        point[0] = x;
        point[1] = y;
        inverse.mapPoints(point);
        return point[0] >= data.left && point[0] <= data.left + bitmap.getWidth()
                && point[1] >= data.top && point[1] <= data.top + bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The dot is tested first, so a touch on it arms a delete rather than a drag, even
                // where the dot overlaps the bitmap.
                if (onDelete(event.getX(), event.getY())) {
                    mode = 3;
                } else if (onSticker(event.getX(), event.getY())) {
                    mode = 1;
                    startDrag(event, 0);
                } else {
                    // Declining the down means the rest of the gesture is not sent here, so it can
                    // reach the views underneath.
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger during a delete tap is ignored, and the delete stays armed.
                if (mode != 3) {
                    mode = 2;
                    startMatrix.set(data.getMatrix());
                    startDistance = distance(event);
                    startAngle = angle(event);
                    startX = (event.getX(0) + event.getX(1)) / 2;
                    startY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // For example, a last position of 100,100 and a current one of 110,95 move the
                    // sticker 10 right and 5 up.
                    int index = event.findPointerIndex(pointerId);
                    data.getMatrix().postTranslate(event.getX(index) - lastX,
                            event.getY(index) - lastY);
                    startDrag(event, index);
                } else if (mode == 2 && startDistance > 0) {
                    // Fingers that start 100 apart and are now 150 apart give a scale of 1.5. A
                    // startDistance of 0, with both fingers on one spot, is skipped so nothing is
                    // divided by zero.
                    float scale = distance(event) / startDistance;
                    Matrix m = new Matrix(startMatrix);
                    m.postScale(scale, scale, startX, startY);
                    m.postRotate(angle(event) - startAngle, startX, startY);
                    // The shift of the midpoint moves the sticker along with the two fingers.
                    m.postTranslate((event.getX(0) + event.getX(1)) / 2 - startX,
                            (event.getY(0) + event.getY(1)) / 2 - startY);
                    data.setMatrix(m);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == 2) {
                    mode = 1;
                    // The remaining finger takes over: lifting index 0 continues with index 1,
                    // otherwise with index 0. startDrag resets lastX and lastY, so the sticker
                    // does not jump.
                    startDrag(event, event.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == 3) {
                    // The sticker is removed only if the finger lifts while still on the dot, so
                    // sliding off cancels the delete.
                    if (onDelete(event.getX(), event.getY())) {
                        ((ViewGroup) getParent()).removeView(this);
                    }
                } else if (listener != null) {
                    // Drags and pinches report their final data once the last finger lifts.
                    listener.onTouchUp(data);
                }
                mode = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                break;
        }
        return true;
    }

    void startDrag(MotionEvent event, int index) {
        pointerId = event.getPointerId(index);
        lastX = event.getX(index);
        lastY = event.getY(index);
    }

    static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    static float angle(MotionEvent event) {
        // This is the angle in degrees of the line from pointer 0 to pointer 1, so a second finger
        // straight below the first gives 90.
        return (float) Math.toDegrees(
                Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}

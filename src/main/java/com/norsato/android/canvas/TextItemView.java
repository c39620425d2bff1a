/*
 * Each text is its own full-container view, so a touch outside the text's box returns false on
 * ACTION_DOWN and passes to whatever lies beneath. Gestures edit data's live matrix directly, one
 * event's change at a time, and invalidate redraws through that matrix. ACTION_UP then selects the
 * text, opens the controller's editor or just ends a drag, and always reports the data to the
 * touch-up listener so the item can be anchored to the photo again.
 */
package com.norsato.android.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.norsato.android.widget.DecorableView;

/**
 * One text over the photo, as large as its container. A touch on the text drags it, two fingers
 * scale and rotate it; a tap selects it and a tap on the selected text opens the panel on it. The
 * selected text shows a frame and a delete corner at its top left.
 */
public class TextItemView extends View implements DecorableView {

    TextData data;
    TextController controller;
    DecorateTouchUpListener touchUpListener;
    /**
     * The display width, not the view's, so the layout agrees with TextController's measurements
     * everywhere.
     */
    float screenWidth;
    float cornerRadius;
    int touchSlop;
    Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * False until a drag passes touchSlop or a second finger lands; on ACTION_UP it decides
     * whether the touch was a tap.
     */
    boolean moved;
    float downX, downY, lastX, lastY, lastDistance, lastAngle;

    public TextItemView(Context context, TextData data, TextController controller) {
        super(context);
        this.data = data;
        this.controller = controller;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 12 dp in pixels, for example 36 at density 3; the same radius draws the corner and tests
        // hits on it.
        cornerRadius = 12 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(0xFF00BCD4);
        cornerPaint.setColor(0xFFF44336);
    }

    public TextData getTextData() {
        return data;
    }

    @Override
    public CanvasData getData() {
        return data;
    }

    @Override
    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
        touchUpListener = listener;
    }

    @Override
    public void setMatrix(ElementMatrix matrix) {
        data.setMatrix(matrix);
    }

    /** The top left corner of the text on screen, where the delete corner sits. */
    float[] corner() {
        RectF box = TextController.getBounds(data, screenWidth);
        float[] point = {box.left, box.top};
        // Maps the unmoved box's corner through the matrix, so it follows any drag, scale or
        // rotation.
        data.getMatrix().mapPoints(point);
        return point;
    }

    boolean containsPoint(float x, float y) {
        Matrix inverse = new Matrix();
        data.getMatrix().invert(inverse);
        float[] point = {x, y};
        // Undoes the matrix on the touch point and tests it against the unmoved box, which works
        // for rotated text too: after a 100, 50 translation, a touch at 400, 300 is tested as 300,
        // 250.
        inverse.mapPoints(point);
        return TextController.getBounds(data, screenWidth).contains(point[0], point[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(data.getMatrix());
        TextController.drawText(canvas, data, screenWidth);
        if (isSelected()) {
            canvas.drawRect(TextController.getBounds(data, screenWidth), framePaint);
        }
        // Restored before the corner is drawn, so the circle keeps its screen size whatever the
        // text's scale.
        canvas.restore();
        if (isSelected()) {
            float[] corner = corner();
            canvas.drawCircle(corner[0], corner[1], cornerRadius, cornerPaint);
        }
    }

    /** Keeps the distance and angle between the first two fingers and their midpoint. */
    void keepFingers(MotionEvent event) {
        // Uses pointers 0 and 1 only; any further fingers are ignored.
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        lastDistance = (float) Math.hypot(dx, dy);
        lastAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        lastX = (event.getX(0) + event.getX(1)) / 2;
        lastY = (event.getY(0) + event.getY(1)) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Matrix matrix = data.getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] corner = corner();
                // Checked before the box test, so a selected text can be deleted from the part of
                // the corner circle that lies outside its box.
                if (isSelected() && Math.hypot(x - corner[0], y - corner[1]) < cornerRadius) {
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                }
                if (!containsPoint(x, y)) {
                    return false;
                }
                moved = false;
                downX = lastX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                keepFingers(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float oldDistance = lastDistance;
                    float oldAngle = lastAngle;
                    float oldX = lastX;
                    float oldY = lastY;
                    keepFingers(event);
                    // Each move applies only the change since the last event, around the new
                    // midpoint: fingers going from 100 to 150 apart scale the text by 1.5.
                    matrix.postTranslate(lastX - oldX, lastY - oldY);
                    // Skips scaling when the two fingers were at one point, which would divide by
                    // zero.
                    if (oldDistance > 0) {
                        matrix.postScale(lastDistance / oldDistance, lastDistance / oldDistance, lastX, lastY);
                    }
                    matrix.postRotate(lastAngle - oldAngle, lastX, lastY);
                } else {
                    if (Math.hypot(x - downX, y - downY) > touchSlop) {
                        moved = true;
                    }
                    if (moved) {
                        // lastX still holds the down point, so the first move past the slop
                        // catches up the whole distance.
                        matrix.postTranslate(x - lastX, y - lastY);
                        lastX = x;
                        lastY = y;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues the drag from the finger that stays, so lifting one of two fingers
                // does not make the text jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                // A tap on a selected text opens the panel on it; a tap on another text moves the
                // selection there.
                if (!moved) {
                    if (isSelected()) {
                        controller.editText(this);
                    } else {
                        TextController.deselectAll((ViewGroup) getParent());
                        setSelected(true);
                    }
                }
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(data);
                }
                break;
        }
        return true;
    }
}

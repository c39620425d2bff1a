/*
 * Lets the user choose a crop rectangle over a bitmap. onMeasure fits the bitmap to the offered
 * space and fixes scale, and onDraw maps the rectangle from bitmap pixels to view pixels with that
 * scale. onTouchEvent decides on ACTION_DOWN which edges a gesture holds, and drag then applies
 * each move in bitmap pixels. setMode fixes a ratio that drag keeps, and the get*Pos methods read
 * the result back. Touches map correctly only after a measure pass has set scale.
 */
package com.norsato.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the space it gets, with a crop rectangle that is dragged by its
 * corners, edges and inside. The rectangle is kept in the bitmap's own pixels.
 */
public class CropView extends View {
    /** Width to height of modes 1..10, as written on button2..button11 of fragment_crop. */
    static final float[] RATIOS = {0, 1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16, 3f / 2, 2f / 3,
            5f / 4, 4f / 5, 2f};

    private final Bitmap bitmap;
    private final int maxWidth;
    private final int maxHeight;
    /**
     * Kept in bitmap pixels and inside the bitmap; drawing and hit tests multiply it by scale.
     */
    private final RectF crop;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * 24 dp in view pixels: the grab distance for edges, the longest corner mark, and, divided by
     * scale, the smallest side a drag allows.
     */
    private final float touchRadius;
    /**
     * Width divided by height, or 0 for a free rectangle.
     */
    private float ratio;
    private float scale = 1;
    // Which edges the current drag moves; none of them means the whole rectangle moves.
    private boolean dragLeft, dragTop, dragRight, dragBottom, dragging;
    /**
     * Touch position of the previous event in view pixels, so each move is applied as a delta.
     */
    private float lastX, lastY;

    public CropView(Context context, String path, int width, int height, Bitmap bitmap, int unused) {
        super(context);
        this.bitmap = bitmap;
        maxWidth = width;
        maxHeight = height;
        // The rectangle starts covering the whole bitmap, as mode 0 leaves it.
        crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        touchRadius = 24 * getResources().getDisplayMetrics().density;
    }

    /** Mode 0 keeps the rectangle free; 1..10 reshape it to RATIOS[m], as large as fits. */
    public void setMode(int m) {
        ratio = RATIOS[m];
        if (ratio > 0) {
            // Widest width that fits both sides: for a 4000x3000 bitmap, 16:9 gives min(4000,
            // 5333) = 4000 wide and 2250 high, and 9:16 gives 1687.5 wide and 3000 high.
            float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio);
            float h = w / ratio;
            // Recentred on the old rectangle's centre, then pushed back inside: with centre y 1500
            // and height 2250 the top is 375, within 0..750.
            float left = clamp(crop.centerX() - w / 2, 0, bitmap.getWidth() - w);
            float top = clamp(crop.centerY() - h / 2, 0, bitmap.getHeight() - h);
            crop.set(left, top, left + w, top + h);
        }
        invalidate();
    }

    /**
     * Rounded to whole bitmap pixels, so the values index the bitmap, not the view.
     */
    public int getLeftPos() {
        return Math.round(crop.left);
    }

    public int getTopPos() {
        return Math.round(crop.top);
    }

    public int getRightPos() {
        return Math.round(crop.right);
    }

    public int getBottomPos() {
        return Math.round(crop.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED sets no limit, so the size given to the constructor bounds the view instead.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maxWidth : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maxHeight : MeasureSpec.getSize(heightMeasureSpec);
        // The smaller ratio keeps the whole bitmap visible: 4000x3000 in 1080x1500 gives min(0.27,
        // 0.72) = 0.27 and a 1080x810 view.
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Stretches the bitmap over the whole view, which onMeasure sized to the bitmap's aspect,
        // so one bitmap pixel spans scale view pixels.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, w, h), paint);
        float l = crop.left * scale, t = crop.top * scale;
        float r = crop.right * scale, b = crop.bottom * scale;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x99000000);
        // Four bands dim everything outside the rectangle: above, below, and left and right
        // between its top and bottom, so no area is darkened twice.
        canvas.drawRect(0, 0, w, t, p);
        canvas.drawRect(0, b, w, h, p);
        canvas.drawRect(0, t, l, b, p);
        canvas.drawRect(r, t, w, b, p);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(l, t, r, b, p);
        // Marks are at most a third of the shorter side, so marks of neighbouring corners never
        // meet on a small rectangle.
        float c = Math.min(touchRadius, Math.min(r - l, b - t) / 3);
        p.setStrokeWidth(3 * p.getStrokeWidth());
        // Each entry is a corner and the signs that point its two marks into the rectangle.
        for (float[] k : new float[][]{{l, t, 1, 1}, {r, t, -1, 1}, {l, b, 1, -1}, {r, b, -1, -1}}) {
            canvas.drawLine(k[0], k[1], k[0] + k[2] * c, k[1], p);
            canvas.drawLine(k[0], k[1], k[0], k[1] + k[3] * c, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float l = crop.left * scale, t = crop.top * scale;
                float r = crop.right * scale, b = crop.bottom * scale;
                // Edge grabs count only within the rectangle's span plus the radius, so a touch
                // far along an edge's line grabs nothing.
                boolean inY = y > t - touchRadius && y < b + touchRadius;
                boolean inX = x > l - touchRadius && x < r + touchRadius;
                // Left wins only when at least as near as right, so on a rectangle narrower than
                // two radii the nearer edge is grabbed; top and bottom work the same.
                dragLeft = inY && Math.abs(x - l) < touchRadius && Math.abs(x - l) <= Math.abs(x - r);
                dragRight = inY && !dragLeft && Math.abs(x - r) < touchRadius;
                dragTop = inX && Math.abs(y - t) < touchRadius && Math.abs(y - t) <= Math.abs(y - b);
                dragBottom = inX && !dragTop && Math.abs(y - b) < touchRadius;
                // A touch near no edge drags only when inside the rectangle; outside it, moves are
                // ignored until the next down.
                dragging = dragLeft || dragTop || dragRight || dragBottom
                        || (x > l && x < r && y > t && y < b);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Dividing by scale turns the view-pixel delta into bitmap pixels.
                    drag((x - lastX) / scale, (y - lastY) / scale);
                    invalidate();
                }
                break;
            // Up, cancel and any other action end the drag.
            default:
                dragging = false;
        }
        // Recorded on every event, down included, so the first move measures from the touch-down
        // point.
        lastX = x;
        lastY = y;
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void drag(float dx, float dy) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // No edge held: the whole rectangle moves, clamped so it stays inside the bitmap with its
        // size unchanged.
        if (!dragLeft && !dragTop && !dragRight && !dragBottom) {
            crop.offsetTo(clamp(crop.left + dx, 0, bw - crop.width()),
                    clamp(crop.top + dy, 0, bh - crop.height()));
            return;
        }
        // Smallest side in bitmap pixels: the touch radius mapped through scale, but never more
        // than the bitmap's shorter side.
        float min = Math.min(touchRadius / scale, Math.min(bw, bh));
        // The edge opposite a dragged one stays put; an axis with no dragged edge keeps its centre.
        float roomX = dragLeft ? crop.right : dragRight ? bw - crop.left
                : 2 * Math.min(crop.centerX(), bw - crop.centerX());
        // Largest allowed sizes: with the left edge held, width may reach crop.right, where the
        // fixed right edge sits; with no horizontal edge held, twice the distance from the centre
        // to the nearer bitmap side. Height works likewise.
        float roomY = dragTop ? crop.bottom : dragBottom ? bh - crop.top
                : 2 * Math.min(crop.centerY(), bh - crop.centerY());
        // A dragged left edge widens the rectangle when moved left (negative dx); a dragged right
        // edge widens with positive dx.
        float w = crop.width() + (dragLeft ? -dx : dragRight ? dx : 0);
        float h = crop.height() + (dragTop ? -dy : dragBottom ? dy : 0);
        if (ratio > 0) {
            // With a fixed ratio one axis leads: width when only a side edge is held, or at a
            // corner when horizontal motion is at least dy x ratio; otherwise height leads as h x
            // ratio. Example: ratio 1, corner drag with dx 30 and dy 10 follows width.
            boolean byWidth = (dragLeft || dragRight) && (!(dragTop || dragBottom)
                    || Math.abs(dx) >= Math.abs(dy * ratio));
            // The lower bound keeps both sides at least min, since h = w / ratio; the upper bound
            // keeps width within roomX and height within roomY.
            w = clamp(byWidth ? w : h * ratio, Math.max(min, min * ratio),
                    Math.min(roomX, roomY * ratio));
            h = w / ratio;
        } else {
            // A free rectangle clamps only the axes being dragged; the other keeps its size.
            if (dragLeft || dragRight)
                w = clamp(w, min, roomX);
            if (dragTop || dragBottom)
                h = clamp(h, min, roomY);
        }
        // The edge opposite a dragged one stays put; an axis with no dragged edge grows or shrinks
        // about its centre.
        float left = dragLeft ? crop.right - w : dragRight ? crop.left : crop.centerX() - w / 2;
        float top = dragTop ? crop.bottom - h : dragBottom ? crop.top : crop.centerY() - h / 2;
        crop.set(left, top, left + w, top + h);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}

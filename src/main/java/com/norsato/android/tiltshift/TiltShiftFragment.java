/*
 * Hosts the tilt shift editor. A custom view draws the fitted image, lays the blur over it through
 * TiltShiftRenderer, and turns one- and two-finger touches into changes on a working copy of the
 * params. setBitmaps, setParams and setListener are meant to come first: onDraw reads both bitmaps
 * and onClick calls the listener with no checks. Mode buttons map by array position onto TiltMode
 * ordinals. updateViews keeps their selected state and the drawing in step with params. Apply
 * hands the listener a copy, and back returns to the snapshot taken in setParams.
 */
package com.norsato.android.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import beauty.sweet.camera.selfie.R;

/**
 * Lets the user pick the tilt shift mode and place its focus: one finger moves the focus, two
 * fingers resize it and turn the band. Works on a copy of the params it was given.
 */
public class TiltShiftFragment extends Fragment implements View.OnClickListener {

    public interface TiltShiftListener {
        void onApply(TiltShiftParams params);

        void onCancel();
    }

    public Bitmap imageBitmap;
    public Bitmap blurBitmap;

    /**
     * startParams is the snapshot that onBackPressed returns to, and params is the one that
     * buttons and gestures edit; both stay at the defaults if setParams is never called.
     */
    TiltShiftParams startParams = new TiltShiftParams();
    TiltShiftParams params = new TiltShiftParams();
    TiltShiftListener listener;
    TiltView tiltView;
    View[] modeButtons;

    public void setBitmaps(Bitmap image, Bitmap blur) {
        imageBitmap = image;
        blurBitmap = blur;
    }

    public void setParams(TiltShiftParams p) {
        startParams = new TiltShiftParams(p);
        // A second copy is taken so that edits to params reach neither startParams nor the
        // caller's p.
        params = new TiltShiftParams(startParams);
    }

    public void setListener(TiltShiftListener l) {
        listener = l;
    }

    /** Drops the changes made since the fragment opened. */
    public void onBackPressed() {
        params = new TiltShiftParams(startParams);
        // Needs onCreateView to have run, since updateViews touches modeButtons and tiltView.
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_shift, container, false);
        tiltView = new TiltView(getActivity());
        ((FrameLayout) view.findViewById(R.id.tilt_view_container)).addView(tiltView);
        // Index i of this array stands for the TiltMode with ordinal i (NONE, ROUND, BAND), and
        // both onClick and updateViews rely on that order.
        modeButtons = new View[]{view.findViewById(R.id.tilt_button_none),
                view.findViewById(R.id.tilt_button_round), view.findViewById(R.id.tilt_button_band)};
        for (View b : modeButtons) {
            b.setOnClickListener(this);
        }
        view.findViewById(R.id.tilt_button_apply).setOnClickListener(this);
        view.findViewById(R.id.tilt_button_cancel).setOnClickListener(this);
        updateViews();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tilt_button_apply) {
            // Passes a copy, so later gestures don't change what the listener already received.
            listener.onApply(new TiltShiftParams(params));
        } else if (id == R.id.tilt_button_cancel) {
            listener.onCancel();
        } else {
            // Any other clicked view is taken as a mode button and its index picks the mode; for
            // example, the third button sets BAND. A view not in the array still triggers a
            // refresh.
            for (int i = 0; i < modeButtons.length; i++) {
                if (modeButtons[i] == v) {
                    params.mode = TiltShiftParams.TiltMode.values()[i];
                }
            }
            updateViews();
        }
    }

    void updateViews() {
        for (int i = 0; i < modeButtons.length; i++) {
            // Exactly one button ends up selected: the one whose index equals the mode's ordinal.
            modeButtons[i].setSelected(params.mode.ordinal() == i);
        }
        tiltView.invalidate();
    }

    /** Shows the image fitted into the view with the tilt drawn over it, and takes the gestures. */
    class TiltView extends View {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Touch state carried between events: the first pointer's last position, and the last
         * two-finger distance and angle; lastDist 0 means no two-finger gesture is running.
         */
        float lastX, lastY, lastDist, lastAngle;

        TiltView(Context context) {
            super(context);
        }

        /** The image's place in the view: fitted and centred. */
        RectF imageRect() {
            // The smaller ratio makes the whole image fit; for example, a 1000x500 view and a
            // 400x400 image give scale 1.25 and a 500x500 rect spanning x 250..750, y 0..500.
            float scale = Math.min(getWidth() / (float) imageBitmap.getWidth(),
                    getHeight() / (float) imageBitmap.getHeight());
            float w = imageBitmap.getWidth() * scale / 2;
            float h = imageBitmap.getHeight() * scale / 2;
            return new RectF(getWidth() / 2f - w, getHeight() / 2f - h, getWidth() / 2f + w, getHeight() / 2f + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF r = imageRect();
            canvas.drawBitmap(imageBitmap, null, r, paint);
            if (params.mode != TiltShiftParams.TiltMode.NONE) {
                canvas.save();
                // The renderer draws from (0,0) at the given size, so translating first lines the
                // blur up with the fitted image; save and restore undo the translate.
                canvas.translate(r.left, r.top);
                TiltShiftRenderer.draw(canvas, blurBitmap, Math.round(r.width()), Math.round(r.height()), params);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            float x = e.getX(0);
            float y = e.getY(0);
            if (e.getPointerCount() > 1) {
                float dx = e.getX(1) - x;
                float dy = e.getY(1) - y;
                float dist = (float) Math.hypot(dx, dy);
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                // lastDist > 0 skips the first event after a second finger arrives, so no stale
                // distance is used and no division by zero happens.
                if (action == MotionEvent.ACTION_MOVE && lastDist > 0) {
                    // Size scales by the ratio of finger distances, clamped to [0.02, 1]; for
                    // example, size 0.25 with fingers going from 100 to 150 px apart gives 0.375.
                    params.size = Math.max(0.02f, Math.min(1f, params.size * dist / lastDist));
                    // The sum is not wrapped, so crossing atan2's ±180 seam adds or removes 360,
                    // which the renderer's sin and cos make no difference to.
                    params.angle += angle - lastAngle;
                }
                lastDist = dist;
                lastAngle = angle;
            } else {
                // The first move after a second finger lifts only picks up the remaining finger.
                if (action == MotionEvent.ACTION_MOVE && lastDist == 0) {
                    RectF r = imageRect();
                    // The centre moves by the finger's travel as a fraction of the shown image,
                    // clamped to [0,1]; for example, 50 px on a 500 px wide image adds 0.1.
                    params.centerX = Math.max(0f, Math.min(1f, params.centerX + (x - lastX) / r.width()));
                    params.centerY = Math.max(0f, Math.min(1f, params.centerY + (y - lastY) / r.height()));
                }
                lastDist = 0;
            }
            // Stored on every event, DOWN included, so the first move measures from the touch
            // point.
            lastX = x;
            lastY = y;
            // Returning true keeps the rest of the gesture's events coming to this view.
            invalidate();
            return true;
        }
    }
}

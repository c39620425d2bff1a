/*
 * Opens the effect screen on a 600x450 black and white checkerboard and measures sharpness as the
 * mean green step between neighbouring pixels, so blur shows as a lower number. sharp holds that
 * measure at the centre before any tilt shift. check compares other spots with half or a quarter
 * of it. openTilt adds the tilt-shift child fragment and waits for its view to be laid out. Each
 * gesture test then applies and reads the preview, or after the header's OK, the editor's
 * effectBitmap and squareArtData.
 */
package com.norsato.android.tiltshift;

import static com.norsato.android.framelibrary.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.squareartlibrary.EffectAdjustFragment;
import com.norsato.android.squareartlibrary.EffectParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TiltShiftFragmentTest {
    FrameActivity activity;
    Fragment full;
    EffectAdjustFragment adjust;
    float sharp;

    /** Opens the adjust screen on a 600x450 photo of a 2 px checkerboard. */
    @Before
    public void openAdjustScreen() throws Exception {
        // writePhoto is used here only for its directory.
        File dir = new File(writePhoto("base.jpg", 2, 2, 0)).getParentFile();
        int[] px = new int[600 * 450];
        for (int i = 0; i < px.length; i++) {
            // i%600 is x and i/600 is y, and halving both gives 2 px cells: (0,0) and (1,1) are
            // black, (2,0) is white.
            px[i] = (i % 600 / 2 + i / 600 / 2) % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
        File photo = new File(dir, "checker.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(px, 600, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        activity = startEditor(photo.getPath());
        click(activity, R.id.button_pip_adj);
        full = activity.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        // The lambda stores adjust as it looks it up; the fragment must exist and its render must
        // be finished before the preview is read.
        waitFor(() -> (adjust = field(full, "effectFragment")) != null && rendered());
        sharp = contrast(preview(), 0.5f, 0.5f);
    }

    boolean rendered() {
        AsyncTask<?, ?, ?> task = field(adjust, "renderTask");
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    Bitmap preview() {
        ImageView view = field(full, "imageView");
        // The copy keeps later renders from changing the bitmap a test holds.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    TiltShiftFragment openTilt() {
        click(activity, R.id.button_tilt_shift);
        TiltShiftFragment tilt = (TiltShiftFragment) full.getChildFragmentManager().findFragmentByTag("my_tilt_fragment");
        // A positive width means the view is laid out, which the gestures need for its size.
        waitFor(() -> tilt.tiltView != null && tilt.tiltView.getWidth() > 0);
        return tilt;
    }

    void clickTilt(TiltShiftFragment tilt, int id) {
        tilt.getView().findViewById(id).performClick();
        waitFor(this::rendered);
    }

    /** Mean step between neighbouring pixels' green in a 16 px square around a point given as fractions. */
    static float contrast(Bitmap b, float fx, float fy) {
        // The square starts 8 px before the point, and the loop also reads one pixel to the right
        // and below, so points must be at least 9 px from an edge.
        int x0 = (int) (fx * b.getWidth()) - 8;
        int y0 = (int) (fy * b.getHeight()) - 8;
        float sum = 0;
        for (int y = y0; y < y0 + 16; y++) {
            for (int x = x0; x < x0 + 16; x++) {
                int g = b.getPixel(x, y) >> 8 & 0xFF;
                sum += Math.abs(g - (b.getPixel(x + 1, y) >> 8 & 0xFF)) + Math.abs(g - (b.getPixel(x, y + 1) >> 8 & 0xFF));
            }
        }
        // 256 pixels times two steps gives 512. A clean 2 px checkerboard gives 127.5, since half
        // of all neighbour pairs differ by 255.
        return sum / 512;
    }

    /** Sharp: above half the photo's contrast; blurred: below a quarter. */
    void check(Bitmap b, float fx, float fy, boolean isSharp) {
        float c = contrast(b, fx, fy);
        // The message carries the spot and its value for a failing run.
        assertTrue(fx + "," + fy + ": " + c, isSharp ? c > sharp / 2 : c < sharp / 4);
    }

    /** Two fingers moved from a to b (x, y of each). */
    static void twoFingers(View view, float[] a, float[] b) {
        touch(view, MotionEvent.ACTION_DOWN, a[0], a[1]);
        // Pointer 1 joins at its start point; a holds both fingers' x and y.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a);
        touch(view, MotionEvent.ACTION_MOVE, b);
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, b);
        touch(view, MotionEvent.ACTION_UP, b[0], b[1]);
    }

    /** Job 1: a round focus moved right by 0.3 of the width and shrunk to a third. */
    @Test
    public void roundFocusMovedAndSizedIsSharpOnlyThere() {
        TiltShiftFragment tilt = openTilt();
        tilt.getView().findViewById(R.id.tilt_button_round).performClick();
        View v = tilt.tiltView;
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d = v.getWidth() / 4f;
        // The offset uses the image rect's width, not the view's, so the focus lands 0.3 of the
        // photo to the right.
        float x = cx + 0.3f * tilt.tiltView.imageRect().width();
        touch(v, MotionEvent.ACTION_DOWN, cx, cy);
        touch(v, MotionEvent.ACTION_MOVE, x, cy);
        touch(v, MotionEvent.ACTION_UP, x, cy);
        // The fingers go from 2d apart to 2d/3 apart, a third of the size.
        twoFingers(v, new float[]{cx - d, cy, cx + d, cy}, new float[]{cx - d / 3, cy, cx + d / 3, cy});
        clickTilt(tilt, R.id.tilt_button_apply);

        // The height is the shorter side: 0.2 of it below the focus lies past the shrunk fade.
        Bitmap b = preview();
        // 0.8 is the centre 0.5 plus the 0.3 move.
        check(b, 0.8f, 0.5f, true);
        check(b, 0.8f, 0.7f, false);
        // The spot mirrored on the left lies far outside the focus.
        check(b, 0.2f, 0.5f, false);
    }

    /** Job 2: cancel and back, after choosing a mode, leave the preview as it was. */
    @Test
    public void cancelAndBackLeavePreview() {
        Bitmap before = preview();
        TiltShiftFragment tilt = openTilt();
        tilt.getView().findViewById(R.id.tilt_button_round).performClick();
        touch(tilt.tiltView, MotionEvent.ACTION_DOWN, 10, 10);
        // The drag gets no UP before cancel, leaving the gesture unfinished.
        touch(tilt.tiltView, MotionEvent.ACTION_MOVE, 60, 30);
        clickTilt(tilt, R.id.tilt_button_cancel);
        assertTrue(before.sameAs(preview()));

        tilt = openTilt();
        tilt.getView().findViewById(R.id.tilt_button_band).performClick();
        activity.onBackPressed();
        // Both the child's removal and a finished render are needed before comparing.
        waitFor(() -> full.getChildFragmentManager().findFragmentByTag("my_tilt_fragment") == null && rendered());
        assertTrue(before.sameAs(preview()));
        // Back also leaves the params with no tilt mode.
        assertEquals(TiltShiftParams.TiltMode.NONE, adjust.params.tiltParams.mode);
    }

    /** Job 3: a band turned upright reaches the params and picture the header's apply gives the editor. */
    @Test
    public void bandReachesEditor() {
        TiltShiftFragment tilt = openTilt();
        tilt.getView().findViewById(R.id.tilt_button_band).performClick();
        View v = tilt.tiltView;
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d = v.getHeight() / 4f;
        // The fingers keep their 2d distance but turn from level to upright, rotating the band a
        // quarter turn without resizing it.
        twoFingers(v, new float[]{cx - d, cy, cx + d, cy}, new float[]{cx, cy - d, cx, cy + d});
        clickTilt(tilt, R.id.tilt_button_apply);
        click(activity, R.id.button_lib_ok);

        TiltShiftParams p = ((EffectParams) field(activity, "squareArtData")).tiltParams;
        assertEquals(TiltShiftParams.TiltMode.BAND, p.mode);
        // The band's angle must be 90 degrees, within 1.
        assertEquals(90, p.angle, 1);
        Bitmap b = field(activity, "effectBitmap");
        // A spot on the upright band's centre line stays sharp, while a spot beside it is blurred.
        check(b, 0.5f, 0.1f, true);
        check(b, 0.1f, 0.5f, false);
    }
}

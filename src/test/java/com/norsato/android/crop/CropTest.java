/*
 * Robolectric tests of the crop screen opened from the editor. A gradient photo is opened and
 * blurred through the blur seek bar. The CropView's rectangle is then dragged with synthetic
 * touches. The tests check the reported edges in photo pixels, that apply crops both the photo and
 * its blurred copy to those edges, that fixed ratios survive every kind of drag, and that cancel
 * and back keep the original bitmap. Private activity fields are read through field, and waitFor
 * covers results that arrive later.
 */
package com.norsato.android.crop;

import static com.norsato.android.framelibrary.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.norsato.android.framelibrary.FrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import beauty.sweet.camera.selfie.R;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /** Opens the editor on a 400x300 gradient photo, blurs it with radius 5, then opens the crop screen. */
    private static ActivityController<FrameActivity> openCrop() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++)
                b.setPixel(x, y, Color.rgb(x / 2, y / 2, 0));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ramp.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded photo keeps these exact values.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<FrameActivity> c = editorController(file.getPath());
        FrameActivity a = c.get();
        waitFor(() -> field(a, "originalBitmap") != null);
        SeekBar blur = a.findViewById(R.id.pip_blur_seek_bar);
        // setProgress doesn't call onStopTrackingTouch, so the test calls it directly to make the
        // editor apply the blur.
        blur.setProgress(20);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        click(a, R.id.button_pip_crop);
        // Waits for layout, since the drags are scaled by the view's width.
        waitFor(() -> crop(a) != null && crop(a).cropView != null && crop(a).cropView.getWidth() > 0);
        return c;
    }

    private static CropFragment crop(FrameActivity a) {
        return (CropFragment) a.getSupportFragmentManager().findFragmentByTag("crop_fragment");
    }

    private static void drag(CropView v, float x0, float y0, float x1, float y1) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean down = action == MotionEvent.ACTION_DOWN;
            // DOWN goes at the start point, and MOVE and UP both go at the end, so each drag is
            // one jump.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, down ? x0 : x1, down ? y0 : y1, 0));
        }
    }

    private static int[] edges(CropView v) {
        return new int[]{v.getLeftPos(), v.getTopPos(), v.getRightPos(), v.getBottomPos()};
    }

    @Test
    public void applyAfterDragCropsPhotoToReportedRectangle() throws Exception {
        FrameActivity a = openCrop().get();
        Bitmap before = ((Bitmap) field(a, "originalBitmap")).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap blurredBefore = ((Bitmap) field(a, "effectBitmap")).copy(Bitmap.Config.ARGB_8888, false);
        CropView v = crop(a).cropView;
        // s converts photo pixels into view pixels for the synthetic touches.
        float s = v.getWidth() / 400f;
        // The rectangle starts as the whole photo; shrink it by a corner.
        drag(v, v.getWidth() - 1, v.getHeight() - 1, 200 * s, 150 * s);
        // The bottom-right corner dragged to photo (200,150): left stays 0, and right and bottom
        // land within 2 px.
        int[] shrunk = edges(v);
        assertEquals(0, shrunk[0]);
        assertEquals(200, shrunk[2], 2);
        assertEquals(150, shrunk[3], 2);
        // Dragging the inside moves it without resizing; it stops at the photo's edge.
        drag(v, 100 * s, 75 * s, 160 * s, v.getHeight());
        int[] r = edges(v);
        // The move is 60 right, so left becomes 60; the downward part overshoots, so the bottom
        // clamps at 300 and the size stays the same.
        assertEquals(60, r[0], 2);
        assertEquals(300, r[3]);
        assertEquals(shrunk[2] - shrunk[0], r[2] - r[0]);
        assertEquals(shrunk[3] - shrunk[1], r[3] - r[1]);

        crop(a).getView().findViewById(R.id.button_apply_action).performClick();
        waitFor(() -> crop(a) == null);
        Bitmap after = field(a, "originalBitmap");
        Bitmap blurred = field(a, "effectBitmap");
        assertEquals(r[2] - r[0], after.getWidth());
        assertEquals(r[3] - r[1], after.getHeight());
        // Checks both corners and an inner point: each output pixel must equal the source pixel
        // offset by the crop's left and top.
        for (int[] xy : new int[][]{{0, 0}, {after.getWidth() - 1, after.getHeight() - 1}, {77, 33}}) {
            assertEquals(before.getPixel(r[0] + xy[0], r[1] + xy[1]), after.getPixel(xy[0], xy[1]));
            // The blur shown over the photo is cropped with it.
            assertEquals(blurredBefore.getPixel(r[0] + xy[0], r[1] + xy[1]), blurred.getPixel(xy[0], xy[1]));
        }
    }

    @Test
    public void fixedRatioModeKeepsItsRatio() throws Exception {
        ActivityController<FrameActivity> c = openCrop();
        FrameActivity a = c.get();
        CropView v = crop(a).cropView;
        click(a, R.id.button5);
        int[] r = edges(v);
        // 16:9 as large as the 400x300 photo allows, kept centred.
        assertEquals(400, r[2] - r[0]);
        assertEquals(225, r[3] - r[1], 1);
        assertEquals(150, (r[1] + r[3]) / 2f, 1);
        // Corner, edge and inside drags all keep 16:9 and stay on the photo.
        float s = v.getWidth() / 400f;
        // Bottom-right corner in to x 200, left edge in to x 50, then the inside dragged toward
        // the origin: width ends at 150 and the clamp stops it at (0,0).
        drag(v, v.getWidth() - 1, r[3] * s - 1, 200 * s, r[3] * s - 1);
        drag(v, 0, 94 * s, 50 * s, 94 * s);
        drag(v, 125 * s, 94 * s, 0, 0);
        r = edges(v);
        assertEquals(150, r[2] - r[0], 1);
        assertEquals(16f / 9, (r[2] - r[0]) / (float) (r[3] - r[1]), 0.03);
        assertEquals(0, r[0]);
        assertEquals(0, r[1]);
        // Another ratio reshapes it again.
        click(a, R.id.button4);
        r = edges(v);
        // At the full 300 px height this ratio gives a width of 225.
        assertEquals(300, r[3] - r[1]);
        assertEquals(225, r[2] - r[0]);
        // Leaving the app and coming back keeps the one crop view and its ratio.
        c.pause().resume();
        // The same view object and only one child prove that resuming did not build a second crop
        // view.
        assertSame(v, crop(a).cropView);
        assertEquals(1, ((ViewGroup) crop(a).getView().findViewById(R.id.crop_view_container)).getChildCount());
        assertEquals(225, v.getRightPos() - v.getLeftPos());
    }

    @Test
    public void cancelAndBackLeavePhotoUntouched() throws Exception {
        FrameActivity a = openCrop().get();
        Bitmap photo = field(a, "originalBitmap");
        // Raw view coordinates are enough here, since only the untouched photo is checked.
        drag(crop(a).cropView, 300, 300, 100, 100);
        crop(a).getView().findViewById(R.id.button_cancel_action).performClick();
        waitFor(() -> crop(a) == null);

        click(a, R.id.button_pip_crop);
        waitFor(() -> crop(a) != null && crop(a).cropView != null);
        drag(crop(a).cropView, 0, 0, 50, 50);
        a.onBackPressed();
        waitFor(() -> crop(a) == null);
        // assertSame checks identity, not just equal pixels, so the bitmap was never replaced.
        assertSame(photo, field(a, "originalBitmap"));
    }
}

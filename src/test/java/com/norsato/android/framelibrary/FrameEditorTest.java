/*
 * Robolectric tests of FrameActivity that check results by rendering the editor view and sampling
 * pixels relative to its frame window, frameRect. Most use a lossless photo split into a red left
 * half and a blue right half. Position, rotation and flips then show up as which colour lies at
 * the quarter points of the window. Gestures go through touch, buttons through click, seek bars
 * through seek, and tolerant colour checks through assertColor.
 */
package com.norsato.android.framelibrary;

import static android.view.MotionEvent.*;
import static com.norsato.android.framelibrary.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.dialog.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FrameEditorTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    /**
     * Raw action values used when a second finger lands and lifts in the two-finger gestures.
     * touch passes them through unchanged.
     */
    private static final int POINTER_DOWN = 0x105;
    private static final int POINTER_UP = 0x106;

    @Test
    public void opensPhotoAtMaxSizeOrFinishes() {
        FrameActivity a = startEditor(writePhoto("wide.jpg", 1000, 500, RED));
        // With MAX_SIZE 600, the 1000 by 500 photo loads at 600 by 300, so a height of 300 shows
        // it was scaled to fit its longer side.
        assertEquals(300, a.originalBitmap.getHeight());
        RectF w = a.editorView.frameRect;
        assertColor(RED, drawEditor(a).getPixel((int) w.centerX(), (int) w.centerY()));
        float[] centre = {a.originalBitmap.getWidth() / 2f, a.originalBitmap.getHeight() / 2f};
        // mapPoints rewrites the array in place, turning the bitmap centre into view coordinates
        // for the check against the window centre.
        a.imageMatrix.mapPoints(centre);
        assertEquals(w.centerX(), centre[0], 1);
        assertEquals(w.centerY(), centre[1], 1);
        // A path with no file makes the editor finish.
        assertTrue(startEditor("/none/missing.jpg").isFinishing());
    }

    /** Job 2: the photo in the tapped frame; entry 0 draws it alone. */
    @Test
    public void tappedFrameDrawsPhotoInsideIt() {
        FrameActivity a = startEditor(writePhoto("red.jpg", 600, 600, RED));
        RecyclerView list = a.findViewById(R.id.ryv_frame);
        tap(list, 2);
        RectF w = a.editorView.frameRect;
        // Five pixels left of the window lies outside the photo area, where frame 2 draws its own
        // colour.
        int x = (int) w.left - 5;
        int y = (int) w.centerY();
        Bitmap shot = drawEditor(a);
        assertColor(RED, shot.getPixel((int) w.centerX(), y));
        assertColor(0xFF3F51B5, shot.getPixel(x, y));
        // Arguments run left to right. The first tap reads item 2 while it is selected, and the
        // second reads item 0 before selecting it, so selected and unselected items must differ in
        // background.
        assertNotEquals(tap(list, 2), tap(list, 0));
        // With entry 0 nothing covers the spot outside the window, so the photo's red shows there.
        assertColor(RED, drawEditor(a).getPixel(x, y));
    }

    /** Job 3: the photo's backdrop shows below the wide frame 1. */
    @Test
    public void backdropShowsAroundTheFrame() {
        FrameActivity a = startEditor(writePhoto("red.jpg", 600, 600, RED));
        RectF frame = new RectF(0, 0, a.frameBitmap.getWidth(), a.frameBitmap.getHeight());
        a.frameMatrix.mapRect(frame);
        // Twenty pixels under the frame's mapped bottom edge is past the frame, where only the
        // photo backdrop can supply red.
        assertColor(RED, drawEditor(a).getPixel((int) frame.centerX(), (int) frame.bottom + 20));
    }

    @Test
    public void touchPansRotatesAndPinches() throws Exception {
        FrameActivity a = startEditor(splitPhoto());
        View v = a.editorView;
        RectF w = a.editorView.frameRect;
        float cx = w.centerX();
        float cy = w.centerY();
        touch(v, ACTION_DOWN, cx, cy);
        touch(v, ACTION_MOVE, cx + w.width() / 4, cy);
        touch(v, ACTION_UP, cx, cy);
        // The drag moves the image right by a quarter of the window. The red-blue edge moves from
        // cx to cx + w/4, so the point at cx + w/8 turns red.
        assertColor(RED, drawEditor(a).getPixel((int) (cx + w.width() / 8), (int) cy));

        touch(v, ACTION_DOWN, cx, cy);
        // The second finger circles the first at radius 50, from 0 to 90 degrees clockwise on
        // screen. The first step is sent as its landing.
        for (int deg : new int[]{0, 2, 10, 30, 50, 70, 90}) {
            double r = Math.toRadians(deg);
            touch(v, deg == 0 ? POINTER_DOWN : ACTION_MOVE, cx, cy,
                    cx + 50 * (float) Math.cos(r), cy + 50 * (float) Math.sin(r));
            if (deg == 2) {
                assertTrue(a.editorView.showGuides);
                // At 2 degrees the guides are already showing while the rotation angle is still
                // exactly zero.
                assertEquals(0, a.editorView.getRotationAngle(a.imageMatrix), 0);
            }
        }
        assertTrue(a.editorView.showGuides);
        touch(v, POINTER_UP, cx, cy, cx, cy + 50);
        touch(v, ACTION_UP, cx, cy);
        // A quarter turn clockwise moves the red left half to the top of the window and the blue
        // half to the bottom.
        assertSplit(a, true, RED, BLUE);

        // mapRadius(1) gives the matrix scale factor, whatever the rotation.
        float before = a.imageMatrix.mapRadius(1);
        touch(v, ACTION_DOWN, w.left + 10, cy);
        // The finger spread grows from 60 to 280 pixels, more than four times, and the scale must
        // end at least 1.3 times larger.
        for (int span = 60; span <= 280; span += 20) {
            touch(v, span == 60 ? POINTER_DOWN : ACTION_MOVE, w.left + 10, cy, w.left + 10 + span, cy);
        }
        assertTrue(a.imageMatrix.mapRadius(1) > before * 1.3f);
    }

    @Test
    public void layoutPageRotatesFlipsAndCentres() throws Exception {
        FrameActivity a = startEditor(splitPhoto());
        // The layout button switches the flipper to its second page, which holds the rotate, flip
        // and centre buttons.
        click(a, R.id.button_pip_layout);
        assertEquals(1, a.viewFlipper.getDisplayedChild());
        // Each expected pair follows from the previous state. Rotate right puts red on top, and
        // the vertical flip swaps top and bottom. Rotate left brings the halves back to left and
        // right with blue first. Centre gives red on the left again, and the horizontal flip swaps
        // the halves once more.
        click(a, R.id.button_straighten_rotate_right);
        assertSplit(a, true, RED, BLUE);
        click(a, R.id.button_straighten_flip_vertical);
        assertSplit(a, true, BLUE, RED);
        click(a, R.id.button_straighten_rotate_left);
        assertSplit(a, false, BLUE, RED);
        click(a, R.id.nocrop_center);
        assertSplit(a, false, RED, BLUE);
        click(a, R.id.button_straighten_flip_horizontal);
        assertSplit(a, false, BLUE, RED);
    }

    /** Job 6: a wide photo, whose backdrop stays clear of the frame's bottom. */
    @Test
    public void blenderSeekBarsSetAlpha() {
        FrameActivity a = startEditor(writePhoto("wide.jpg", 800, 200, RED));
        RectF w = a.editorView.frameRect;
        int x = (int) w.centerX();
        // Ten pixels under the window is frame area, drawn at 0xFFE91E63 before either bar moves.
        int frameY = (int) w.bottom + 10;
        assertColor(0xFFE91E63, drawEditor(a).getPixel(x, frameY));
        // Background progress 100 gives pixels just inside the window an alpha of about 100.
        // Foreground progress 0 makes the frame area fully transparent.
        seek(a, R.id.skb_pip_background, 100);
        seek(a, R.id.skb_pip_foreground, 0);
        Bitmap shot = drawEditor(a);
        assertEquals(100, Color.alpha(shot.getPixel(x, (int) w.bottom - 5)), 3);
        assertEquals(0, Color.alpha(shot.getPixel(x, frameY)));
    }

    /** Job 7: radius 61 / 4 = 15 mixes blue into the red by the split. */
    @Test
    public void blurSeekBarBlursByQuarterProgress() throws Exception {
        FrameActivity a = startEditor(splitPhoto());
        RectF w = a.editorView.frameRect;
        // Two pixels left of centre is just inside the red half, close enough to the edge to pick
        // up blue once blurred.
        int x = (int) w.centerX() - 2;
        int y = (int) w.centerY();
        assertTrue(Color.blue(drawEditor(a).getPixel(x, y)) < 10);
        seek(a, R.id.pip_blur_seek_bar, 61);
        // The label shows progress divided by four with integer division: 61 / 4 gives 15.
        assertEquals("15", a.blurText.getText().toString());
        assertTrue(Color.blue(drawEditor(a).getPixel(x, y)) > 40);
    }

    /** Job 8: sizes are the caller's while they fit half the memory class. */
    @Test
    public void sizesFitMemory() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowActivityManager am = shadowOf(c.getSystemService(ActivityManager.class));
        // With memory class 16, both sizes come back as asked. At memory class 4, the save size
        // drops from 1280 to 724 and the load size for two images drops from 600 to 512.
        am.setMemoryClass(16);
        assertEquals(1280, ImageUtils.getSaveSize(c, 1280));
        assertEquals(600, ImageUtils.getLoadSize(c, 1, 600f));
        am.setMemoryClass(4);
        assertEquals(724, ImageUtils.getSaveSize(c, 1280));
        assertEquals(512, ImageUtils.getLoadSize(c, 2, 600f));
    }

    private static Bitmap split(int width, int height) {
        int[] px = new int[width * height];
        for (int i = 0; i < px.length; i++) {
            // Columns left of width / 2 are red, so a 600-wide bitmap has columns 0 to 299 red and
            // 300 to 599 blue.
            px[i] = i % width < width / 2 ? RED : BLUE;
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A lossless 600 px photo, red on the left half and blue on the right. */
    private static String splitPhoto() throws Exception {
        // PNG at full quality keeps the halves exact, unlike the JPEG photos from writePhoto. The
        // file sits directly in external storage, outside Pictures.
        File file = new File(Environment.getExternalStorageDirectory(), "split.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            split(600, 600).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Colours a quarter into the mask window from top and bottom, or left and right. */
    private static void assertSplit(FrameActivity a, boolean topBottom, int first, int second) {
        RectF w = a.editorView.frameRect;
        Bitmap shot = drawEditor(a);
        // i takes the values 1 and 3, giving the quarter and three-quarter points along one axis
        // while the other axis stays at the middle.
        for (int i = 1; i <= 3; i += 2) {
            float x = topBottom ? 0.5f : i / 4f;
            float y = topBottom ? i / 4f : 0.5f;
            assertColor(i == 1 ? first : second,
                    shot.getPixel((int) (w.left + w.width() * x), (int) (w.top + w.height() * y)));
        }
    }

    private static void assertColor(int expected, int actual) {
        int d = 0;
        // All four 8-bit channels, alpha included, add to the distance. 0xFFFF0000 against
        // 0xFFF00A00 gives 15 + 10 = 25, which is under the limit of 30.
        for (int s = 0; s < 32; s += 8) {
            d += Math.abs((expected >> s & 255) - (actual >> s & 255));
        }
        assertTrue(Integer.toHexString(actual), d < 30);
    }

    /** Taps the item; returns its background colour from before. */
    private static int tap(RecyclerView list, int position) {
        // The holder exists only for items the list has laid out. getCurrent picks the drawable
        // for the item's present state, which must be a ColorDrawable.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        int color = ((ColorDrawable) item.getBackground().getCurrent()).getColor();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return color;
    }

    private static void seek(FrameActivity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the listener is invoked as if
        // the user let go, running the code that acts when a drag ends.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}

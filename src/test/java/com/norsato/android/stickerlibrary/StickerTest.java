/*
 * Exercises the sticker gallery and placed stickers inside the editor, opened in setUp on a
 * 400x300 blue photo through an ActivityController so that one test can recreate the activity.
 * open() presses the sticker button and lets the fragment and its drawer settle. Picks are clicks
 * on grid children, and OK places one StickerView per pick in sticker_view_container. Positions
 * are checked by mapping fractions of a sticker's bitmap through StickerData's matrix into
 * container coordinates and reading pixels from the drawn view. The tests cover groups, the
 * twelve-pick limit, clear, touch gestures on stickers and on the photo, recreation, saving and
 * back.
 */
package com.norsato.android.stickerlibrary;

import static com.norsato.android.framelibrary.EditorTestSupport.click;
import static com.norsato.android.framelibrary.EditorTestSupport.field;
import static com.norsato.android.framelibrary.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.framelibrary.EditorTestSupport;
import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.pattern.PatternCatalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    static final int RED = 0xFFEB1313; // list_sticker_cat_face_014, a circle
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    ActivityController<FrameActivity> controller;
    FrameActivity activity;
    ViewGroup container;

    @Before
    public void setUp() {
        // The controller is kept so a test can recreate the activity later.
        controller = EditorTestSupport.editorController(EditorTestSupport.writePhoto("p.jpg", 400, 300, Color.BLUE));
        activity = controller.get();
        container = activity.findViewById(R.id.sticker_view_container);
    }

    StickerGalleryFragment open() {
        click(activity, R.id.button_pip_sticker);
        idle(700);
        StickerGalleryFragment g = (StickerGalleryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StickerController.TAG);
        settle(g);
        return g;
    }

    /** Nothing draws here, so the drawer slides only through computeScroll. */
    void settle(StickerGalleryFragment g) {
        // Fifty passes of 10 ms give the drawer 500 ms of clock time.
        for (int i = 0; i < 50; i++) {
            g.drawerLayout.computeScroll();
            idle(10);
        }
    }

    void idle(long ms) {
        // The clock advances in 10 ms steps; ms 0 gives no step, and 5 gives one.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static View mark(StickerGalleryFragment g, int i) {
        // Grid child i matches position i only while the grid shows its first rows.
        return g.gridView.getChildAt(i).findViewById(R.id.image_view_item_selected);
    }

    static int pick(StickerGalleryFragment g, int i) {
        g.gridView.performItemClick(g.gridView.getChildAt(i), i, i);
        // The result is VISIBLE when the click left the cell picked.
        return mark(g, i).getVisibility();
    }

    void group(StickerGalleryFragment g, int group) {
        // Group g sits at list position g+1 in navList.
        g.navList.performItemClick(g.navList.getChildAt(group + 1), group + 1, 0);
        settle(g);
    }

    StickerView place() {
        pick(open(), 0);
        click(activity, R.id.sticker_gallery_ok);
        return (StickerView) container.getChildAt(0);
    }

    static void drag(View target, float x, float y, float dx, float dy) {
        touch(target, DOWN, x, y);
        touch(target, MOVE, x + dx, y + dy);
        touch(target, UP, x + dx, y + dy);
    }

    static float[] map(StickerView v, float fx, float fy) {
        StickerData d = v.getStickerData();
        // left and top plus a fraction of the bitmap give a point in the sticker's own
        // coordinates, which the matrix then maps into the container: fx .5 on a 100 px bitmap at
        // left 10 gives 60 before mapping.
        float[] p = {d.left + v.bitmap.getWidth() * fx, d.top + v.bitmap.getHeight() * fy};
        d.getMatrix().mapPoints(p);
        return p;
    }

    static int pixel(View v, float x, float y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a fresh bitmap reads transparent areas as 0.
        v.draw(new Canvas(b));
        return b.getPixel((int) x, (int) y);
    }

    @Test
    public void openShowsFirstGroupAndDrawer() {
        StickerGalleryFragment g = open();
        assertTrue(g.isVisible());
        assertEquals(12, g.navList.getCount());
        assertTrue(g.drawerLayout.isDrawerOpen(g.navList));
        assertEquals(PatternCatalog.patterns[0][0], g.gridAdapter.stickers[0].drawableId);
        // Four cells of the first group are laid out.
        assertEquals(4, g.gridView.getChildCount());
    }

    @Test
    public void drawerSwitchesGroup() {
        StickerGalleryFragment g = open();
        group(g, 5);
        assertFalse(g.drawerLayout.isDrawerOpen(g.navList));
        assertEquals(PatternCatalog.patterns[5][0], g.gridAdapter.stickers[0].drawableId);
    }

    @Test
    public void picksStopAtTwelveAndUnpick() {
        StickerGalleryFragment g = open();
        for (int group = 0; group < 3; group++) {
            group(g, group);
            for (int i = 0; i < 4; i++) {
                // Three groups of four give twelve accepted picks.
                assertEquals(View.VISIBLE, pick(g, i));
            }
        }
        group(g, 3);
        // The thirteenth pick is refused with a dialog, and its mark stays hidden.
        assertEquals(View.INVISIBLE, pick(g, 0));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(12, g.selectedStickers.size());
        group(g, 2);
        // Picks survive switching groups.
        assertEquals(View.VISIBLE, mark(g, 0).getVisibility());
        // Clicking a picked cell unpicks it, so the count drops to 11.
        assertEquals(View.INVISIBLE, pick(g, 1));
        assertEquals(0, g.gridAdapter.stickers[1].selectState);
        assertEquals(11, g.selectedStickers.size());
        pick(g, 1);
        click(activity, R.id.sticker_gallery_ok);
        open();
        assertEquals("12/12 selected", g.headerText.getText().toString());
        // After reopening, the full count of twelve still refuses new picks.
        assertEquals(View.INVISIBLE, pick(g, 0));
    }

    @Test
    public void okPutsPicksOnPhoto() {
        StickerGalleryFragment g = open();
        pick(g, 0);
        group(g, 1);
        pick(g, 2);
        click(activity, R.id.sticker_gallery_ok);
        assertTrue(g.isHidden());
        assertEquals(2, container.getChildCount());
        StickerView v = (StickerView) container.getChildAt(0);
        float[] c = map(v, .5f, .5f);
        // A placed sticker sits centred in the container, within 1 px.
        assertEquals(container.getWidth() / 2f, c[0], 1);
        assertEquals(container.getHeight() / 2f, c[1], 1);
        assertEquals(RED, pixel(v, c[0], c[1]));
    }

    @Test
    public void clearHidesWithoutStickers() {
        StickerGalleryFragment g = open();
        pick(g, 0);
        // The menu button drops the picks and hides the gallery without placing anything.
        click(activity, R.id.imb_fragment_sticker_menu);
        assertTrue(g.isHidden());
        assertEquals(0, container.getChildCount());
        assertEquals(0, g.gridAdapter.stickers[0].selectState);
        open();
        assertTrue(g.isVisible());
        assertEquals(View.INVISIBLE, mark(g, 0).getVisibility());
    }

    @Test
    public void stickerMovesScalesRotatesAndDeletes() {
        StickerView v = place();
        float[] c = map(v, .5f, .5f);
        drag(container, c[0], c[1], 30, 20);
        assertEquals(RED, pixel(v, c[0] + 30, c[1] + 20));
        // The old centre now reads transparent, so the sticker moved rather than being copied.
        assertEquals(0, pixel(v, c[0], c[1]));
        assertNotNull(v.getStickerData().getCanvasMatrix());

        float x = c[0] + 30, y = c[1] + 20;
        touch(container, DOWN, x - 10, y);
        // The index shift is 8, so this adds pointer 1. The fingers go from 20 px apart across to
        // 40 px apart upright: twice the distance and a quarter turn, so the unit x vector maps to
        // (0, 2).
        touch(container, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x - 10, y, x + 10, y);
        touch(container, MOVE, x, y - 20, x, y + 20);
        touch(container, UP, x, y + 20);
        float[] unit = {1, 0};
        v.getStickerData().getMatrix().mapVectors(unit);
        assertEquals(0, unit[0], 0.01);
        assertEquals(2, unit[1], 0.01);

        // The top-right corner, fraction (1, 0), is where a tap removes the sticker.
        float[] corner = map(v, 1, 0);
        drag(container, corner[0], corner[1], 0, 0);
        assertEquals(0, container.getChildCount());
        // Removing a sticker also frees its pick in the gallery count.
        assertEquals("0/12 selected", open().headerText.getText().toString());
    }

    @Test
    public void stickersFollowPhotoPanAndZoom() {
        StickerView v = place();
        float[] c = map(v, .5f, .5f);
        Matrix photo = field(activity, "imageMatrix");
        Matrix inverse = new Matrix();
        photo.invert(inverse);
        float[] onPhoto = c.clone();
        // The inverse of imageMatrix gives the sticker centre in photo coordinates, and the
        // sticker must keep following that point.
        inverse.mapPoints(onPhoto);

        View editor = field(activity, "editorView");
        RectF mask = field(editor, "frameRect");
        // Starting at the frameRect centre puts the touch on the photo, not on a sticker.
        float x = mask.centerX(), y = mask.centerY();
        drag(editor, x, y, 20, 10);
        float[] expected = onPhoto.clone();
        photo.mapPoints(expected);
        // A 20 px drag pans the photo by exactly 20 px on screen.
        assertEquals(c[0] + 20, expected[0], 0.5);
        assertEquals(expected[0], map(v, .5f, .5f)[0], 0.5);
        assertEquals(expected[1], map(v, .5f, .5f)[1], 0.5);

        touch(editor, DOWN, x - 100, y);
        for (int i = 0; i <= 5; i++) {
            // The fingers start at x-100 and x+100 and spread by 10 px each step, ending 300 px
            // apart instead of 200 (1.5 times). The sticker's scale must grow past 1.2 while its
            // centre stays on the same photo point.
            touch(editor, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MOVE, x - 100 - 10 * i, y, x + 100 + 10 * i, y);
        }
        expected = onPhoto.clone();
        photo.mapPoints(expected);
        float[] unit = {1, 0};
        v.getStickerData().getMatrix().mapVectors(unit);
        assertTrue(unit[0] > 1.2);
        assertEquals(expected[0], map(v, .5f, .5f)[0], 0.5);
        assertEquals(expected[1], map(v, .5f, .5f)[1], 0.5);
    }

    @Test
    public void stickersComeBackAfterRecreation() {
        StickerView v = place();
        drag(v, map(v, .5f, .5f)[0], map(v, .5f, .5f)[1], 30, 20);
        // The copy holds the values from before recreation.
        Matrix moved = new Matrix(v.getStickerData().getMatrix());
        activity = controller.recreate().get();
        ViewGroup after = activity.findViewById(R.id.sticker_view_container);
        assertEquals(1, after.getChildCount());
        // Matrix equality compares values, so the restored sticker must carry exactly the moved
        // transform.
        assertEquals(moved, ((StickerView) after.getChildAt(0)).getStickerData().getMatrix());
    }

    @Test
    public void savedImageHoldsSticker() throws Exception {
        float[] c = map(place(), .5f, .5f);
        View editor = field(activity, "editorView");
        // saveRenderedImage is private and is called by reflection; it returns the saved file's
        // path.
        Method save = editor.getClass().getDeclaredMethod("saveRenderedImage");
        save.setAccessible(true);
        Bitmap saved = BitmapFactory.decodeFile((String) save.invoke(editor));
        Bitmap frame = field(activity, "frameBitmap");
        // The scale maps screen pixels of the shown frame to saved pixels: a 300 px frame shown at
        // fitScale 2 and saved 1200 wide gives 2.
        float scale = saved.getWidth() / (frame.getWidth() * (float) field(editor, "fitScale"));
        // Subtracting the offsets turns a container point into one inside the drawn frame before
        // scaling.
        int p = saved.getPixel((int) ((c[0] - (float) field(editor, "offsetX")) * scale),
                (int) ((c[1] - (float) field(editor, "offsetY")) * scale));
        // A margin of 24 per channel allows for JPEG and resampling.
        assertEquals(Color.red(RED), Color.red(p), 24);
        assertEquals(Color.green(RED), Color.green(p), 24);
        assertEquals(Color.blue(RED), Color.blue(p), 24);
    }

    @Test
    public void backClosesGallery() {
        StickerGalleryFragment g = open();
        activity.onBackPressed();
        idle(100);
        assertTrue(g.isHidden());
        // Once the gallery is closed, the controller no longer claims the back press.
        assertFalse(((StickerController) field(activity, "stickerController")).handleBackPressed());
    }
}

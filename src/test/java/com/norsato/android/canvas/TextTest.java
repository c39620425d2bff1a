/*
 * Robolectric tests for text items in the editor. Texts are added through the text panel, then
 * selected, edited, dragged, pinched, rotated and deleted on screen. The tests check the item's
 * data, the drawn pixels, the saved image and what survives activity recreation. Helpers drive the
 * UI and then idle the main looper, so posted work such as the panel closing finishes before the
 * asserts. Colour checks allow a tolerance because drawn edges blend.
 */
package com.norsato.android.canvas;

import static com.norsato.android.framelibrary.EditorTestSupport.click;
import static com.norsato.android.framelibrary.EditorTestSupport.editorController;
import static com.norsato.android.framelibrary.EditorTestSupport.field;
import static com.norsato.android.framelibrary.EditorTestSupport.writePhoto;
import static com.norsato.android.framelibrary.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norsato.android.framelibrary.FrameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import beauty.sweet.camera.selfie.R;

@RunWith(RobolectricTestRunner.class)
public class TextTest {
    /**
     * ARGB values the tests expect from the colour and background picks in addText.
     */
    static final int YELLOW = 0xFFFFEB3B;
    static final int BLUE = 0xFF2196F3;
    ActivityController<FrameActivity> controller;
    FrameActivity a;

    @Before
    public void start() {
        // Each test gets a fresh editor on a 400x400 grey photo; writePhoto returns that photo's
        // path.
        controller = editorController(writePhoto("p.jpg", 400, 400, 0xFF808080));
        a = controller.get();
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted UI work is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    FrameLayout items() {
        return a.findViewById(R.id.sticker_view_container);
    }

    TextLibFragment panel() {
        return (TextLibFragment) a.getSupportFragmentManager().findFragmentByTag(TextController.TAG);
    }

    TextItemView item() {
        return (TextItemView) items().getChildAt(0);
    }

    /** Opens the panel and adds the words: monospace, yellow on blue, right aligned. */
    TextItemView addText(String words) {
        click(a, R.id.button_pip_text);
        TextLibFragment p = panel();
        p.editText.setText(words);
        p.buttonFont.performClick();
        // Grid position 6 becomes typeface 6; colour position 3 and background position 6 give
        // YELLOW and BLUE, as the first test asserts.
        p.gridViewFont.performItemClick(null, 6, 6);
        p.buttonColor.performClick();
        p.gridViewColors.performItemClick(null, 3, 3);
        p.buttonBgColor.performClick();
        p.gridViewBgColors.performItemClick(null, 6, 6);
        // A single align click; the tests expect align 2 afterwards.
        p.buttonAlign.performClick();
        p.buttonOk.performClick();
        idle();
        return item();
    }

    static void tap(TextItemView v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static Bitmap draw(TextItemView v) {
        // 320 px wide, matching the width passed to getBounds, so the computed box and the drawn
        // pixels line up.
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static boolean close(int a, int b) {
        // Compares the summed RGB differences against 40 and ignores alpha; for example,
        // 0xFFFFEB3B against 0xFFFFE030 differs by 0+11+11 = 22 and counts as close.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    static int count(Bitmap b, int color) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                n += close(b.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void addsStyledTextAndOkWithoutWordsAddsNothing() {
        // OK with an empty field closes the panel and adds no item.
        click(a, R.id.button_pip_text);
        assertTrue(panel().isVisible());
        panel().buttonOk.performClick();
        idle();
        assertFalse(panel().isVisible());
        assertEquals(0, items().getChildCount());

        TextData d = addText("Hi").getTextData();
        assertFalse(panel().isVisible());
        assertEquals(1, items().getChildCount());
        assertEquals("Hi", d.words);
        assertEquals(6, d.typeface);
        assertEquals(YELLOW, d.color);
        assertEquals(BLUE, d.bgColor);
        assertEquals(2, d.align);
        RectF box = TextController.getBounds(d, 320);
        Bitmap b = draw(item());
        // A pixel just inside the box's top-left must be the background colour, and over 20 yellow
        // pixels show the words were drawn.
        assertTrue(close(BLUE, b.getPixel((int) box.left + 2, (int) box.top + 2)));
        assertTrue(count(b, YELLOW) > 20);
    }

    @Test
    public void tapSelectsThenReopensPanelToEdit() {
        TextItemView v = addText("Hi");
        RectF box = TextController.getBounds(v.getTextData(), 320);
        tap(v, box.centerX(), box.centerY());
        assertTrue(v.isSelected());
        // Once selected, the item draws 0xFFF44336 just outside its box, 4 px up and left of the
        // corner.
        assertTrue(close(0xFFF44336, draw(v).getPixel((int) box.left - 4, (int) box.top - 4)));
        // A second tap on a selected item reopens the panel with its words; OK then updates that
        // same view rather than adding another.
        tap(v, box.centerX(), box.centerY());
        assertTrue(panel().isVisible());
        assertEquals("Hi", panel().editText.getText().toString());
        panel().editText.setText("Bye");
        panel().buttonOk.performClick();
        idle();
        assertEquals(1, items().getChildCount());
        assertSame(v, item());
        assertEquals("Bye", v.getTextData().words);
    }

    @Test
    public void dragPinchRotateAndDelete() {
        TextItemView v = addText("Hi");
        RectF box = TextController.getBounds(v.getTextData(), 320);
        float x = box.centerX(), y = box.centerY();
        // A touch 30 px past the box misses the item, which stays at its default position.
        touch(v, MotionEvent.ACTION_DOWN, box.right + 30, box.bottom + 30);
        assertTrue(v.getTextData().isDefaultPosition());
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(v, MotionEvent.ACTION_UP, x + 30, y + 20);
        assertFalse(v.getTextData().isDefaultPosition());
        assertNotNull(v.getTextData().getCanvasMatrix());
        float[] p = {x, y};
        v.getTextData().getMatrix().mapPoints(p);
        // The matrix now maps the old centre onto the dragged point, a translation of (30, 20).
        assertEquals(x + 30, p[0], 0.01);
        assertEquals(y + 20, p[1], 0.01);

        x += 30;
        y += 20;
        touch(v, MotionEvent.ACTION_DOWN, x - 20, y);
        // The second pointer goes down at index 1 with the fingers 40 px apart horizontally; they
        // then move to 80 px apart vertically.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
        touch(v, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 40, x, y + 40);
        touch(v, MotionEvent.ACTION_UP, x, y - 40);
        // mapVectors ignores translation. (1,0) becoming (0,2) means scale 2 (40 to 80 px apart)
        // and a 90 degree turn (horizontal to vertical).
        float[] vec = {1, 0};
        v.getTextData().getMatrix().mapVectors(vec);
        assertEquals(0, vec[0], 0.01);
        assertEquals(2, vec[1], 0.01);

        tap(v, x, y);
        assertTrue(v.isSelected());
        float[] corner = v.corner();
        // On a selected item, a touch 3 px inside the point returned by corner() deletes the item.
        touch(v, MotionEvent.ACTION_DOWN, corner[0] + 3, corner[1] + 3);
        assertEquals(0, items().getChildCount());
    }

    @Test
    public void backClosesPanelThenDeselects() {
        TextItemView v = addText("Hi");
        RectF box = TextController.getBounds(v.getTextData(), 320);
        tap(v, box.centerX(), box.centerY());
        click(a, R.id.button_pip_text);
        // The first back closes the panel but keeps the selection, and the second deselects;
        // neither removes the item.
        a.onBackPressed();
        idle();
        assertFalse(panel().isVisible());
        assertTrue(v.isSelected());
        a.onBackPressed();
        assertFalse(v.isSelected());
        assertEquals(1, items().getChildCount());
    }

    @Test
    public void savedImageHoldsText() throws Exception {
        addText("Hi");
        // Reaches the private editorView and calls its private saveRenderedImage through
        // reflection; the returned path is decoded to find both colours in the output.
        Object editor = field(a, "editorView");
        Method save = editor.getClass().getDeclaredMethod("saveRenderedImage");
        save.setAccessible(true);
        Bitmap file = BitmapFactory.decodeFile((String) save.invoke(editor));
        assertTrue(count(file, BLUE) > 100);
        assertTrue(count(file, YELLOW) > 20);
    }

    @Test
    public void textsAndOpenEditSurviveRecreation() {
        TextItemView v = addText("Hi");
        RectF box = TextController.getBounds(v.getTextData(), 320);
        // Drags the item 30 px right, then taps twice there to select it and reopen the panel, so
        // recreation happens in the middle of an edit.
        touch(v, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(v, MotionEvent.ACTION_MOVE, box.centerX() + 30, box.centerY());
        touch(v, MotionEvent.ACTION_UP, box.centerX() + 30, box.centerY());
        tap(v, box.centerX() + 30, box.centerY());
        tap(v, box.centerX() + 30, box.centerY());
        assertTrue(panel().isVisible());
        a = controller.recreate().get();
        idle();
        assertEquals(1, items().getChildCount());
        TextData d = item().getTextData();
        assertEquals("Hi", d.words);
        assertEquals(BLUE, d.bgColor);
        // The recreated item keeps the exact matrix, and the reopened panel still edits that item.
        assertEquals(v.getTextData().getMatrix(), d.getMatrix());
        assertTrue(panel().isVisible());
        panel().editText.setText("Bye");
        panel().buttonOk.performClick();
        idle();
        assertEquals(1, items().getChildCount());
        assertEquals("Bye", item().getTextData().words);
    }

    @Test
    public void drawTextAlignsLines() {
        // Draws "i" above "wide words" once per align value and finds the leftmost opaque pixel in
        // the upper half of the box, where the short first line is; it must move right as align
        // goes 0, 1, 2.
        int[] firstX = new int[3];
        for (int align = 0; align < 3; align++) {
            TextData d = new TextData();
            d.words = "i\nwide words";
            d.color = 0xFF000000;
            d.align = align;
            d.centerY = 160;
            Bitmap b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            TextController.drawText(new Canvas(b), d, 320);
            RectF box = TextController.getBounds(d, 320);
            firstX[align] = -1;
            // The scan goes column by column and stops at the first column with a pixel above half
            // alpha.
            for (int x = 0; x < 320 && firstX[align] < 0; x++) {
                for (int y = (int) box.top; y < box.centerY(); y++) {
                    if (Color.alpha(b.getPixel(x, y)) > 128) {
                        firstX[align] = x;
                        break;
                    }
                }
            }
        }
        assertTrue(firstX[0] >= 0 && firstX[0] < firstX[1] && firstX[1] < firstX[2]);
    }
}

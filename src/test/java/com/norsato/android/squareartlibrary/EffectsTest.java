/*
 * Drives the full effect screen from the editor's adjust button on generated photos and compares
 * the preview's pixel arrays with the editor's original photo. open() starts the editor, presses
 * adjust, takes FullEffectFragment and its EffectAdjustFragment, and waits for renderTask to
 * finish. Every helper that changes something (tap, slide, rendered) waits the same way before
 * pixels are read, because the preview is rendered by an AsyncTask. The tests cover the list
 * panels, the nine sliders, auto, reset, cancel and back, and apply back into the editor.
 */
package com.norsato.android.squareartlibrary;

import static com.norsato.android.framelibrary.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.framelibrary.FrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    FrameActivity a;
    FullEffectFragment full;
    EffectAdjustFragment f;

    /** Job: the adjust button opens the screen on the photo, unchanged, with no panel open. */
    @Test
    public void opensOnThePhoto() {
        open(photo("p.jpg", 240, 40));
        assertTrue(full.isVisible());
        assertArrayEquals(px(original()), px(f.previewBitmap));
        assertSame(f.previewBitmap, ((android.graphics.drawable.BitmapDrawable) full.imageView.getDrawable()).getBitmap());
        // Child 1 of the switcher is the state with no panel open.
        assertEquals(1, ((ViewSwitcher) f.getView().findViewById(R.id.viewswitcher)).getDisplayedChild());
    }

    /** Job: every filter, frame, light and texture changes the preview, no two alike; 0 is none. */
    @Test
    public void everyFilterFrameLightAndTextureChangesThePreview() {
        open(photo("p.jpg", 240, 40));
        int[][] panels = {{R.id.button_fx, R.id.filter_RecyclerView}, {R.id.button_frame, R.id.border_RecyclerView},
                {R.id.button_light, R.id.overlay_RecyclerView}, {R.id.button_texture, R.id.texture_RecyclerView}};
        Set<Integer> looks = new HashSet<>();
        // Seeding the set with the original makes any item that leaves the photo unchanged collide
        // with it.
        looks.add(Arrays.hashCode(px(original())));
        int count = 1;
        for (int[] panel : panels) {
            click(a, panel[0]);
            Button label = a.findViewById(panel[0]);
            assertEquals(label.getText(), full.mTxtTitle.getText());
            RecyclerView list = a.findViewById(panel[1]);
            // Item 0 is "none" and is skipped. Every other item must add exactly one new hash;
            // after the first filter, count is 1 and the set must hold 2.
            for (int i = 1; i < list.getAdapter().getItemCount(); i++, count++) {
                tap(list, i);
                looks.add(Arrays.hashCode(px(f.previewBitmap)));
                assertEquals(count + 1, looks.size());
            }
            // Returning to item 0 must restore the original, so one panel's effect does not leak
            // into the next panel's hashes.
            tap(list, 0);
            assertArrayEquals(px(original()), px(f.previewBitmap));
        }
        // The original plus 39 filters and 3 each of frames, lights and textures, which means the
        // lists hold 40, 4, 4 and 4 items.
        assertEquals(1 + 39 + 3 + 3 + 3, looks.size());
    }

    /** Job: each adjustment moves its own measure; those neutral at 50 move it back below 50. */
    @Test
    public void eachAdjustmentChangesThePreviewItsOwnWay() {
        open(photo("p.jpg", 240, 40));
        int[] buttons = {R.id.button_brightness, R.id.button_contrast, R.id.button_temperature, R.id.button_saturation,
                R.id.button_tint, R.id.button_sharpen, R.id.button_blur, R.id.button_highlights, R.id.button_shadows};
        // The direction measure k must move when the slider goes to 90: blur lowers the neighbour
        // step, and highlights lowers the light parts.
        int[] signs = {1, 1, 1, 1, 1, 1, -1, -1, 1};
        int[] o = px(original());
        for (int k = 0; k < buttons.length; k++) {
            click(a, buttons[k]);
            assertEquals(((Button) a.findViewById(buttons[k])).getText(), full.mTxtTitle.getText());
            // The first five sliders rest at the neutral middle of 50, and the other four rest at
            // 0.
            assertEquals(k < 5 ? 50 : 0, bar().getProgress());
            slide(90);
            // The untouched photo's measure is the baseline; a delta of 0 compares the signs
            // exactly.
            assertEquals(signs[k], Math.signum(measure(k, px(f.previewBitmap), o) - measure(k, o, o)), 0);
            // Only the sliders centred on 50 can go below neutral, so setting them to 10 must move
            // the measure the other way.
            if (k < 5) {
                slide(10);
                assertEquals(-signs[k], Math.signum(measure(k, px(f.previewBitmap), o) - measure(k, o, o)), 0);
            }
            // Back undoes the panel, so each slider is measured from the original photo.
            a.onBackPressed();
            rendered();
            assertArrayEquals(o, px(f.previewBitmap));
        }
    }

    /** Job: auto reads the photo: a dark, blue, colourful one gets more light, warmth, colour and contrast. */
    @Test
    public void autoSetsTheFourSlidersFromThePhoto() {
        open(photo("dark.jpg", 60, 150));
        click(a, R.id.button_fx);
        // The auto button is hidden while a list panel is open.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_auto_set_parameters).getVisibility());
        click(a, R.id.button_brightness);
        click(a, R.id.button_auto_set_parameters);
        rendered();
        EffectParams p = f.params;
        assertTrue(p.getBrightnessProgress() > 50 && p.saturationProgress > 50);
        assertTrue(p.getContrastProgress() > 50 && p.getTemperatureProgress() > 50);
        // Auto leaves tint at neutral while the other four rise.
        assertEquals(50, p.getTintProgress());
        // The open brightness panel's bar shows the auto value.
        assertEquals(p.getBrightnessProgress(), bar().getProgress());
        assertFalse(Arrays.equals(px(original()), px(f.previewBitmap)));
    }

    /** Job: reset takes every effect and slider back to neutral. */
    @Test
    public void resetClearsEveryEffect() {
        open(photo("p.jpg", 240, 40));
        click(a, R.id.button_fx);
        tap(a.findViewById(R.id.filter_RecyclerView), 5);
        click(a, R.id.button_frame);
        tap(a.findViewById(R.id.border_RecyclerView), 2);
        click(a, R.id.button_contrast);
        slide(80);
        click(a, R.id.button_filter_reset);
        rendered();
        assertArrayEquals(px(original()), px(f.previewBitmap));
        assertFalse(f.params.differsFrom(new EffectParams()));
        assertEquals(50, bar().getProgress());
    }

    /** Job: back and cancel undo the last panel's changes; closing without apply keeps the editor's photo. */
    @Test
    public void cancelAndBackUndoTheLastPanel() {
        open(photo("p.jpg", 240, 40));
        click(a, R.id.button_fx);
        tap(a.findViewById(R.id.filter_RecyclerView), 3);
        int[] filtered = px(f.previewBitmap);
        click(a, R.id.button_frame);
        tap(a.findViewById(R.id.border_RecyclerView), 1);
        // The first back undoes only the frame pick, leaving the filter.
        a.onBackPressed();
        rendered();
        assertArrayEquals(filtered, px(f.previewBitmap));
        assertTrue(full.isVisible());
        // With no panel left to undo, the second back closes the screen.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(full.isVisible());

        click(a, R.id.button_pip_adj);
        rendered();
        assertArrayEquals(px(original()), px(f.previewBitmap));
        click(a, R.id.button_brightness);
        slide(90);
        // Cancel throws the slider change away, and with nothing applied the editor's effectBitmap
        // stays null.
        header(R.id.button_lib_cancel);
        assertFalse(full.isVisible());
        assertEquals(50, f.params.getBrightnessProgress());
        assertNull(field(a, "effectBitmap"));
    }

    /** Job: apply gives the editor the result, and the screen reopens from the applied params. */
    @Test
    public void applyPutsTheResultInTheEditorAndReopensFromIt() {
        open(photo("p.jpg", 240, 40));
        int[] editor = px(drawEditor(a));
        click(a, R.id.button_texture);
        tap(a.findViewById(R.id.texture_RecyclerView), 2);
        click(a, R.id.button_saturation);
        slide(20);
        int[] result = px(f.previewBitmap);
        header(R.id.button_lib_ok);
        assertFalse(full.isVisible());
        Bitmap applied = field(a, "effectBitmap");
        // The editor gets its own bitmap, not the preview object.
        assertNotSame(f.previewBitmap, applied);
        assertArrayEquals(result, px(applied));
        assertFalse(Arrays.equals(editor, px(drawEditor(a))));

        click(a, R.id.button_pip_adj);
        rendered();
        // Reopening starts from the applied params, not from neutral.
        assertEquals(2, f.params.textureIndex);
        assertEquals(20, f.params.saturationProgress);
        assertArrayEquals(result, px(f.previewBitmap));
    }

    /** The quantity adjustment k moves, over picture p; o is the photo, to find its dark and bright parts. */
    static double measure(int k, int[] p, int[] o) {
        double sum = 0;
        int n = 0;
        // Starting at 1 gives every pixel a left neighbour p[i-1]; in row-major order this also
        // pairs the end of a row with the start of the next.
        for (int i = 1; i < p.length; i++) {
            int r = Color.red(p[i]), g = Color.green(p[i]), b = Color.blue(p[i]);
            double l = lum(p[i]), photo = lum(o[i]);
            // In order of k, the measures are: mean luminance; distance from mid-grey 128; red
            // minus blue; channel spread; red plus blue minus twice green; the step to the
            // previous pixel (used twice, for sharpen and blur); luminance where the photo is
            // above 170; and luminance where it is below 70. NaN leaves a pixel out.
            double[] v = {l, Math.abs(l - 128), r - b, Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)),
                    r + b - 2 * g, Math.abs(l - lum(p[i - 1])), Math.abs(l - lum(p[i - 1])), photo > 170 ? l : Double.NaN, photo < 70 ? l : Double.NaN};
            if (!Double.isNaN(v[k])) {
                sum += v[k];
                n++;
            }
        }
        // n counts only the pixels that took part, so measures 7 and 8 average over their own
        // regions.
        return sum / n;
    }

    static double lum(int c) {
        // Weighted luminance: white gives 255 and pure green about 150.
        return 0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c);
    }

    private void open(String path) {
        a = startEditor(path);
        click(a, R.id.button_pip_adj);
        full = field(a, "effectFragment");
        // The activity's effectFragment is the full screen, and its own effectFragment field is
        // the adjust fragment inside it.
        f = full.effectFragment;
        rendered();
    }

    private Bitmap original() {
        return field(a, "originalBitmap");
    }

    private void rendered() {
        waitFor(() -> f.renderTask != null && f.renderTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    private SeekBar bar() {
        return a.findViewById(R.id.seek_bar_adjustment);
    }

    private void slide(int progress) {
        bar().setProgress(progress);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called directly,
        // as a finger lifting would.
        shadowOf(bar()).getOnSeekBarChangeListener().onStopTrackingTouch(bar());
        rendered();
    }

    private void header(int id) {
        full.getView().findViewById(id).performClick();
        // Header clicks post their work to the main looper, and idling runs it before any checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(RecyclerView list, int position) {
        // Off-screen rows have no holder, so the list is scrolled first and given 50 ms of clock
        // time to lay out before findViewHolderForAdapterPosition.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        rendered();
    }

    /** A photo with a red ramp across, green squares and a blue ramp down, so every effect shows. */
    static String photo(String name, int red, int blue) {
        // writePhoto supplies the file path; its contents are replaced below.
        String path = writePhoto(name, 160, 120, 0);
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                // Red ramps from 0 to red-1 across x, and blue rises from blue by y/2. Green is y
                // plus 120 on alternate 20 px squares: at (25,5), (1+0)%2*120+5 gives 125.
                b.setPixel(x, y, Color.rgb(x * red / 160, (x / 20 + y / 20) % 2 * 120 + y, blue + y / 2));
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the exact pixels survive despite the .jpg name.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return path;
    }

    static int[] px(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // Row-major order, with the width as stride, matching the neighbour indexing in measure.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }
}

/*
 * Robolectric tests of the gallery screen in MainActivity. They check which files in emulated
 * external storage it lists and in what order, how picking, clearing and Next behave, and how
 * GalleryImage decodes thumbnails and full bitmaps. Photos come from writePhoto and are moved or
 * renamed to build each case. Thumbnails load through ImageLoadTask, so the tests wait until its
 * placeholder drawable is replaced.
 */
package com.norsato.android.gallery;

import static com.norsato.android.framelibrary.EditorTestSupport.click;
import static com.norsato.android.framelibrary.EditorTestSupport.waitFor;
import static com.norsato.android.framelibrary.EditorTestSupport.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.activity.MainActivity;
import com.norsato.android.dialog.ImageUtils;
import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.loader.ImageLoadTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the loaded image of view and returns its centre pixel. */
    private static int shownPixel(ImageView view) {
        // Until the load ends, the view holds the placeholder. After it, the drawable must be a
        // BitmapDrawable for the cast below.
        waitFor(() -> !(view.getDrawable() instanceof ImageLoadTask.LoadingDrawable));
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static File move(String path, File dir, String name) {
        File to = new File(dir, name);
        dir.mkdirs();
        // renameTo reports failure by returning false, so the assertion turns a failed move into a
        // test failure.
        assertTrue(new File(path).renameTo(to));
        return to;
    }

    @Test
    public void listsPhotosOfDcimAndPicturesNewestFirst() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // JPEG data is saved under a png name in DCIM/Camera and dated far back, making it the
        // older of the two photos that count.
        File png = move(writePhoto("o.jpg", 30, 30, Color.BLUE), new File(dcim, "Camera"), "old.png");
        png.setLastModified(1000000L);
        String jpg = writePhoto("new.jpg", 40, 30, Color.RED);
        // A file under .thumbnails and a file with a txt extension are both left out, so only two
        // entries remain.
        move(writePhoto("t.jpg", 8, 8, Color.BLACK), new File(dcim, ".thumbnails"), "t.jpg");
        move(writePhoto("n.jpg", 8, 8, Color.BLACK), png.getParentFile(), "notes.txt");

        GridView grid = start().findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Newest first puts the freshly written red jpg at position 0, before the backdated blue
        // file.
        assertEquals(jpg, ((GalleryImage) grid.getAdapter().getItem(0)).path);
        // Cell views appear asynchronously, so the test waits until both exist before reading
        // their pixels.
        waitFor(() -> grid.getChildCount() == 2);
        assertTrue(Color.red(shownPixel((ImageView) grid.getChildAt(0))) > 240);
        assertTrue(Color.blue(shownPixel((ImageView) grid.getChildAt(1))) > 240);
    }

    @Test
    public void pickedPhotoOpensEditorAndClearsLeaveNothingToOpen() {
        String path = writePhoto("a.jpg", 40, 30, Color.GREEN);
        // b.jpg is backdated, so the green a.jpg sorts to position 0.
        new File(writePhoto("b.jpg", 40, 30, Color.RED)).setLastModified(1000000L);
        MainActivity a = start();
        click(a, R.id.gallery_next);
        // Next with nothing picked starts nothing and shows the pick-first toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.gallery_pick_first), ShadowToast.getTextOfLatestToast());

        GridView grid = a.findViewById(R.id.gallery_grid);
        TextView counter = a.findViewById(R.id.button_footer_count);
        LinearLayout footer = a.findViewById(R.id.selected_image_linear);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // After clicking positions 0 and 1, the counter reads 1 and the footer holds one green
        // thumbnail, so only the first pick is kept.
        assertEquals("1", counter.getText().toString());
        assertEquals(1, footer.getChildCount());
        assertTrue(Color.green(shownPixel((ImageView) footer.getChildAt(0))) > 240);
        click(a, R.id.gallery_next);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(FrameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("selectedImagePath"));
        // The editor gets the picked path and a MAX_SIZE equal to getLoadSize for one image at
        // 600.
        assertEquals(ImageUtils.getLoadSize(a, 1, 600f), intent.getIntExtra("MAX_SIZE", -1));

        // Both clear buttons empty the counter and footer, so Next starts nothing again. The photo
        // file still exists afterwards, even after the delete button.
        for (int clear : new int[] {R.id.gallery_remove_all, R.id.gallery_delete_all}) {
            grid.performItemClick(null, 1, 1);
            click(a, clear);
            assertEquals("0", counter.getText().toString());
            assertEquals(0, footer.getChildCount());
            click(a, R.id.gallery_next);
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        assertTrue(new File(path).exists());
        click(a, R.id.gallery_header_back_button);
        assertTrue(a.isFinishing());
    }

    @Test
    public void thumbnailsAreSampledDownAndBadFilesGiveNull() throws Exception {
        GalleryImage image = new GalleryImage(writePhoto("big.jpg", 400, 300, Color.RED));
        Bitmap thumb = image.decodeThumbnail(100);
        // A 400 by 300 photo asked for at 100 comes back at 200 by 150, half size rather than 100
        // wide, while decodeBitmap keeps the full width of 400.
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        assertEquals(400, image.decodeBitmap().getWidth());
        File bad = new File(new File(image.path).getParent(), "bad.jpg");
        // Text bytes under a jpg name cannot be decoded, and both decode methods return null
        // rather than throwing.
        Files.write(bad.toPath(), "not a photo".getBytes());
        assertNull(new GalleryImage(bad.getPath()).decodeThumbnail(100));
        assertNull(new GalleryImage(bad.getPath()).decodeBitmap());
    }
}

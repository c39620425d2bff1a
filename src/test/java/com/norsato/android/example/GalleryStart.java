/*
 * Copies every regular file from the folder named by the photos system property into emulated
 * external storage's Pictures folder, then launches MainActivity under Robolectric. It waits until
 * no visible grid cell still has an unfinished load task. It then prints the grid's count and
 * renders the whole window into target/gallery.png. Loading moves forward only through waitFor,
 * which idles the main looper between checks.
 */
package com.norsato.android.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.activity.MainActivity;
import com.norsato.android.framelibrary.EditorTestSupport;
import com.norsato.android.loader.ImageLoadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README start: copies the photos of -Dphotos=DIR into the device's Pictures folder, starts
 * the app, prints how many photos the gallery shows and writes target/gallery.png.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryStart {
    @Test
    public void start() throws Exception {
        String dir = System.getProperty("photos");
        // Without the property there is nothing to copy, so the run stops before the app is
        // started.
        if (dir == null) {
            throw new IllegalArgumentException("Name the photo folder with -Dphotos=DIR");
        }
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Subfolders are skipped. Files.copy without options throws if a file of that name is
        // already in Pictures, so the target folder must not hold photos with the same names.
        for (File photo : new File(dir).listFiles(File::isFile)) {
            Files.copy(photo.toPath(), new File(pictures, photo.getName()).toPath());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gallery_grid);
        // Without this wait, the count and the screenshot would capture placeholder cells whose
        // AsyncTask loads have not completed.
        EditorTestSupport.waitFor(() -> loaded(grid));
        System.out.println("The gallery shows " + grid.getCount() + " photos.");

        View decor = activity.getWindow().getDecorView();
        // The decor view is laid out by setup(), so its width and height give the full window
        // size.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new File("target/gallery.png").getAbsolutePath());
    }

    /** True once no grid cell waits for a running load. */
    private static boolean loaded(GridView grid) {
        // Only attached children are checked, so cells scrolled out of view never block the wait.
        // A placeholder with no task counts as loaded.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i)).getDrawable();
            if (d instanceof ImageLoadTask.LoadingDrawable) {
                ImageLoadTask task = ((ImageLoadTask.LoadingDrawable) d).getLoadTask();
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Robolectric tests of the editor's save, leave and share flows, covering the write-storage
 * permission when granted, refused, and after a rationale. Each test writes a 400 by 300 photo of
 * one colour, starts the editor and presses buttons. Saving finishes in the background, so results
 * are awaited through the next started activity or the editor finishing. Helpers read the saved
 * folder, press dialog buttons and feed permission answers back into the activity.
 */
package com.norsato.android.framelibrary;

import static com.norsato.android.framelibrary.EditorTestSupport.click;
import static com.norsato.android.framelibrary.EditorTestSupport.drawEditor;
import static com.norsato.android.framelibrary.EditorTestSupport.startEditor;
import static com.norsato.android.framelibrary.EditorTestSupport.waitFor;
import static com.norsato.android.framelibrary.EditorTestSupport.writePhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.norsato.android.activity.SaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import beauty.sweet.camera.selfie.R;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int PHOTO = 0xFF20C040;
    /**
     * The shadow of this application holds the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private FrameActivity editor(boolean granted) {
        // Permission is granted before the editor starts. Without it, the first save has to ask
        // for it.
        if (granted) {
            shadowOf(app).grantPermissions(WRITE);
        }
        return startEditor(writePhoto("photo.jpg", 400, 300, PHOTO));
    }

    private int savedCount() {
        // The directory string is appended straight to the storage path. list gives null when the
        // folder has not been created, which counts as no saved files.
        String[] names = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.directory)).list();
        return names == null ? 0 : names.length;
    }

    private static Intent started(FrameActivity a) throws Exception {
        // Saving runs off the main thread, so the test waits until a start is recorded. get then
        // removes that start from the queue, while peek leaves it there.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(FrameActivity a, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, r.requestedPermissions);
        // Drops the start recorded by the permission request, so later peeks see only what the
        // editor starts after the answer.
        shadowOf(a).getNextStartedActivity();
        // The answer is delivered directly, with the request code the activity used, as if the
        // user had replied.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{result});
    }

    @Test
    public void saveWithPermissionOpensSaveScreen() throws Exception {
        FrameActivity a = editor(true);
        click(a, R.id.button_save_pip_image);
        Intent i = started(a);
        // With permission already granted, the save screen opens with the saved file's path, the
        // hashtag plus a trailing space as the message, and ads on. No permission request is made.
        assertEquals(SaveActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(new File(i.getStringExtra("imagePath")).length() > 0);
        assertEquals(app.getString(R.string.hashtag_twitter) + " ", i.getStringExtra("twitter_message"));
        assertTrue(i.getBooleanExtra("should_show_ads", false));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionSavesNothing() {
        FrameActivity a = editor(false);
        click(a, R.id.button_save_pip_image);
        // After a refusal, no progress dialog, saved file or started screen may follow.
        answer(a, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, savedCount());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void rationaleDialogCancelsOrAsksThenSaves() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        FrameActivity a = editor(false);
        click(a, R.id.button_save_pip_image);
        // The rationale dialog's negative button cancels without requesting. Its positive button
        // requests, and granting continues into the save screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        click(a, R.id.button_save_pip_image);
        press(DialogInterface.BUTTON_POSITIVE);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(SaveActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void savedFileHoldsWhatEditorShows() throws Exception {
        FrameActivity a = editor(true);
        Bitmap screen = drawEditor(a);
        RectF frame = new RectF(0, 0, a.frameBitmap.getWidth(), a.frameBitmap.getHeight());
        a.frameMatrix.mapRect(frame);
        click(a, R.id.button_save_pip_image);
        Bitmap file = BitmapFactory.decodeFile(started(a).getStringExtra("imagePath"));
        boolean photo = false;
        boolean other = false;
        for (int gx = 1; gx < 10; gx++) {
            for (int gy = 1; gy < 10; gy++) {
                // A nine by nine grid of points at tenths of the frame's on-screen bounds is
                // compared with the same fractions of the saved image, which assumes the file
                // covers exactly the frame.
                int x = (int) (frame.left + frame.width() * gx / 10);
                int y = (int) (frame.top + frame.height() * gy / 10);
                int c = screen.getPixel(x, y);
                // Translucent pixels, and pixels that differ from their diagonal neighbours four
                // pixels away, are skipped, so edges and blending cannot cause mismatches.
                if (Color.alpha(c) < 255 || c != screen.getPixel(x - 4, y - 4) || c != screen.getPixel(x + 4, y + 4)) {
                    continue;
                }
                assertTrue(gx + "," + gy, close(c, file.getPixel(file.getWidth() * gx / 10, file.getHeight() * gy / 10)));
                photo |= close(c, PHOTO);
                other |= !close(c, PHOTO);
            }
        }
        // Both flags must be set, so the compared points covered the photo colour as well as some
        // other colour.
        assertTrue(photo && other);
    }

    @Test
    public void translucentImageIsSavedAsPng() throws Exception {
        FrameActivity a = editor(true);
        // Half alpha on the editor's image paint makes the result translucent, which must be saved
        // as PNG.
        a.editorView.imagePaint.setAlpha(128);
        click(a, R.id.button_save_pip_image);
        assertTrue(started(a).getStringExtra("imagePath").endsWith(".png"));
    }

    @Test
    public void leaveDialogCancelNoAndSave() throws Exception {
        FrameActivity a = editor(true);
        click(a, R.id.button_cancel_pip_image);
        // Negative keeps the editor open. Neutral leaves without writing any file.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        click(a, R.id.button_cancel_pip_image);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
        assertEquals(0, savedCount());

        FrameActivity b = editor(true);
        // Two back presses come before the dialog answer. Positive saves, and the editor finishes
        // only after the save completes, hence the wait.
        b.onBackPressed();
        b.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        assertEquals(1, savedCount());
        // The toast text is the saved message formatted with the directory name.
        assertEquals(String.format(app.getString(R.string.save_image_lib_image_saved_message),
                app.getString(R.string.directory)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsToInstagramOrOpensSaveScreen() throws Exception {
        FrameActivity a = editor(true);
        // By default Robolectric does not check that an intent resolves, so the send to the
        // Instagram package is recorded as started.
        a.runSaveAction(a.ACTION_SHARE);
        Intent sent = started(a);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // With checking on, no activity answers that package, so the editor falls back to the save
        // screen and shows the no-app toast.
        shadowOf(app).checkActivities(true);
        a.runSaveAction(a.ACTION_SHARE);
        assertEquals(SaveActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals(app.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Compares only red, green and blue, ignoring alpha, and accepts a total difference below 30.
     */
    private static boolean close(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }
}

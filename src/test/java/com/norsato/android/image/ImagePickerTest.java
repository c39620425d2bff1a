/*
 * Drives the editor's replace flow end to end under Robolectric. Each test opens the editor on a
 * red square photo, presses replace and chooses a dialog item. It then feeds a picked image back
 * as an activity result and checks which of the editor's bitmaps changed. Item 0 must swap only
 * originalBitmap and item 1 only squareBitmap, and the other bitmap must stay the same object and
 * unrecycled. The last test calls ImagePicker.handleResult directly and expects bad results to
 * reach neither the callback nor imagePath.
 */
package com.norsato.android.image;

import static com.norsato.android.framelibrary.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.norsato.android.framelibrary.FrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import beauty.sweet.camera.selfie.R;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private static FrameActivity editor() {
        FrameActivity a = startEditor(writePhoto("frame.jpg", 300, 300, Color.RED));
        // Tests capture the editor's bitmaps right after this returns, so loading must be finished
        // or the fields could still be null.
        waitFor(() -> field(a, "squareBitmap") != null);
        return a;
    }

    /** Replace, then dialog item `which`, then the picker answers with `uri`. */
    private static void pick(FrameActivity a, int which, Uri uri) {
        click(a, R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The activity is started with an outer intent that carries the real request in
        // EXTRA_INTENT, so the action is checked on the inner one.
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The result is delivered against the intent the activity actually started, which lets the
        // shadow find the matching request.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> true);
    }

    /** The centre pixel's colour, to 2 bits a channel (JPEG and blur shift it a little). */
    private static int centre(Bitmap b) {
        // The mask keeps alpha and the top two bits of each channel, so pure blue 0xFF0000FF
        // compares as 0xFF0000C0, and a decoded 0xFF0204F8 still matches.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFC0C0C0;
    }

    @Test
    public void pickedForegroundReplacesPhotoInFrame() {
        FrameActivity a = editor();
        Bitmap square = field(a, "squareBitmap");
        // The new photo is 400x100, a different size and shape from the 300x300 frame photo, so
        // later size checks can tell the two apart.
        pick(a, 0, Uri.fromFile(new File(writePhoto("fg.jpg", 400, 100, Color.BLUE))));
        assertEquals(Color.BLUE & 0xFFC0C0C0, centre(field(a, "originalBitmap")));
        // Replacing the foreground must keep the very same backdrop object and leave it usable.
        assertSame(square, field(a, "squareBitmap"));
        assertFalse(square.isRecycled());
        // Cropping to the whole new photo keeps all of its 400 px width.
        click(a, R.id.button_pip_crop);
        // The crop screen has to be inflated before its apply button can be clicked.
        waitFor(() -> a.findViewById(R.id.button_apply_action) != null);
        click(a, R.id.button_apply_action);
        // A width of 300 here would mean the crop worked on the old frame photo.
        assertEquals(400, ((Bitmap) field(a, "originalBitmap")).getWidth());
    }

    @Test
    public void pickedBackgroundFromContentUriReplacesBackdrop() throws Exception {
        FrameActivity a = editor();
        Bitmap photo = field(a, "originalBitmap");
        Bitmap square = field(a, "squareBitmap");
        Uri uri = Uri.parse("content://media/external/images/7");
        // A content Uri has no file behind it, so the shadow resolver is given a stream; the
        // picker has to read it through the content resolver.
        shadowOf(a.getContentResolver()).registerInputStream(uri,
                new FileInputStream(writePhoto("bg.jpg", 240, 120, Color.GREEN)));
        pick(a, 1, uri);
        Bitmap backdrop = field(a, "squareBitmap");
        assertNotSame(square, backdrop);
        // The source is 240x120, so the backdrop has to be made square rather than copied as is.
        assertEquals(backdrop.getWidth(), backdrop.getHeight());
        assertEquals(Color.GREEN & 0xFFC0C0C0, centre(backdrop));
        // Picking a backdrop must leave the foreground photo object untouched.
        assertSame(photo, field(a, "originalBitmap"));
        assertFalse(photo.isRecycled());
    }

    @Test
    public void undecodablePickChangesNothing() throws Exception {
        FrameActivity a = editor();
        Bitmap photo = field(a, "originalBitmap");
        File bad = new File(a.getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // The name ends in .jpg but the bytes are plain text, so decoding fails.
            out.write("not a picture".getBytes());
        }
        pick(a, 0, Uri.fromFile(bad));
        // A failed decode must leave the existing photo in place and unrecycled.
        assertSame(photo, field(a, "originalBitmap"));
        assertFalse(photo.isRecycled());
    }

    @Test
    public void resultWithoutReadableUriCallsNothing() {
        // A one-element array lets the lambda count calls.
        int[] calls = {0};
        // A plain Activity keeps this check apart from the editor.
        ImagePicker picker = new ImagePicker(Robolectric.buildActivity(Activity.class).setup().get());
        picker.setCallback(() -> calls[0]++);
        // The four results cover a null intent, an intent without data, a file Uri to a missing
        // path, and a content Uri with no registered stream.
        picker.handleResult(null);
        picker.handleResult(new Intent());
        picker.handleResult(new Intent().setData(Uri.fromFile(new File("/nowhere/x.jpg"))));
        picker.handleResult(new Intent().setData(Uri.parse("content://media/external/images/404")));
        assertEquals(0, calls[0]);
        // No path is remembered from any of the failed results.
        assertNull(picker.imagePath);
    }
}

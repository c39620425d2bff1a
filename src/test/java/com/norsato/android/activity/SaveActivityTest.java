/*
 * Robolectric test of the save screen. It starts the activity with an intent holding the saved
 * image path, a share text and an ads flag. It then checks the preview bitmap, the share intent
 * that is fired, that back finishes the activity, and that a banner appears only when asked for.
 */
package com.norsato.android.activity;

import static com.norsato.android.framelibrary.EditorTestSupport.click;
import static com.norsato.android.framelibrary.EditorTestSupport.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import beauty.sweet.camera.selfie.R;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so its views exist when the
     * test reads them.
     */
    private static SaveActivity start(String path, boolean ads) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("imagePath", path).putExtra("twitter_message", "#tag ").putExtra("should_show_ads", ads);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    @Test
    public void showsSharesAndGoesBackWithBannerOnlyWhenAsked() {
        // A solid 60x40 photo; the preview is expected to hold a bitmap with exactly these
        // dimensions.
        String path = writePhoto("saved.jpg", 60, 40, 0xFF2040E0);
        SaveActivity a = start(path, true);
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.save_image)).getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(((ViewGroup) a.findViewById(R.id.save_ad_container)).getChildAt(0) instanceof AdView);

        click(a, R.id.save_share);
        // Robolectric records the started intent instead of running it, so the share target can be
        // inspected.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals("#tag ", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream must be a file URI for the same path that was passed in.
        assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        click(a, R.id.save_back);
        assertTrue(a.isFinishing());
        // A second activity with ads off must leave the container with no children.
        assertEquals(0, ((ViewGroup) start(path, false).findViewById(R.id.save_ad_container)).getChildCount());
    }
}

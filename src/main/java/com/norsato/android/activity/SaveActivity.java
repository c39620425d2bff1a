/*
 * Result screen for a saved image: the launching intent supplies the file path, an optional ads
 * flag and a message. onCreate decodes the file into the preview and, when asked, builds a banner
 * AdView in code and loads it. The path is kept in a field because the share button later needs
 * the same file.
 */
package com.norsato.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norsato.android.ads.AdConfig;

import java.io.File;

import beauty.sweet.camera.selfie.R;

/**
 * Shows the saved image from the imagePath extra, shares it with the twitter_message extra as
 * text, and shows the banner when should_show_ads is true.
 */
public class SaveActivity extends Activity {
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        // Kept for myClickHandler, which shares this same file, so onCreate must have run before
        // any click.
        imagePath = getIntent().getStringExtra("imagePath");
        ((ImageView) findViewById(R.id.save_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        // A missing extra counts as false, so callers that never set it get no banner.
        if (getIntent().getBooleanExtra("should_show_ads", false)) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(AdConfig.getBannerAdUnitId(this));
            adView.setAdSize(AdSize.g);
            ((FrameLayout) findViewById(R.id.save_ad_container)).addView(adView);
            adView.loadAd(new AdRequest.Builder().a());
        }
    }

    /**
     * Tells share and back apart by view id; clicks from any other view do nothing.
     */
    public void myClickHandler(View view) {
        if (view.getId() == R.id.save_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("twitter_message"));
            startActivity(intent);
        } else if (view.getId() == R.id.save_back) {
            finish();
        }
    }
}

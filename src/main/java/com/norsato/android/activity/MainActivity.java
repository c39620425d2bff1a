/*
 * Entry activity that only calls through to the framework and inflates activity_main; all
 * on-screen behaviour comes from the views and fragment that layout declares.
 */
package com.norsato.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import beauty.sweet.camera.selfie.R;

/**
 * The launcher: shows the gallery (its layout holds GalleryFragment).
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

/*
 * Builds a directory path by appending the app's directory string resource to the external storage
 * root.
 */
package com.norsato.android.storage;

import android.content.Context;
import android.os.Environment;

import beauty.sweet.camera.selfie.R;

public class StoragePaths {
    public static String getDirectoryPath(Context context) {
        return Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory);
    }
}

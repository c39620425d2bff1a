/*
 * Resolves a picker result to a readable file path, stores it in imagePath and then notifies the
 * callback given to setCallback, which must be set before a readable result arrives.
 */
package com.norsato.android.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the uri a picker returned into a readable file path (imagePath) and tells the callback.
 */
public class ImagePicker {
    private final Activity activity;
    private ImagePickerCallback callback;
    public String imagePath;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * A file: uri is used in place; a content: uri is copied into the cache dir first. Nothing is
     * called when there is no uri or it cannot be read.
     */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null)
            return;
        String path;
        if ("content".equals(uri.getScheme())) {
            // A fixed name, so each content pick overwrites the previous copy.
            File file = new File(activity.getCacheDir(), "picked_image");
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (IOException | RuntimeException e) {
                // A read or write failure, or a stream that fails with a RuntimeException, drops
                // the result without calling the callback.
                return;
            }
            path = file.getPath();
        } else {
            // Any other scheme, file included, is taken as a path and checked for read access.
            path = uri.getPath();
            if (path == null || !new File(path).canRead())
                return;
        }
        // Set before the callback so the callback can read it.
        imagePath = path;
        callback.onImagePicked();
    }

    public interface ImagePickerCallback {
        void onImagePicked();
    }
}

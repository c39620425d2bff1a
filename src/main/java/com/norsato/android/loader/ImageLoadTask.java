/*
 * Decodes a gallery image into a bitmap off the main thread and shows it in an ImageView, dropping
 * results that are out of date. When a view's drawable is a LoadingDrawable, it points weakly back
 * to the task loading it. getLoadTask reads that link. cancelPotentialLoad uses it to cancel an
 * older load for another key, and onPostExecute uses it to set the bitmap only if the view still
 * belongs to this task. The view and the task are held through weak references.
 */
package com.norsato.android.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.gallery.GalleryImage;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends BackgroundTask<Long, Void, Bitmap> {

    public static class LoadingDrawable extends BitmapDrawable {
        private final WeakReference<ImageLoadTask> taskRef;

        public LoadingDrawable(Resources res, Bitmap bitmap, ImageLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public ImageLoadTask getLoadTask() {
            return taskRef.get();
        }
    }

    /**
     * Zero until doInBackground stores params[0]. cancelPotentialLoad treats zero as not yet
     * keyed, so such a task is always cancelled.
     */
    private long taskKey = 0;

    private final WeakReference<ImageView> imageViewRef;
    private GalleryImage galleryImage;
    private boolean useCache;
    private Context context;
    private int size;

    public ImageLoadTask(Context context, ImageView imageView, GalleryImage galleryImage, boolean useCache, int size) {
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.galleryImage = galleryImage;
        this.useCache = useCache;
        this.context = context;
        this.size = size;
    }

    private static ImageLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadingDrawable) {
                return ((LoadingDrawable) drawable).getLoadTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start a new load. For example, if the view's task has
     * key 7 and the new key is 9, that task is cancelled and true is returned. The same key 7
     * returns false and leaves the running load alone. A view with no LoadingDrawable returns
     * true.
     */
    public static boolean cancelPotentialLoad(long newTaskKey, ImageView imageView) {
        final ImageLoadTask loadTask = getLoadTask(imageView);

        if (loadTask != null) {
            final long taskKey = loadTask.taskKey;
            if (taskKey == 0 || taskKey != newTaskKey) {
                loadTask.cancel(true);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        taskKey = params[0];

        Bitmap image = null;
        try {
            // The sized thumbnail is decoded only when caching is requested and a thumbnail
            // exists; otherwise the full bitmap is decoded.
            if (useCache && galleryImage.getThumbnail() != null) {
                image = galleryImage.decodeThumbnail(size);
            } else {
                image = galleryImage.decodeBitmap();
            }
        } catch (OutOfMemoryError exception) {
        } catch (Exception e) {
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(context, context.getString(R.string.bp_exception_load_bitmap),
                    Toast.LENGTH_SHORT).show();
        }

        // A cancelled task may still have decoded a bitmap, and dropping it here keeps it out of
        // the view.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewRef != null && bitmap != null && !bitmap.isRecycled()) {
            final ImageView imageView = imageViewRef.get();
            final ImageLoadTask loadTask = getLoadTask(imageView);
            // Checking the task linked to the view means a recycled view now owned by another load
            // is not overwritten with this older bitmap.
            if (this == loadTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

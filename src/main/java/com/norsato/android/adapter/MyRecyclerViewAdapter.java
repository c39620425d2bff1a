/*
 * Backs a RecyclerView of image thumbnails built from resource ids. onBindViewHolder tags each
 * ImageView with its position and colours its background by whether it is the selected one. The
 * click listener set in onCreateViewHolder reads that tag back, marks the item selected, then
 * calls the optional selection listener and the required apply listener, in that order. Decoded
 * thumbnails are shared through the LruCache passed in, keyed by resource id.
 */
package com.norsato.android.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A horizontal list of thumbnails, one of them selected; a tap selects it and applies it.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onSelect(int position);
    }

    public interface ApplyListener {
        void onApply(int position);
    }

    private final int[] thumbIds;
    private final ApplyListener applyListener;
    private final int colorRes, selectedColorRes, thumbSize;
    private final LruCache<Integer, Bitmap> cache;
    private SelectionListener selectionListener;
    /**
     * Starts at 0, so the first thumbnail is drawn as selected until setSelectedIndex says
     * otherwise.
     */
    private int selectedIndex;

    public MyRecyclerViewAdapter(int[] thumbIds, ApplyListener applyListener, int colorRes, int selectedColorRes,
                                 int thumbSize, LruCache<Integer, Bitmap> cache) {
        this.thumbIds = thumbIds;
        this.applyListener = applyListener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.thumbSize = thumbSize;
        this.cache = cache;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Rebinds every item so that both the old and the new selection get their background
        // colours redrawn.
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getItemCount() {
        return thumbIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        // Full height of the list with the width left to the image; with adjustViewBounds the
        // width follows the bitmap's aspect ratio.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAdjustViewBounds(true);
        view.setPadding(6, 6, 6, 6);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                setSelectedIndex(position);
                if (selectionListener != null) {
                    selectionListener.onSelect(position);
                }
                // applyListener is called without a null check, so the constructor must be given
                // one.
                applyListener.onApply(position);
            }
        });
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        // The tag is how the shared click listener learns which position a recycled view now
        // shows.
        view.setTag(position);
        view.setImageBitmap(thumbnail(view.getResources(), thumbIds[position]));
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), position == selectedIndex ? selectedColorRes : colorRes));
    }

    /** The thumbnail from the cache, else decoded with its larger side at most thumbSize */
    private Bitmap thumbnail(Resources resources, int resId) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = 1;
            // Doubles inSampleSize until the larger side fits, using integer division: a 400 by
            // 300 image with thumbSize 100 gives 400, 200, then 100, and stops at inSampleSize 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > thumbSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
            cache.put(resId, bitmap);
        }
        return bitmap;
    }
}

/*
 * Lists every jpg, jpeg and png under DCIM and Pictures, newest first, into images and shows them
 * in a grid whose cells load thumbnails in the background. Tapping a cell adds it to picks, up to
 * MAX_PICKS, with a thumbnail in the footer, and the grid then redraws to highlight picks. The
 * next button opens FrameActivity with the first pick's path and a size bound from ImageUtils. The
 * views and the adapter are set in onCreateView and used by every later method.
 */
package com.norsato.android.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import beauty.sweet.camera.selfie.R;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.dialog.ImageUtils;
import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.loader.ImageLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the device's photos (DCIM and Pictures, newest first); the picked photo opens the
 * frame editor.
 */
public class GalleryFragment extends Fragment {
    /** The editor edits one photo. */
    static final int MAX_PICKS = 1;

    /**
     * Views read after ButterKnife.bind in onCreateView and released by unbinder in onDestroyView.
     */
    Button buttonFooterCounter;
    View buttonHeaderBack;
    TextView deleteAllTv;
    LinearLayout footer;
    TextView headerText;
    TextView maxTv;
    ImageButton nextTv;
    TextView removeAllTv;

    private Unbinder unbinder;
    /**
     * Every photo found, in grid order; positions here are grid positions.
     */
    private final List<GalleryImage> images = new ArrayList<>();
    /**
     * Picked photos in pick order; the same objects as in images, which contains matches by
     * identity, since GalleryImage defines no equals.
     */
    private final List<GalleryImage> picks = new ArrayList<>();
    private BaseAdapter adapter;
    private Bitmap placeholder;
    /**
     * Grid cell side in pixels, passed to every load task.
     */
    private int thumbSize;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        unbinder = ButterKnife.bind(this, view);
        thumbSize = getResources().getDimensionPixelSize(R.dimen.gallery_cell);
        placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.gallery_placeholder);
        final int pickedColor = ContextCompat.getColor(getContext(), R.color.red_main);

        List<File> files = new ArrayList<>();
        File storage = Environment.getExternalStorageDirectory();
        listPhotos(new File(storage, Environment.DIRECTORY_DCIM), files);
        listPhotos(new File(storage, Environment.DIRECTORY_PICTURES), files);
        // Newest first: comparing b before a reverses the usual order by modification time.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Cleared first so a recreated view does not list every photo twice.
        images.clear();
        for (File file : files) {
            images.add(new GalleryImage(file.getPath()));
        }

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = (ImageView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.gallery_item, parent, false));
                GalleryImage image = images.get(position);
                // Set on every call, since a recycled cell may still carry another photo's
                // highlight.
                cell.setBackgroundColor(picks.contains(image) ? pickedColor : Color.TRANSPARENT);
                // A view already showing this photo keeps its image or its running load.
                if (cell.getTag() != image) {
                    cell.setTag(image);
                    // position + 1 keeps the key above 0, as load requires.
                    load(cell, image, position + 1);
                }
                return cell;
            }
        };
        GridView grid = view.findViewById(R.id.gallery_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, v, position, id) -> pick(position));

        buttonHeaderBack.setOnClickListener(v -> getActivity().finish());
        removeAllTv.setOnClickListener(v -> clearPicks());
        deleteAllTv.setOnClickListener(v -> clearPicks());
        nextTv.setOnClickListener(v -> openEditor());
        maxTv.setText(getString(R.string.gallery_max, MAX_PICKS));
        buttonFooterCounter.setText("0");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views when the view hierarchy goes; the fragment object may live on.
        unbinder.unbind();
    }

    /** Adds the jpg and png files under dir, skipping hidden ones such as .thumbnails. */
    private static void listPhotos(File dir, List<File> out) {
        // listFiles gives null for a missing or unreadable folder, which is then skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lower-cased with Locale.US so the extension test does not depend on the device
            // language.
            String name = file.getName().toLowerCase(Locale.US);
            // Hidden folders are skipped along with hidden files, so their contents are never
            // scanned.
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                listPhotos(file, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                out.add(file);
            }
        }
    }

    /** The key is the photo's position + 1, never 0 (0 marks a task not yet started). */
    private void load(ImageView view, GalleryImage image, long key) {
        // A new task starts only when ImageLoadTask.cancelPotentialLoad returns true for this key
        // and view; until it finishes, the LoadingDrawable shows the placeholder and carries the
        // task.
        if (ImageLoadTask.cancelPotentialLoad(key, view)) {
            ImageLoadTask task = new ImageLoadTask(getContext().getApplicationContext(), view,
                    image, true, thumbSize);
            view.setImageDrawable(new ImageLoadTask.LoadingDrawable(getResources(), placeholder, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
        }
    }

    private void pick(int position) {
        // With MAX_PICKS 1, any tap after the first pick shows the limit message, so a photo is
        // never picked twice.
        if (picks.size() >= MAX_PICKS) {
            Toast.makeText(getContext(), getString(R.string.gallery_limit, MAX_PICKS),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        GalleryImage image = images.get(position);
        picks.add(image);
        int size = getResources().getDimensionPixelSize(R.dimen.gallery_footer_thumb);
        ImageView thumb = new ImageView(getContext());
        thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        footer.addView(thumb);
        // The footer thumbnail loads under the same key as the photo's grid cell.
        load(thumb, image, position + 1);
        showPicks();
    }

    /** Clears the picks only; no file is deleted. */
    private void clearPicks() {
        picks.clear();
        footer.removeAllViews();
        showPicks();
    }

    private void showPicks() {
        buttonFooterCounter.setText(String.valueOf(picks.size()));
        // Redrawing the grid updates the pick highlights as well as the counter.
        adapter.notifyDataSetChanged();
    }

    private void openEditor() {
        if (picks.isEmpty()) {
            Toast.makeText(getContext(), R.string.gallery_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), FrameActivity.class);
        intent.putExtra("selectedImagePath", picks.get(0).path);
        // The editor's size bound: at most 600, less when one bitmap that size does not fit half
        // the heap.
        intent.putExtra("MAX_SIZE", ImageUtils.getLoadSize(getContext(), 1, 600f));
        startActivity(intent);
    }
}

/*
 * Holds the effect screen's art as parallel tables: each ids array and its thumbIds array share
 * indexes, and textureBlendModes gives each texture's blend. filterThumbIds is filled once in the
 * static block. A lazily built LruCache shares decoded thumbnails keyed by drawable id until
 * releaseCache empties it, and getTotalMemory reports device memory.
 */
package com.norsato.android.pattern;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.lightfilter.LightFilterHelper;

import java.io.File;
import java.util.Scanner;

/**
 * The border, overlay (light), texture and filter art of the effect screen. Index 0 of each
 * table is "none".
 */
public class PatternAssets {

    /**
     * Blend mode numbers stored in textureBlendModes; entry 0 there goes with no texture.
     */
    public static final int BLEND_MULTIPLY = 1;
    public static final int BLEND_OVERLAY = 2;
    public static final int BLEND_SCREEN = 3;

    public static int[] borderIds = {0, R.drawable.effect_border_1, R.drawable.effect_border_2, R.drawable.effect_border_3};
    public static int[] borderThumbIds = {R.drawable.effect_none, R.drawable.effect_border_thumb_1,
            R.drawable.effect_border_thumb_2, R.drawable.effect_border_thumb_3};

    public static int[] overlayIds = {0, R.drawable.effect_light_1, R.drawable.effect_light_2, R.drawable.effect_light_3};
    public static int[] overlayThumbIds = {R.drawable.effect_none, R.drawable.effect_light_thumb_1,
            R.drawable.effect_light_thumb_2, R.drawable.effect_light_thumb_3};

    public static int[] textureIds = {0, R.drawable.effect_texture_1, R.drawable.effect_texture_2, R.drawable.effect_texture_3};
    public static int[] textureThumbIds = {R.drawable.effect_none, R.drawable.effect_texture_thumb_1,
            R.drawable.effect_texture_thumb_2, R.drawable.effect_texture_thumb_3};
    /**
     * Same index as textureIds: texture 2 blends with BLEND_OVERLAY.
     */
    public static int[] textureBlendModes = {0, BLEND_MULTIPLY, BLEND_OVERLAY, BLEND_SCREEN};

    /** 34 colour filters (EffectAdjustFragment.applyEffectById), then the light filters */
    public static int[] filterThumbIds = new int[34 + LightFilterHelper.COUNT];

    static {
        int[] thumbs = {R.drawable.effect_filter_thumb_1, R.drawable.effect_filter_thumb_2, R.drawable.effect_filter_thumb_3,
                R.drawable.effect_filter_thumb_4, R.drawable.effect_filter_thumb_5, R.drawable.effect_filter_thumb_6};
        filterThumbIds[0] = R.drawable.effect_none;
        // Entries 1 to 39 cycle the six thumbnails by i % 6: entry 1 shows thumb 2, entry 5 thumb
        // 6 and entry 6 thumb 1.
        for (int i = 1; i < filterThumbIds.length; i++) {
            filterThumbIds[i] = thumbs[i % thumbs.length];
        }
    }

    public interface PatternLoadListener {
        void onPatternsLoaded();
    }

    public interface PatternCompletionListener {
        void onPatternsReady();
    }

    private static LruCache<Integer, Bitmap> thumbnailCache;

    /** The shared thumbnail cache, keyed by drawable id, an eighth of the heap at most */
    public static LruCache<Integer, Bitmap> getThumbnailCache(Activity activity) {
        // Built on first use and then shared; later calls return the same cache.
        if (thumbnailCache == null) {
            // The limit is in bytes, matching sizeOf: a 256 MB heap allows 32 MB of thumbnails.
            thumbnailCache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return thumbnailCache;
    }

    public static void releaseCache(Context context) {
        if (thumbnailCache != null) {
            // Empties the cache but keeps it, so getThumbnailCache returns the same, now empty,
            // instance.
            thumbnailCache.evictAll();
        }
    }

    /** The device's memory in bytes, from /proc/meminfo, else the heap limit */
    public static long getTotalMemory() {
        try (Scanner scanner = new Scanner(new File("/proc/meminfo"))) {
            // Skips the first token, the label of the first meminfo line, and reads its value in
            // kB, hence the factor 1024.
            scanner.next();
            return scanner.nextLong() * 1024;
        } catch (Exception e) {
            // Any failure to read or parse falls back to the VM heap limit.
            return Runtime.getRuntime().maxMemory();
        }
    }
}

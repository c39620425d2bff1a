/*
 * Supplies the built-in pattern and sticker drawable tables, and turns them, together with pattern
 * folders found on storage, into lists of PatternItem. loadBuiltInPatterns builds the top-level
 * list in a fixed order: the two fixed icons, then the icon file of each usable storage folder,
 * then the remaining built-in group icons. addPatternFolderItems does the storage scan for it,
 * walking the subfolders of the directory from PatternDetailFragment.getPatternDir after passing
 * them through PatternDetailFragment.sortFiles. loadPatternsFromDir then takes one of those icon
 * paths and lists the images beside it. Items for drawables carry a resource id, and items for
 * storage carry a path string.
 */
package com.norsato.android.pattern;

import android.content.Context;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.fragment.PatternDetailFragment;
import com.norsato.android.model.PatternItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Static tables of built-in pattern drawables, plus helpers that build PatternItem lists from
 * these tables and from pattern folders on storage.
 */
public class PatternCatalog {
    /**
     * Entries 0 and 1 are the no-pattern and color-picker items. Group icons start at index 2,
     * which loadBuiltInPatterns relies on.
     */
    public static final int[] iconIds = {
            R.drawable.no_pattern,

            R.drawable.color_picker,

            R.drawable.pattern_icon_g1,
            R.drawable.pattern_icon_g2,
            R.drawable.pattern_icon_g3,
            R.drawable.pattern_icon_g4,
            R.drawable.pattern_icon_g5,
            R.drawable.pattern_icon_g6,
    };

    /**
     * One row per group, following the g1..g6 naming of the group icons. The first row holds 16
     * drawables and the others 12, so rows are not all the same length.
     */
    public static final int[][] patternIds = {
            {
                R.drawable.pattern_g1_01,
                R.drawable.pattern_g1_02,
                R.drawable.pattern_g1_03,
                R.drawable.pattern_g1_04,
                R.drawable.pattern_g1_05,
                R.drawable.pattern_g1_06,
                R.drawable.pattern_g1_07,
                R.drawable.pattern_g1_08,
                R.drawable.pattern_g1_09,
                R.drawable.pattern_g1_10,
                R.drawable.pattern_g1_11,
                R.drawable.pattern_g1_12,
                R.drawable.pattern_g1_13,
                R.drawable.pattern_g1_14,
                R.drawable.pattern_g1_15,
                R.drawable.pattern_g1_16,
            },
            {
                R.drawable.pattern_g2_01,
                R.drawable.pattern_g2_02,
                R.drawable.pattern_g2_03,
                R.drawable.pattern_g2_04,
                R.drawable.pattern_g2_05,
                R.drawable.pattern_g2_06,
                R.drawable.pattern_g2_07,
                R.drawable.pattern_g2_08,
                R.drawable.pattern_g2_09,
                R.drawable.pattern_g2_10,
                R.drawable.pattern_g2_11,
                R.drawable.pattern_g2_12,
            },
            {
                R.drawable.pattern_g3_01,
                R.drawable.pattern_g3_02,
                R.drawable.pattern_g3_03,
                R.drawable.pattern_g3_04,
                R.drawable.pattern_g3_05,
                R.drawable.pattern_g3_06,
                R.drawable.pattern_g3_07,
                R.drawable.pattern_g3_08,
                R.drawable.pattern_g3_09,
                R.drawable.pattern_g3_10,
                R.drawable.pattern_g3_11,
                R.drawable.pattern_g3_12,
            },
            {
                R.drawable.pattern_g4_01,
                R.drawable.pattern_g4_02,
                R.drawable.pattern_g4_03,
                R.drawable.pattern_g4_04,
                R.drawable.pattern_g4_05,
                R.drawable.pattern_g4_06,
                R.drawable.pattern_g4_07,
                R.drawable.pattern_g4_08,
                R.drawable.pattern_g4_09,
                R.drawable.pattern_g4_10,
                R.drawable.pattern_g4_11,
                R.drawable.pattern_g4_12,
            },
            {
                R.drawable.pattern_g5_01,
                R.drawable.pattern_g5_02,
                R.drawable.pattern_g5_03,
                R.drawable.pattern_g5_04,
                R.drawable.pattern_g5_05,
                R.drawable.pattern_g5_06,
                R.drawable.pattern_g5_07,
                R.drawable.pattern_g5_08,
                R.drawable.pattern_g5_09,
                R.drawable.pattern_g5_10,
                R.drawable.pattern_g5_11,
                R.drawable.pattern_g5_12,
            },
            {
                R.drawable.pattern_g6_01,
                R.drawable.pattern_g6_02,
                R.drawable.pattern_g6_03,
                R.drawable.pattern_g6_04,
                R.drawable.pattern_g6_05,
                R.drawable.pattern_g6_06,
                R.drawable.pattern_g6_07,
                R.drawable.pattern_g6_08,
                R.drawable.pattern_g6_09,
                R.drawable.pattern_g6_10,
                R.drawable.pattern_g6_11,
                R.drawable.pattern_g6_12,
            },
    };

    /**
     * Sticker groups, one row per fixed drawer entry of StickerGalleryFragment.loadNavItems, in
     * that order; each row holds the family its entry's icon names, the icon first.
     */
    public static final int[][] patterns = {
            {R.drawable.list_sticker_cat_face_014, R.drawable.list_sticker_cat_face_001,
                    R.drawable.list_sticker_cat_face_002, R.drawable.list_sticker_cat_face_003},
            {R.drawable.list_sticker_dog_face_004, R.drawable.list_sticker_dog_face_001,
                    R.drawable.list_sticker_dog_face_002, R.drawable.list_sticker_dog_face_003},
            {R.drawable.list_sticker_cute_07, R.drawable.list_sticker_cute_01,
                    R.drawable.list_sticker_cute_02, R.drawable.list_sticker_cute_03},
            {R.drawable.list_sticker_emoji_36, R.drawable.list_sticker_emoji_01,
                    R.drawable.list_sticker_emoji_02, R.drawable.list_sticker_emoji_03},
            {R.drawable.list_sticker_flower_crown_18, R.drawable.list_sticker_flower_crown_01,
                    R.drawable.list_sticker_flower_crown_02, R.drawable.list_sticker_flower_crown_03},
            {R.drawable.list_sticker_glasses_18, R.drawable.list_sticker_glasses_01,
                    R.drawable.list_sticker_glasses_02, R.drawable.list_sticker_glasses_03},
            {R.drawable.list_sticker_hair_10, R.drawable.list_sticker_hair_01,
                    R.drawable.list_sticker_hair_02, R.drawable.list_sticker_hair_03},
            {R.drawable.list_sticker_hat_22, R.drawable.list_sticker_hat_01,
                    R.drawable.list_sticker_hat_02, R.drawable.list_sticker_hat_03},
            {R.drawable.list_sticker_love_14, R.drawable.list_sticker_love_01,
                    R.drawable.list_sticker_love_02, R.drawable.list_sticker_love_03},
            {R.drawable.list_sticker_sparkles_12, R.drawable.list_sticker_sparkles_01,
                    R.drawable.list_sticker_sparkles_02, R.drawable.list_sticker_sparkles_03},
            {R.drawable.list_sticker_text_26, R.drawable.list_sticker_text_01,
                    R.drawable.list_sticker_text_02, R.drawable.list_sticker_text_03},
    };

    /**
     * The order is fixed: no-pattern, color picker, one icon per pattern folder, then the built-in
     * group icons. With 3 folders holding one icon each, the list has 2 + 3 + 6 = 11 items.
     */
    public static ArrayList<PatternItem> loadBuiltInPatterns(Context context) {
        // A new list is built on every call, so callers may change it without touching the static
        // tables.
        ArrayList<PatternItem> collages = new ArrayList<PatternItem>();
        // The fixed entries are built from resource ids, while the folder entries added next are
        // built from path strings.
        collages.add(new PatternItem(iconIds[0]));
        collages.add(new PatternItem(iconIds[1]));

        // Runs between the two fixed items and the built-in groups, so folder icons come right
        // after the color picker.
        addPatternFolderItems(context, collages, true);

        // Starting at 2 skips the two fixed entries already added, which leaves the six group
        // icons pattern_icon_g1 to pattern_icon_g6 in table order.
        for (int i = 2; i < iconIds.length; ++i) {
            collages.add(new PatternItem(iconIds[i]));
        }

        return collages;
    }

    /**
     * Takes the path of a file inside a pattern folder and lists that folder's images. For
     * "/x/p/icon.png" the folder is "/x/p/", and each item path gets another "/" before the file
     * name.
     */
    public static ArrayList<PatternItem> loadPatternsFromDir(String iconFileName) {

        // For "/x/p/icon.png" lastIndexOf gives 4, and substring(0, 5) keeps the trailing
        // separator.
        int idx = iconFileName.lastIndexOf(File.separator);
        String dir = iconFileName.substring(0, idx + 1);
        ArrayList<PatternItem> collages = new ArrayList<PatternItem>();

        File d = new File(dir);
        // A missing folder gives an empty list rather than null, so callers can always iterate the
        // result.
        if (d.exists()) {
            // list() gives null when the path is not a directory or cannot be read, and the check
            // below treats that like an empty folder.
            String[] files = d.list();

            // A folder with a single entry yields an empty list.
            if (files != null && files.length > 1) {
                for (String s : files) {
                    // These are case-sensitive substring tests. Any name containing "icon" is
                    // dropped, and "jpg" or "png" may match anywhere in the name. The order
                    // follows File.list(), which is not sorted.
                    if (!s.contains("icon") && (s.contains("jpg") || s.contains("png"))) {
                        // Here "/x/p/" and "a.png" give the item path "/x/p//a.png".
                        collages.add(new PatternItem(dir + "/" + s));
                    }
                }
            }
        }

        return collages;
    }

    /**
     * With gainIcon true, only "pattern_icon" files are added, one item per match. With false,
     * every other entry of each folder is added, with no image-type check.
     */
    static void addPatternFolderItems(Context context, ArrayList<PatternItem> collages, boolean gainIcon) {
        // PatternDetailFragment.getPatternDir supplies the directory whose subfolders are scanned;
        // nothing here creates it.
        File assetsDir = PatternDetailFragment.getPatternDir(context, "");
        // This is null when the directory is missing or unreadable, and then nothing is added.
        File[] list = assetsDir.listFiles();
        // A directory that exists but is empty adds nothing either.
        if (list != null && list.length > 0) {
            // The loop reads list only after sortFiles, so folder icons in loadBuiltInPatterns
            // appear in whatever order that call leaves, not in listFiles order, which Java leaves
            // unspecified.
            PatternDetailFragment.sortFiles(list);
            for (int i = 0; i < list.length; ++i) {
                // This is null for plain files, so only subdirectories contribute.
                String[] pngList = list[i].list();

                // A folder holding only its icon file has one entry, so it is skipped in both
                // modes and never shows up.
                if (pngList != null && pngList.length > 1) {
                    // only folders with more than one entry are used
                    for (String s : pngList) {
                        // For example, a folder with pattern_icon.png, a.png and b.png gives one
                        // item when gainIcon is true and two when it is false. The test is a
                        // case-sensitive substring match, so any name containing pattern_icon
                        // counts as an icon.
                        if (gainIcon) {
                            if (s.contains("pattern_icon")) {
                                // Paths here are absolute and joined with a plain "/".
                                collages.add(new PatternItem(list[i].getAbsolutePath() + "/" + s));
                            }
                        } else {
                            // Nested folders and non-image files are added too, since only names
                            // containing the icon text are excluded.
                            if (!s.contains("pattern_icon")) {
                                collages.add(new PatternItem(list[i].getAbsolutePath() + "/" + s));
                            }
                        }
                    }
                }
            }
        }
    }
}

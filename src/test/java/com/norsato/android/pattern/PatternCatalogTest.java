/*
 * Builds a small folder tree of empty files under the pattern directory for an empty name, then
 * checks how PatternCatalog turns it into PatternItem lists. The built-in list must hold two fixed
 * resource items, then one entry per usable folder in name order, then resource groups. A folder's
 * own list must hold its images only.
 */
package com.norsato.android.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.fragment.PatternDetailFragment;
import com.norsato.android.model.PatternItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PatternCatalogTest {

    /**
     * The root comes from the application context, so every test reads the same files that setUp
     * created there.
     */
    File root = PatternDetailFragment.getPatternDir(RuntimeEnvironment.getApplication(), "");

    String path(String name) {
        return new File(root, name).getPath();
    }

    @Before
    public void setUp() throws Exception {
        // Only names matter here. "single" holds nothing but an icon, and the notes.txt files are
        // non-images at both levels.
        for (String name : new String[]{"b/pattern_icon.png", "b/1.png", "single/pattern_icon.png",
                "notes.txt", "a/pattern_icon.png", "a/1.png", "a/2.jpg", "a/notes.txt"}) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
    }

    @Test
    public void builtInListHasFixedItemsFolderIconsInNameOrderThenGroups() {
        ArrayList<PatternItem> items = PatternCatalog.loadBuiltInPatterns(RuntimeEnvironment.getApplication());
        // The list holds two fixed items, the folders a and b, and six groups; "single" adds no
        // entry.
        assertEquals(2 + 2 + 6, items.size());
        assertEquals(R.drawable.no_pattern, items.get(0).resId);
        assertEquals(R.drawable.color_picker, items.get(1).resId);
        // Both sides go through File so that path formatting cannot make them differ.
        assertEquals(path("a/pattern_icon.png"), new File(items.get(2).path).getPath());
        assertEquals(path("b/pattern_icon.png"), new File(items.get(3).path).getPath());
        // From index 4 on, the items come from resources and carry no path; index 9, the last, is
        // group six.
        assertNull(items.get(4).path);
        assertEquals(R.drawable.pattern_icon_g6, items.get(9).resId);
    }

    @Test
    public void folderListHoldsItsImagesWithoutIconsOrOtherFiles() {
        HashSet<String> names = new HashSet<String>();
        // The folder is given by the path of its icon file, not of the folder itself.
        for (PatternItem item : PatternCatalog.loadPatternsFromDir(path("a/pattern_icon.png"))) {
            names.add(new File(item.path).getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("1.png", "2.jpg")), names);
        // A folder whose only file is its icon yields an empty list.
        assertEquals(0, PatternCatalog.loadPatternsFromDir(path("single/pattern_icon.png")).size());
    }
}

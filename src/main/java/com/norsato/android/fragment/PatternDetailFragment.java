/*
 * Locates pattern set folders under the app's storage directory and orders their files by name.
 */
package com.norsato.android.fragment;

import android.content.Context;

import com.norsato.android.storage.StoragePaths;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Where downloaded pattern sets live on storage. */
public class PatternDetailFragment {

    /** The folder of pattern set name; "" gives the folder holding all sets. */
    public static File getPatternDir(Context context, String name) {
        // The storage path is joined to "patterns/" as plain text, so name "spring" gives that
        // path followed by patterns/spring.
        return new File(StoragePaths.getDirectoryPath(context) + "patterns/" + name);
    }

    /** Sorts files by name, in place. */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // String order is case-sensitive: "B.png" sorts before "a.png".
                return a.getName().compareTo(b.getName());
            }
        });
    }
}

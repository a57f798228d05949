// Stand-in for the larger product's path helpers (com.lorridor.utils.files), which cannot be had.
package com.lorridor.utils.files;

import com.lorridor.utils.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Converts path separators and splits paths; both '/' and '\' count as separators. */
public final class UtilsFile {
    private UtilsFile() {
    }

    public static @NonNull String convertToOSPathFormat(@NonNull String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static @NonNull String convertToWinPathFormat(@NonNull String path) {
        return path.replace('/', '\\');
    }

    public static @NonNull String convertToEclipsePathFormat(@NonNull String path) {
        return path.replace('\\', '/');
    }

    /** The last segment of the path. */
    public static @NonNull String getFileNameWithExtension(@NonNull String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    /** The path without its last segment and the separator before it. */
    public static @NonNull String getFilePath(@NonNull String path) {
        return path.substring(0, Math.max(0, lastSeparator(path)));
    }

    /** The directories of the list that hold a file of that name; null entries are skipped. */
    public static @NonNull List<String> filterPathsContainingFile(@NonNull List<String> dirs, @NonNull String fileName) {
        List<String> result = new ArrayList<String>();
        for (String dir : dirs) {
            if (dir != null && new File(dir, fileName).isFile()) {
                result.add(dir);
            }
        }
        return result;
    }

    private static int lastSeparator(@NonNull String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}

// Stand-in for the code-generation core "PE" (com.lorridor.core.shared), which cannot be had: file helpers.
package com.lorridor.core.shared;

import java.io.File;

/** File checks. */
public final class Utils_Files {
    private Utils_Files() {
    }

    /** True for an absolute path of an existing directory. */
    public static boolean isAbsoluteDirectory(String path) {
        File file = new File(path);
        return file.isAbsolute() && file.isDirectory();
    }
}

// Stand-in for the larger product's logging helper (com.lorridor.debug), which cannot be had.
package com.lorridor.debug;

import com.lorridor.utils.NonNull;

import org.eclipse.ui.PlatformUI;

/** Writes messages to the console and tells whether a workbench runs. */
public final class Logging {
    private Logging() {
    }

    public static void log(@NonNull String message) {
        System.out.println(message);
    }

    /** True when no workbench runs, as in a headless application. */
    public static boolean isHeadLessMode() {
        return !PlatformUI.isWorkbenchRunning();
    }
}

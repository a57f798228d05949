// Stand-in for the larger product's debug helper (com.lorridor.configuration.debug), which cannot be had.
package com.lorridor.configuration.debug;

import org.eclipse.core.runtime.Platform;

/** Prints stack traces only when Eclipse runs in debug mode (-debug). */
public final class PEDebug {
    private PEDebug() {
    }

    public static void printStackTraceForDebug(Throwable throwable) {
        if (Platform.inDebugMode()) {
            throwable.printStackTrace();
        }
    }
}

// Stand-in for the code-generation core "PE" (com.lorridor.core.shared), which cannot be had: its console.
package com.lorridor.core.shared;

/** The core's console; here the process's standard error. */
public final class Utils_Console {
    private Utils_Console() {
    }

    public static void logConsoleError(String message) {
        System.err.println("ERROR: " + message); //$NON-NLS-1$
    }
}

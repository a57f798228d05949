// Stand-in for the code-generation core "PE" (com.lorridor.core), which cannot be had: its error log.
package com.lorridor.core;

import org.eclipse.core.runtime.ILog;

/** Logs errors to the Eclipse error log. */
public final class PECoreActivator {
    private PECoreActivator() {
    }

    public static void logError(Throwable throwable) {
        ILog.of(PECoreActivator.class).error(String.valueOf(throwable.getMessage()), throwable);
    }
}

// Stand-in for the larger product's runtime helper (com.lorridor.utils.runtime), which cannot be had.
package com.lorridor.utils.runtime;

import org.eclipse.swt.SWT;

/** Tells whether SWT runs as RAP (the web port of SWT). */
public final class Rap {
    private Rap() {
    }

    public static boolean isActive() {
        return "rap".equals(SWT.getPlatform());
    }
}

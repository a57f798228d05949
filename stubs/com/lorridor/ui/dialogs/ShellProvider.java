// Stand-in for the larger product's dialog helper (com.lorridor.ui.dialogs), which cannot be had.
package com.lorridor.ui.dialogs;

import com.lorridor.utils.Nullable;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Finds a parent shell for dialogs. Call on the UI thread. */
public final class ShellProvider {
    private ShellProvider() {
    }

    /** The active shell, else a visible shell of the display, else null; null display = default. */
    public static @Nullable Shell getAnyShellParent(@Nullable Display display) {
        Display d = display == null ? Display.getDefault() : display;
        Shell shell = d.getActiveShell();
        if (shell != null) {
            return shell;
        }
        for (Shell candidate : d.getShells()) {
            if (candidate.isVisible()) {
                return candidate;
            }
        }
        return null;
    }
}

// Stand-in for the larger product's message box settings (com.lorridor.ui.swt.dialogs), which cannot be had.
package com.lorridor.ui.swt.dialogs;

/** The host's "suppress message boxes" setting. */
public final class MessageBoxDialog {
    /** Java system property that turns the quiet mode on when "true". */
    public static final String QUIET_MODE_PROPERTY = "lorridor.quietMode"; //$NON-NLS-1$

    private MessageBoxDialog() {
    }

    public static boolean isQuietMode() {
        return Boolean.getBoolean(QUIET_MODE_PROPERTY);
    }
}

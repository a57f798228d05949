// Stand-in for the larger product's text helpers (com.lorridor.utils.text), which cannot be had.
package com.lorridor.utils.text;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.text.MessageFormat;

/** Null-safe string helpers. */
public final class UtilsText {
    private UtilsText() {
    }

    /** Returns "" for null, else the string itself. */
    public static @NonNull String safeString(@Nullable String s) {
        return s == null ? "" : s;
    }

    /** True for null or "". */
    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /** Index of the first element equal to s, or -1; a null array holds nothing. */
    public static int indexOfString(@Nullable String[] array, @Nullable String s) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null ? s == null : array[i].equals(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static @NonNull String join(@NonNull String[] array, @NonNull String separator) {
        return String.join(separator, array);
    }

    /** Formats with java.text.MessageFormat. */
    public static @NonNull String format(@NonNull String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}

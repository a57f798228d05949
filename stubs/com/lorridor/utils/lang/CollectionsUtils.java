// Stand-in for the larger product's collection helpers (com.lorridor.utils.lang), which cannot be had.
package com.lorridor.utils.lang;

import com.lorridor.utils.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Read-only views that are never null. */
public final class CollectionsUtils {
    private CollectionsUtils() {
    }

    public static @NonNull <T> Collection<T> unmodifiableCollection(@NonNull Collection<? extends T> collection) {
        return Collections.unmodifiableCollection(collection);
    }

    public static @NonNull <T> List<T> unmodifiableList(@NonNull List<? extends T> list) {
        return Collections.unmodifiableList(list);
    }

    public static @NonNull <T> Set<T> unmodifiableSet(@NonNull Set<? extends T> set) {
        return Collections.unmodifiableSet(set);
    }

    public static @NonNull <T> List<T> emptyList() {
        return Collections.emptyList();
    }
}

// Stands in for com.google.android.gms.common.data.FreezableUtils of Google Play services (play-services-basement).
package com.google.android.gms.common.data;

import java.util.ArrayList;

/** Copies buffered objects so they outlive their buffer. */
public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (E item : iterable) {
            frozen.add(item.freeze());
        }
        return frozen;
    }
}

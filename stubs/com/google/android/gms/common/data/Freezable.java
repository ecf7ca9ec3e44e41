// Stands in for com.google.android.gms.common.data.Freezable of Google Play services (play-services-basement).
package com.google.android.gms.common.data;

/** An object that can give a copy of itself that stays valid after its buffer is released. */
public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}

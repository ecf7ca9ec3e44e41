// Stands in for com.google.android.gms.wearable.Node of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

/** A device of the data layer. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}

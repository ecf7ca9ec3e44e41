// Stands in for com.google.android.gms.wearable.CapabilityInfo of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import java.util.Set;

/** A capability and the nodes that have it. */
public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}

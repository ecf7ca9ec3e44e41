// Stands in for com.google.android.gms.wearable.MessageEvent of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

/** A message received from a node. */
public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}

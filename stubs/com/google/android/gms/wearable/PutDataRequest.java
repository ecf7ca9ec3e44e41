// Stands in for com.google.android.gms.wearable.PutDataRequest of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

/** A data item to be stored by DataApi.putDataItem. */
public class PutDataRequest {
    private final String path;
    final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest{path=" + path + ", dataMap=" + dataMap + ", urgent=" + urgent + "}";
    }
}

// Stands in for com.google.android.gms.wearable.PutDataMapRequest of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

/** Builds a PutDataRequest from a DataMap. */
public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    /**
     * This stub accepts any path, even null, while Play services' create rejects a null path.
     */
    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        DataMap copy = new DataMap();
        copy.putAll(dataMap);
        return new PutDataRequest(path, copy);
    }

    @Override
    public String toString() {
        return "PutDataMapRequest{path=" + path + ", dataMap=" + dataMap + "}";
    }
}

// Stands in for com.google.android.gms.wearable.DataMapItem of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

/** A data item read as a DataMap. */
public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        DataMap copy = new DataMap();
        copy.putAll(((DataLayer.StoredDataItem) dataItem).dataMap);
        return new DataMapItem(copy);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}

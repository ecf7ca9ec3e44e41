// Stands in for com.google.android.gms.wearable.DataEvent of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

/** A data item that was changed or deleted. */
public interface DataEvent extends Freezable<DataEvent> {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}

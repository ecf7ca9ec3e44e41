// Stands in for com.google.android.gms.wearable.DataApi of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** Shares data items between the nodes of the data layer. */
public interface DataApi {

    /** The data item that putDataItem stored. */
    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);
}

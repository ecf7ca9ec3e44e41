// Stands in for com.google.android.gms.wearable.DataItem of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item of the data layer, named by its wear:// uri. */
public interface DataItem {
    Uri getUri();
}

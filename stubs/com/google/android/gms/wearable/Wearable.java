// Stands in for com.google.android.gms.wearable.Wearable of Google Play services (play-services-wearable).
// The paired device is not here: the data layer joins the phone app and the watch app of this process through
// one local node (see DataLayer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/** The entry point to the Wearable data layer. */
public final class Wearable {
    private Wearable() {
    }

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");

    public static final MessageApi MessageApi = DataLayer.INSTANCE;
    public static final NodeApi NodeApi = DataLayer.INSTANCE;
    public static final DataApi DataApi = DataLayer.INSTANCE;
    public static final CapabilityApi CapabilityApi = DataLayer.INSTANCE;
}

// Stands in for com.google.android.gms.wearable.CapabilityApi of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Finds the nodes that declare a capability (res/values string-array android_wear_capabilities). */
public interface CapabilityApi {
    int FILTER_ALL = 0;
    int FILTER_REACHABLE = 1;

    /** Told when the nodes having a capability change. */
    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    /** The capability asked for, with its nodes. */
    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter);

    PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);
}

// Stands in for com.google.android.gms.wearable.NodeApi of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

/** Lists the nodes of the data layer. */
public interface NodeApi {

    /** The nodes connected to this one. */
    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}

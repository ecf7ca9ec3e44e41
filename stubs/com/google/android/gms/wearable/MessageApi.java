// Stands in for com.google.android.gms.wearable.MessageApi of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Sends messages to nodes of the data layer. */
public interface MessageApi {
    int UNKNOWN_REQUEST_ID = -1;

    /** Hears the messages sent to this node. */
    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** The result of sendMessage: the request id, or UNKNOWN_REQUEST_ID when it was not sent. */
    interface SendMessageResult extends Result {
        int getRequestId();
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);
}

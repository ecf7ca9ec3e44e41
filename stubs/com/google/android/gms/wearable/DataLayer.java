// Part of the stand-in for Google Play services' Wearable data layer (play-services-wearable): the paired device
// is not here, so one local node joins the phone app and the watch app of this process. Messages and data items
// go to the WearableListenerService classes that the manifest declares (created once per application, on the
// main looper) and to the listeners added on MessageApi.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer implements MessageApi, NodeApi, DataApi, CapabilityApi {
    static final DataLayer INSTANCE = new DataLayer();

    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    /** CommonStatusCodes.API_NOT_CONNECTED */
    private static final int API_NOT_CONNECTED = 17;
    /** WearableStatusCodes.TARGET_NODE_NOT_CONNECTED */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return "local";
        }

        @Override
        public String getDisplayName() {
            return Build.MODEL;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public String toString() {
            return "Node{id=local, displayName=" + Build.MODEL + ", nearby=true}";
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextRequestId = new AtomicInteger();
    private final Map<MessageListener, GoogleApiClient> messageListeners = new LinkedHashMap<>();

    // Kept per application (a new application, as each Robolectric test makes, starts afresh); main looper only.
    private Context application;
    private final Map<String, WearableListenerService> services = new HashMap<>();
    private final Map<String, DataMap> dataItems = new HashMap<>();

    private DataLayer() {
    }

    /* MessageApi */

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!client.isConnected()) return sendResult(API_NOT_CONNECTED, UNKNOWN_REQUEST_ID);
        // Only the one local node can be reached, so any other id fails at once with
        // TARGET_NODE_NOT_CONNECTED and UNKNOWN_REQUEST_ID, and nothing is delivered.
        if (!LOCAL_NODE.getId().equals(nodeId)) return sendResult(TARGET_NODE_NOT_CONNECTED, UNKNOWN_REQUEST_ID);

        final int requestId = nextRequestId.incrementAndGet();
        final Message event = new Message(requestId, path, data, LOCAL_NODE.getId());
        final Context app = client.getContext().getApplicationContext();
        // Delivery runs later on the main looper, so the caller sees success before any listener
        // gets the message, while Play services calls WearableListenerService on a background
        // thread.
        mainHandler.post(() -> {
            for (WearableListenerService service : listenerServices(app, ACTION_MESSAGE_RECEIVED, path)) {
                service.onMessageReceived(event);
            }
            List<MessageListener> listeners = new ArrayList<>();
            synchronized (messageListeners) {
                for (Map.Entry<MessageListener, GoogleApiClient> entry : messageListeners.entrySet()) {
                    if (entry.getValue().isConnected()) listeners.add(entry.getKey());
                }
            }
            for (MessageListener listener : listeners) {
                listener.onMessageReceived(event);
            }
        });
        return sendResult(0, requestId);
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.put(listener, client);
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        synchronized (messageListeners) {
            messageListeners.remove(listener);
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    private static PendingResult<SendMessageResult> sendResult(int statusCode, int requestId) {
        final Status status = new Status(statusCode);
        return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /* NodeApi */

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final Status status = new Status(client.isConnected() ? 0 : API_NOT_CONNECTED);
        final List<Node> nodes = client.isConnected()
                ? Collections.singletonList(LOCAL_NODE) : Collections.<Node>emptyList();
        return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /* CapabilityApi */

    @Override
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        final Status status = new Status(client.isConnected() ? 0 : API_NOT_CONNECTED);
        // nodeFilter is ignored; the local node counts as having the capability only when the
        // app's android_wear_capabilities array lists it.
        final Capability info = client.isConnected() ? new Capability(capability, nodesWith(client.getContext(), capability)) : null;
        return PendingResults.immediatePendingResult((GetCapabilityResult) new GetCapabilityResult() {
            @Override
            public CapabilityInfo getCapability() {
                return info;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** The local node's capabilities never change, so the listener is never called. */
    @Override
    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        return PendingResults.immediatePendingResult(new Status(client.isConnected() ? 0 : API_NOT_CONNECTED));
    }

    private static Set<Node> nodesWith(Context context, String capability) {
        Set<Node> nodes = new HashSet<>();
        int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        if (id != 0 && Arrays.asList(context.getResources().getStringArray(id)).contains(capability)) {
            nodes.add(LOCAL_NODE);
        }
        return nodes;
    }

    /* DataApi */

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Status status = new Status(client.isConnected() ? 0 : API_NOT_CONNECTED);
        final StoredDataItem item = client.isConnected()
                ? new StoredDataItem(Uri.parse("wear://" + LOCAL_NODE.getId() + request.getPath()), request.dataMap) : null;
        if (item != null) {
            final Context app = client.getContext().getApplicationContext();
            mainHandler.post(() -> {
                // This lookup must come before the put, because meeting a new application here
                // clears dataItems; in the other order the new item would be dropped at once and
                // compared against the old application's value.
                List<WearableListenerService> listeners = listenerServices(app, ACTION_DATA_CHANGED, request.getPath());
                // As in Play services, an item stored again with the same content is no change.
                if (item.dataMap.equals(dataItems.put(request.getPath(), item.dataMap))) return;
                for (WearableListenerService service : listeners) {
                    DataEventBuffer buffer = new DataEventBuffer(Collections.<DataEvent>singletonList(new Changed(item)));
                    service.onDataChanged(buffer);
                    buffer.release();
                }
            });
        }
        return PendingResults.immediatePendingResult((DataItemResult) new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /* The app's listener services */

    private List<WearableListenerService> listenerServices(Context app, String action, String path) {
        // A new application, as in a fresh test, drops the created services and the stored items,
        // and the dropped services never get onDestroy.
        if (app != application) {
            application = app;
            services.clear();
            dataItems.clear();
        }
        Intent intent = new Intent(action, Uri.parse("wear://" + LOCAL_NODE.getId() + path)).setPackage(app.getPackageName());
        List<WearableListenerService> found = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            WearableListenerService service = services.get(name);
            if (service == null) {
                try {
                    // Each service is made once per application with its no-argument constructor,
                    // attached, given onCreate and then kept, whereas the system may stop and
                    // recreate a real service.
                    service = (WearableListenerService) Class.forName(name, true, app.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + name, e);
                }
                service.attachTo(app);
                services.put(name, service);
                service.onCreate();
            }
            found.add(service);
        }
        return found;
    }

    /* Values */

    private static final class Message implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Message(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent{requestId=" + requestId + ", path=" + path + ", sourceNodeId=" + sourceNodeId + "}";
        }
    }

    private static final class Capability implements CapabilityInfo {
        private final String name;
        private final Set<Node> nodes;

        Capability(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = nodes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }

        @Override
        public String toString() {
            return "CapabilityInfo{name=" + name + ", nodes=" + nodes + "}";
        }
    }

    static final class StoredDataItem implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        StoredDataItem(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return "DataItem{uri=" + uri + ", dataMap=" + dataMap + "}";
        }
    }

    private static final class Changed implements DataEvent {
        private final DataItem item;

        Changed(DataItem item) {
            this.item = item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}

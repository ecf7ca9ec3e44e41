// Stands in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (play-services-base).
// The Play services app is not here: the APIs served (Wearable's data layer, Fitness) live in this process,
// so connecting succeeds at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The entry point to the Play services APIs. */
public class GoogleApiClient {

    /** Told when the client connects or loses its connection. */
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when connecting fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a GoogleApiClient. */
    public static final class Builder {
        private final Context context;
        /**
         * The APIs, scopes and failed listeners stop here: nothing is checked and
         * onConnectionFailed never fires, whereas Play services can fail a connection and tell
         * these listeners.
         */
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions> api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Set<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new LinkedHashSet<>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    /** Connects at once; the callbacks hear onConnected on the main looper. */
    public void connect() {
        if (connected) return;
        // Set before any callback runs, so isConnected is true straight after connect(), unlike
        // Play services, which connects asynchronously.
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionCallbacks> listeners;
                synchronized (callbacks) {
                    listeners = new ArrayList<>(callbacks);
                }
                for (ConnectionCallbacks listener : listeners) {
                    if (connected) listener.onConnected(null);
                }
            }
        });
    }

    /**
     * Returns success at once from any thread, whereas Play services throws when this is called on
     * the main thread.
     */
    public ConnectionResult blockingConnect() {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (callbacks) {
            callbacks.remove(listener);
        }
    }
}

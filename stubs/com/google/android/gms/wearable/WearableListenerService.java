// Stands in for com.google.android.gms.wearable.WearableListenerService of Google Play services
// (play-services-wearable). The data layer of this process creates the subclasses that the manifest declares
// (actions com.google.android.gms.wearable.MESSAGE_RECEIVED / DATA_CHANGED) and hands them the events on the
// main looper.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** A service that hears the data layer's messages and data changes. */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    void attachTo(Context base) {
        attachBaseContext(base);
    }
}

// Stands in for com.google.android.gms.common.ConnectionResult of Google Play services (play-services-basement).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** The outcome of connecting a GoogleApiClient. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int API_UNAVAILABLE = 16;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return statusCode != SUCCESS && resolution != null;
    }

    /** Starts the resolution's intent for a result; does nothing when there is none. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }
}

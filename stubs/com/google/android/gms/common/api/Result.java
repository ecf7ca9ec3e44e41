// Stands in for com.google.android.gms.common.api.Result of Google Play services (play-services-basement).
package com.google.android.gms.common.api;

/** The result of a call through a GoogleApiClient. */
public interface Result {
    Status getStatus();
}

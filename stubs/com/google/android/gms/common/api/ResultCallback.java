// Stands in for com.google.android.gms.common.api.ResultCallback of Google Play services (play-services-basement).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

// Stands in for com.google.android.gms.common.api.PendingResult of Google Play services (play-services-basement).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** A result that a call through a GoogleApiClient gives, read by waiting or by a callback. */
public abstract class PendingResult<R extends Result> {

    /** Waits for the result. */
    public abstract R await();

    /** Waits at most the given time for the result. */
    public abstract R await(long time, TimeUnit unit);

    /** Hands the result to the callback on the looper of the calling thread (the main looper when it has none). */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}

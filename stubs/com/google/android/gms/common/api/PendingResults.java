// Stands in for com.google.android.gms.common.api.PendingResults of Google Play services (play-services-base).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/** Makes PendingResults. */
public final class PendingResults {
    private PendingResults() {
    }

    /** A PendingResult whose result is there at once. */
    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }

            @Override
            public R await(long time, TimeUnit unit) {
                return result;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                Looper looper = Looper.myLooper();
                new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}

// Stands in for com.google.android.gms.common.api.Api of Google Play services (play-services-base).
package com.google.android.gms.common.api;

/** Names one API that a GoogleApiClient is built with (Wearable.API, Fitness.HISTORY_API...). */
public final class Api<O extends Api.ApiOptions> {

    /** Options an API may take. */
    public interface ApiOptions {
        /** For APIs that take no options. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

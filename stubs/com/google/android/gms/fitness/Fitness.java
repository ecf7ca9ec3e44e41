// Stands in for com.google.android.gms.fitness.Fitness of Google Play services (play-services-fitness).
// Google Fit is not here: the history lives in memory in this process (see History).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/** The entry point to the Google Fit APIs. */
public final class Fitness {
    private Fitness() {
    }

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final HistoryApi HistoryApi = new History();

    public static final Scope SCOPE_ACTIVITY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.activity.write");
    public static final Scope SCOPE_BODY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.body.write");
}

// Stands in for WearableActivity of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * An Activity that may run in ambient mode. No system drives ambient mode here: whoever calls
 * onEnterAmbient/onExitAmbient switches the state isAmbient reports, once setAmbientEnabled has been
 * called.
 */
public class WearableActivity extends Activity {
    public static final String EXTRA_BURN_IN_PROTECTION = "com.google.android.wearable.compat.extra.BURN_IN_PROTECTION";
    public static final String EXTRA_LOWBIT_AMBIENT = "com.google.android.wearable.compat.extra.LOWBIT_AMBIENT";

    private boolean ambientEnabled;
    private boolean ambient;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = ambientEnabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        ambient = false;
    }
}

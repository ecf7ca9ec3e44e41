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

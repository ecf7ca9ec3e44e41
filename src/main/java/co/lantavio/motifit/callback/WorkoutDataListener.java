package co.lantavio.motifit.callback;

/**
 * A page of the watch workout screen that redraws itself from the workout data the activity holds.
 */
public interface WorkoutDataListener
{
    /**
     * Called on the main thread every 500 ms while the screen is interactive, and once per ambient
     * update.
     */
    void onDataUpdated(boolean isAmbient);
}

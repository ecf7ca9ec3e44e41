package co.lantavio.motifit.callback;

/**
 * Workout control callbacks; HRM listeners are attached and detached through this interface.
 */
public interface WorkoutListener {
    void setHrmListener(HrmListener listener);
    void showError(String errorMessage);
    void removeHrmListener(HrmListener listener);
    void start();
    void stop();
    void reset();
}

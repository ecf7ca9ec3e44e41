/*
 * Lifecycle states of a workout; the loader matches rows by the COMPLETED name.
 */
package co.lantavio.motifit.data;

public enum WorkoutState {
    INACTIVE,
    RUNNING,
    PAUSED,
    COMPLETED
}

/*
 * Holds the few values read for each workout when only a light list is needed, without heart rate
 * samples or zones. WorkoutLoader builds one per row in its minimal query and passes the list to
 * the history listener. All fields are set once in the constructor and read directly.
 */
package co.lantavio.motifit.data;

import java.util.Date;

/**
 * Minimal key data from a workout session, enough to calculate zones.
 */
public class WorkoutDataMinimum {

    public final int workoutId;
    public final Date startTime;
    public final int activeSeconds;
    public final int userWeight;
    public final boolean userIsMetric;

    public final int avgHeartRate;
    public final int maxHeartRate;
    public final int calsBurned;

    /**
     * The raw stored type string; WorkoutTypes matches it against its constants to get labels and
     * icons.
     */
    public final String workoutType;

    public WorkoutDataMinimum(
            int workoutId,
            Date startTime, int activeSeconds, int userWeight, boolean userIsMetric,
            int avgHeartRate, int maxHeartRate, int calsBurned, String workoutType) {

        this.workoutId = workoutId;
        this.startTime = startTime;
        this.activeSeconds = activeSeconds;
        this.userWeight = userWeight;
        this.userIsMetric = userIsMetric;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;
        this.calsBurned = calsBurned;

        this.workoutType = workoutType;
    }

    /**
     * Prints every field for logging; startTime prints as null when the loader could not parse the
     * stored start date.
     */
    @Override
    public String toString() {
        return "WorkoutDataMinimum{" +
                "WorkoutId=" + workoutId +
                ", StartTime=" + startTime +
                ", ActiveSeconds=" + activeSeconds +
                ", UserWeight=" + userWeight +
                ", UserIsMetric=" + userIsMetric +
                ", AvgHeartRate=" + avgHeartRate +
                ", MaxHeartRate=" + maxHeartRate +
                ", CalsBurned=" + calsBurned +
                ", WorkoutType='" + workoutType + '\'' +
                '}';
    }
}

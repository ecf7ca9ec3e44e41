/*
 * Carries the full record of one workout as built by WorkoutLoader.queryWorkouts: sync status, the
 * user profile at the time, totals, notes, the zone for the average heart rate, the ordered heart
 * rate samples and the share of time in each zone. The constructor stores every value as given
 * except the two collections. It wraps or replaces those so readers always get a non-null list and
 * map.
 */
package co.lantavio.motifit.data;

import co.lantavio.motifitshared.common.WorkoutZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutSummary {

    public final int id;
    public final String cloudId;
    public final boolean cloudUploadNeeded;
    /**
     * The loader sets this to the load time when the stored text cannot be parsed, while startDate
     * stays null in that case.
     */
    public final Date lastModifiedDate;

    public final float userAge;
    public final int userWeight;
    public final boolean isMetric;
    public final int activeSeconds;
    public final Date startDate;

    public final String accountName;

    public final int caloriesBurned;
    public final int avgHeartRate;
    public final int maxHeartRate;
    public final String heartMonitor;

    public final String notes;
    public final String workoutType;
    public final WorkoutZone zone;
    public final List<Integer> heartRateSamples;
    public final Map<WorkoutZone, Integer> zonePercentages;

    public WorkoutSummary(
            int id,
            String cloudId, boolean cloudUploadNeeded, Date lastModifiedDate,
            float userAge, int userWeight, boolean isMetric,
            Date startDate, String accountName, int activeSeconds,
            int avgHeartRate, int maxHeartRate, int caloriesBurned,
            String heartMonitor,
            String notes,
            String workoutType,
            WorkoutZone zone,
            List<Integer> heartRateSamples,
            Map<WorkoutZone, Integer> zonePercentages) {

        this.id = id;
        this.cloudId = cloudId;
        this.cloudUploadNeeded = cloudUploadNeeded;
        this.lastModifiedDate = lastModifiedDate;
        this.userAge = userAge;
        this.userWeight = userWeight;
        this.isMetric = isMetric;
        this.startDate = startDate;
        this.accountName = accountName;
        this.activeSeconds = activeSeconds;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;
        this.caloriesBurned = caloriesBurned;

        this.heartMonitor = heartMonitor;
        this.notes = notes;
        this.workoutType = workoutType;
        this.zone = zone;

        // The list is wrapped in an unmodifiable view, not copied, so it reflects later changes to
        // the list that was passed in; a null list becomes an empty one.
        if (heartRateSamples != null) {
            this.heartRateSamples = Collections.unmodifiableList(heartRateSamples);
        } else {
            this.heartRateSamples = new ArrayList<>();
        }

        if (zonePercentages != null) {
            this.zonePercentages = Collections.unmodifiableMap(zonePercentages);
        } else {
            // With no percentages given, every WorkoutZone maps to 0, so a lookup for any zone
            // returns a value rather than null.
            this.zonePercentages = new HashMap<>();
            for (WorkoutZone z : WorkoutZone.values()) {
                this.zonePercentages.put(z, 0);
            }
        }
    }
}

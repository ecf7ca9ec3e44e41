package co.lantavio.motifit.data;

import java.util.Date;

/**
 * A local workout's row id, cloud id ("" when never uploaded) and last modified date (null when it
 * could not be read), used to match local workouts with their cloud copies.
 */
public class WorkoutSyncRecord {

    public final int localId;
    public final String cloudId;
    public final Date lastModifiedDate;

    public WorkoutSyncRecord(int localId, String cloudId, Date lastModifiedDate) {
        this.localId = localId;
        this.cloudId = cloudId;
        this.lastModifiedDate = lastModifiedDate;
    }
}

/*
 * Reads workouts for one account from the workout content provider in three forms: full
 * WorkoutSummary records with heart rate samples and zone data, slim WorkoutDataMinimum records,
 * or WorkoutSyncRecord entries for cloud sync. Each static method picks filters, a row limit, a
 * retry time and a result kind. It then either runs the task asynchronously, where doInBackground
 * queries and onPostExecute hands the list to the HistoryListener, or calls a query method
 * directly on the current thread. Every query builds its selection from the account name,
 * completed state, upload flag and optional id, and repeats the query every 200 ms until it gets a
 * usable cursor or the timeout passes.
 */
package co.lantavio.motifit.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import timber.log.Timber;
import co.lantavio.motifit.callback.HistoryListener;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one load. Results live in the instance's own lists, which each query clears
 * first, and an AsyncTask can be executed only once.
 */
public class WorkoutLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Null for the synchronous lookups; onPostExecute then delivers nothing.
     */
    private final HistoryListener callback;
    private final ContentResolver resolver;
    private final WorkoutZoneCalculator zoneCalculator;

    /**
     * Never null after construction. A null argument becomes the empty string, so the query then
     * matches rows whose AccountName is ''.
     */
    private final String accountName;
    private final boolean completedOnly;
    private final boolean uploadNeededOnly;
    /**
     * A negative value leaves out the id filter; zero or more adds _id=workoutId to the selection.
     */
    private final int workoutId;
    /**
     * Zero or less means no limit; a positive value is appended to the URI as a limit query
     * parameter.
     */
    private final int limit;

    /**
     * How long, in milliseconds, to keep retrying the query while it returns no results
     */
    private final int timeoutMs;

    /**
     * queryWorkouts fills the first list and queryWorkoutsMinimum the second; only the list
     * matching minimumOnly is filled on the async path.
     */
    private final List<WorkoutSummary> workouts;
    private final List<WorkoutDataMinimum> workoutsMinimum;
    /**
     * Chooses both the query run in doInBackground and the listener method called in
     * onPostExecute.
     */
    private final boolean minimumOnly;

    /**
     * Asynchronously load a list of minimum workout data.
     */
    public static void loadMinimumWorkouts(
            HistoryListener callback,
            ContentResolver resolver,
            String accountName,
            WorkoutZoneCalculator zoneCalculator) {

        // Loads all completed workouts for the account with no row limit (-1), no id filter and no
        // retry (0 ms). Results go to showWorkoutsMinimum.
        new WorkoutLoader(callback,
                resolver,
                accountName,
                -1,
                true,
                false,
                -1,
                0,
                true,
                zoneCalculator)
                .execute();
    }

    /**
     * Asynchronously load the most recent completed workout for this user
     */
    public static void loadLatestWorkout(
            HistoryListener callback,
            ContentResolver resolver,
            String accountName,
            WorkoutZoneCalculator zoneCalculator) {

        // Asks for one row with no retry. Combined with the StartDate DESC ordering in
        // queryWorkouts, that row is the completed workout with the latest start date.
        // showWorkouts gets an empty list when there is none.
        new WorkoutLoader(callback,
                resolver,
                accountName,
                -1,
                true,
                false,
                1,
                0,
                false,
                zoneCalculator)
                .execute();
    }

    /**
     * Asynchronously load the workout with the given ID.
     */
    public static void loadWorkoutById(
            HistoryListener callback,
            ContentResolver resolver,
            String accountName,
            int workoutId,
            WorkoutZoneCalculator zoneCalculator) {

        // Filters on the id with a 5000 ms retry window, so a workout that is not yet visible is
        // queried again about every 200 ms. That gives at most roughly 25 attempts before an empty
        // list is delivered.
        new WorkoutLoader(callback,
                resolver,
                accountName,
                workoutId,
                true,
                false,
                1,
                5000,
                false,
                zoneCalculator)
                .execute();
    }

    /**
     * Return all completed workouts that still need a cloud upload in one data load operation
     */
    public static List<WorkoutSummary> findWorkoutsNeedingUpload(
            ContentResolver resolver,
            String accountName,
            WorkoutZoneCalculator zoneCalculator) {

        // No callback and no execute(), so the query runs synchronously and the caller must be off
        // the UI thread. Only completed rows with CloudUploadNeeded=1 are returned.
        WorkoutLoader loader = new WorkoutLoader(null,
                resolver,
                accountName,
                -1,
                true,
                true,
                -1,
                0,
                false,
                zoneCalculator);

        loader.queryWorkouts();
        // Returns a read-only view of this local loader's list, which nothing else holds once the
        // method returns.
        return loader.getWorkouts();
    }

    /**
     * Return all completed workout sync information in one data load operation
     */
    public static List<WorkoutSyncRecord> findWorkoutSyncInfo(
            ContentResolver resolver,
            String accountName,
            WorkoutZoneCalculator zoneCalculator) {

        // Same filters as findWorkoutsNeedingUpload but without the upload-needed filter; runs
        // synchronously on the calling thread.
        return new WorkoutLoader(null,
                resolver,
                accountName,
                -1,
                true,
                false,
                -1,
                0,
                false,
                zoneCalculator)
                .queryWorkoutSyncInfo();
    }

    private WorkoutLoader(HistoryListener callback,
                          ContentResolver resolver,
                          String accountName,
                          int workoutId,
                          boolean completedOnly,
                          boolean uploadNeededOnly,
                          int limit,
                          int timeoutMs,
                          boolean minimumOnly,
                          WorkoutZoneCalculator zoneCalculator) {

        // Normalizing here lets every query escape the account name without a null check.
        String realAccountName = accountName != null ? accountName : "";

        this.callback = callback;
        this.resolver = resolver;
        this.workouts = new LinkedList<>();
        this.workoutsMinimum = new LinkedList<>();
        this.accountName = realAccountName;
        this.workoutId = workoutId;
        this.completedOnly = completedOnly;
        this.uploadNeededOnly = uploadNeededOnly;
        this.limit = limit;
        this.timeoutMs = timeoutMs;
        this.minimumOnly = minimumOnly;
        this.zoneCalculator = zoneCalculator;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on AsyncTask's worker thread; the minimal and full queries fill different lists.
        if (minimumOnly) {
            queryWorkoutsMinimum();
        } else {
            queryWorkouts();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        // onPostExecute runs on the main thread after doInBackground. The synchronous paths never
        // reach it, and a null callback simply drops the result.
        if (callback != null) {
            if (minimumOnly) {
                callback.showWorkoutsMinimum(workoutsMinimum);
            } else {
                callback.showWorkouts(workouts);
            }
        }
    }

    /**
     * Returns a pre-loaded list of workouts. If none present, or async task has not run yet, an
     * empty list is returned.
     */
    private List<WorkoutSummary> getWorkouts() {
        // An unmodifiable view over the live list, not a copy, so it shows whatever the last query
        // left in it.
        return Collections.unmodifiableList(workouts);
    }

    /**
     * Queries the workouts on the calling thread, so this method should not be called from the
     * UI thread.
     */
    private List<WorkoutSummary> queryWorkouts() {
        // Clearing first keeps a repeated call from appending duplicates to earlier results.
        workouts.clear();
        String[] projection = new String[]{
                "_id",
                "AccountName",
                "CloudId",
                "CloudUploadNeeded",
                "LastModifiedDate",
                "StartDate",
                "WorkoutType",
                "UserAge",
                "UserWeight",
                "IsMetric",
                "HeartMonitor",
                "ActiveSeconds",
                "kCalBurned",
                "AvgHeartRate",
                "MaxHeartRate",
                "WorkoutNotes"};

        // sqlEscapeString wraps the account in single quotes and doubles any embedded quote, so
        // ab'c becomes 'ab''c'. For a completed-only load of id 7 the final selection reads
        // AccountName='x' AND State='COMPLETED' AND _id=7.
        String selection = "AccountName=" + DatabaseUtils.sqlEscapeString(accountName);
        // Compares against the enum constant's name, so only rows whose State text is exactly
        // COMPLETED match.
        if (completedOnly) {
            selection += " AND "
                    + "State"
                    + "='"
                    + WorkoutState.COMPLETED.toString()
                    + "'";
        }

        if (uploadNeededOnly) {
            selection += " AND "
                    + "CloudUploadNeeded"
                    + "=1";
        }

        if (workoutId >= 0) {
            selection += " AND _id=" + workoutId;
        }

        Uri uri;
        // For limit 1 the URI gains ?limit=1; any other handling of the limit is left to the
        // provider.
        if (limit > 0) {
            String limitStr = Integer.toString(limit);
            uri = WorkoutContentProvider.WORKOUTS_URI.buildUpon()
                    .appendQueryParameter("limit", limitStr)
                    .build();
        } else {
            uri = WorkoutContentProvider.WORKOUTS_URI;
        }

        // A timeoutMs of 0 makes the stop time now, so the do-while body runs once. With 5000 it
        // repeats while less than five seconds have passed since this line.
        long stopTime = System.currentTimeMillis() + timeoutMs;
        do {
            Cursor cursor = resolver.query(
                    uri,
                    projection,
                    selection,
                    null,
                    "StartDate DESC");

            // Only a non-null cursor with at least one row ends the loop; a null or empty cursor
            // is closed below and the query is retried after a pause.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Each row is read inside its own try. A missing column makes
                    // getColumnIndexOrThrow throw IllegalArgumentException, which logs and skips
                    // that row while the loop moves to the next one.
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                        String cloudId = cursor.getString(cursor.getColumnIndexOrThrow("CloudId"));
                        if (cloudId == null) {
                            cloudId = "";
                        }

                        boolean cloudUploadNeeded = cursor.getInt(cursor.getColumnIndexOrThrow("CloudUploadNeeded")) == 1;

                        String lastModifiedDateStr = cursor.getString(cursor.getColumnIndexOrThrow("LastModifiedDate"));
                        Date lastModifiedDate;
                        try {
                            // An unparsable modified date falls back to the current time, whereas
                            // an unparsable start date below stays null.
                            lastModifiedDate = Utils.fromStorageDateFormat(lastModifiedDateStr);
                        } catch (ParseException e) {
                            lastModifiedDate = new Date();
                        }

                        String startDateStr = cursor.getString(cursor.getColumnIndexOrThrow("StartDate"));
                        Date startDate = null;
                        try {
                            startDate = Utils.fromStorageDateFormat(startDateStr);
                        } catch (ParseException e) {
                        }

                        float userAge = cursor.getFloat(cursor.getColumnIndexOrThrow("UserAge"));
                        int userWeight = cursor.getInt(cursor.getColumnIndexOrThrow("UserWeight"));
                        boolean isMetric = cursor.getInt(cursor.getColumnIndexOrThrow("IsMetric")) == 1;
                        String heartMonitor = cursor.getString(cursor.getColumnIndexOrThrow("HeartMonitor"));

                        if (heartMonitor == null) {
                            heartMonitor = "";
                        }

                        int activeSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("ActiveSeconds"));
                        int calsBurned = cursor.getInt(cursor.getColumnIndexOrThrow("kCalBurned"));
                        int avgHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow("AvgHeartRate"));
                        int maxHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow("MaxHeartRate"));

                        // The zone is chosen by the calculator from the average heart rate alone;
                        // the percentages below come from the full sample list.
                        WorkoutZone zone = zoneCalculator.getZoneForHr(avgHeartRate);

                        String workoutType = cursor.getString(cursor.getColumnIndexOrThrow("WorkoutType"));

                        String notes = cursor.getString(cursor.getColumnIndexOrThrow("WorkoutNotes"));
                        if (notes == null) {
                            notes = "";
                        }

                        // This is one extra provider query per workout row, so loading 10 workouts
                        // issues 11 queries in total.
                        List<Integer> hrSamples = queryHeartRateSamples(id);
                        Map<WorkoutZone, Integer> zonePercentages = zoneCalculator.calculatePercentInZones(hrSamples);

                        workouts.add(new WorkoutSummary(id,
                                cloudId, cloudUploadNeeded, lastModifiedDate,
                                userAge, userWeight, isMetric,
                                startDate, accountName, activeSeconds,
                                avgHeartRate, maxHeartRate, calsBurned, heartMonitor, notes, workoutType,
                                zone,
                                hrSamples,
                                zonePercentages));
                    } catch (IllegalArgumentException e) {
                        Timber.i("WF - 2 - Failed to read workout data: %s", e.getMessage());
                    }
                }
                // Closes the cursor and leaves the loop once its rows are read; the rest of the
                // loop body only runs after a null or empty result.
                cursor.close();
                break;
            }

            if (cursor != null) {
                cursor.close();
            }

            try {
                // The 200 ms pause also runs after the last unsuccessful attempt, so an empty
                // result with timeoutMs 0 still waits once before returning. An interrupt is only
                // printed and the loop carries on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while (System.currentTimeMillis() < stopTime);

        Timber.d("findAllMatchingWorkouts(): total workouts found = %s", workouts.size());

        // Same read-only view over the instance list that getWorkouts returns.
        return Collections.unmodifiableList(workouts);
    }

    /**
     * This method loads only minimal master key data from the completed workout sessions
     */
    private List<WorkoutDataMinimum> queryWorkoutsMinimum() {
        // Reads only the columns that WorkoutDataMinimum needs and does no heart rate sample
        // lookup, so each attempt costs one provider query.
        workoutsMinimum.clear();
        String[] projection = new String[]{
                "_id",
                "StartDate",
                "WorkoutType",
                "UserWeight",
                "IsMetric",
                "ActiveSeconds",
                "kCalBurned",
                "AvgHeartRate",
                "MaxHeartRate"
        };

        String selection = "AccountName=" + DatabaseUtils.sqlEscapeString(accountName);
        if (completedOnly) {
            selection += " AND "
                    + "State"
                    + "='"
                    + WorkoutState.COMPLETED.toString()
                    + "'";
        }

        if (uploadNeededOnly) {
            selection += " AND "
                    + "CloudUploadNeeded"
                    + "=1";
        }

        if (workoutId >= 0) {
            selection += " AND _id=" + workoutId;
        }

        Uri uri;
        if (limit > 0) {
            String limitStr = Integer.toString(limit);
            uri = WorkoutContentProvider.WORKOUTS_URI.buildUpon()
                    .appendQueryParameter("limit", limitStr)
                    .build();
        } else {
            uri = WorkoutContentProvider.WORKOUTS_URI;
        }

        long stopTime = System.currentTimeMillis() + timeoutMs;
        do {
            Cursor cursor = resolver.query(
                    uri,
                    projection,
                    selection,
                    null,
                    "StartDate DESC");

            // Unlike queryWorkouts, any non-null cursor ends the loop, even one with zero rows, so
            // a retry happens only when the provider returns null.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                        String startDateStr = cursor.getString(cursor.getColumnIndexOrThrow("StartDate"));
                        Date startDate = null;
                        try {
                            // An unparsable start date leaves startTime null in the resulting
                            // record.
                            startDate = Utils.fromStorageDateFormat(startDateStr);
                        } catch (ParseException e) {
                        }

                        int userWeight = cursor.getInt(cursor.getColumnIndexOrThrow("UserWeight"));
                        boolean isMetric = cursor.getInt(cursor.getColumnIndexOrThrow("IsMetric")) == 1;
                        int activeSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("ActiveSeconds"));
                        int calsBurned = cursor.getInt(cursor.getColumnIndexOrThrow("kCalBurned"));
                        int avgHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow("AvgHeartRate"));
                        int maxHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow("MaxHeartRate"));

                        String workoutType = cursor.getString(cursor.getColumnIndexOrThrow("WorkoutType"));

                        workoutsMinimum.add(new WorkoutDataMinimum(id,
                                startDate, activeSeconds, userWeight, isMetric,
                                avgHeartRate, maxHeartRate, calsBurned,
                                workoutType));
                    } catch (IllegalArgumentException e) {
                        Timber.i("WF - 3 - Failed to read workout data: %s", e.getMessage());
                    }
                }
                cursor.close();
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while (System.currentTimeMillis() < stopTime);

        Timber.d("findAllMatchingWorkoutsMinimum(): total workouts found = %s", workoutsMinimum.size());

        return Collections.unmodifiableList(workoutsMinimum);
    }

    /**
     * Returns information about the current workouts
     * and their sync status to the cloud
     */
    private List<WorkoutSyncRecord> queryWorkoutSyncInfo() {
        // Reads only the three columns that a WorkoutSyncRecord holds.
        String projection[] = new String[]{
                "_id",
                "CloudId",
                "LastModifiedDate"
        };

        String selection = "AccountName=" + DatabaseUtils.sqlEscapeString(accountName);
        if (completedOnly) {
            selection += " AND "
                    + "State"
                    + "='"
                    + WorkoutState.COMPLETED.toString()
                    + "'";
        }

        if (uploadNeededOnly) {
            selection += " AND "
                    + "CloudUploadNeeded"
                    + "=1";
        }

        if (workoutId >= 0) {
            selection += " AND _id=" + workoutId;
        }

        // A local list rather than an instance field, so this method leaves workouts and
        // workoutsMinimum untouched and returns a modifiable list.
        List<WorkoutSyncRecord> syncRecordsBuilder = new LinkedList<>();
        long stopTime = System.currentTimeMillis() + timeoutMs;
        do {
            // No limit parameter is applied here, and rows come back sorted by CloudId descending
            // rather than by start date.
            Cursor cursor = resolver.query(WorkoutContentProvider.WORKOUTS_URI,
                    projection,
                    selection,
                    null,
                    "CloudId DESC");

            // As in queryWorkoutsMinimum, an empty non-null cursor ends the loop; only a null
            // cursor triggers a retry.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String cloudId = cursor.getString(cursor.getColumnIndexOrThrow("CloudId"));
                        // A null CloudId is stored as the empty string, so every record carries a
                        // non-null id.
                        if (cloudId == null) {
                            cloudId = "";
                        }
                        String lastModifiedDateStr = cursor.getString(cursor.getColumnIndexOrThrow("LastModifiedDate"));
                        // Unlike queryWorkouts, a bad modified date gives a null date here, not
                        // the current time.
                        Date lastModifiedDate = null;
                        try {
                            lastModifiedDate = Utils.fromStorageDateFormat(lastModifiedDateStr);
                        } catch (ParseException e) {
                        }
                        syncRecordsBuilder.add(new WorkoutSyncRecord(id, cloudId, lastModifiedDate));
                    } catch (IllegalArgumentException e) {
                        Timber.i("WF - 1 - Failed to read workout data: %s", e.getMessage());
                    }
                }
                cursor.close();
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while (System.currentTimeMillis() < stopTime);

        Timber.d("Total workouts found = %s", syncRecordsBuilder.size());
        return syncRecordsBuilder;
    }

    /**
     * Attempt to load heart rate sample data for the specified workout
     */
    private List<Integer> queryHeartRateSamples(int workoutId) {
        String[] projection = new String[]{
                "_id",
                "CurHeartRate"
        };

        // Selects every tick row of the given workout; the _id sort returns the heart rates in
        // ascending row order.
        String selection = "WorkoutId" + "=" + workoutId;
        Cursor cursor = resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI,
                projection,
                selection,
                null,
                "_id");

        List<Integer> hrSamples = new LinkedList<>();
        // A null cursor or a missing CurHeartRate column both give an empty list, never null. The
        // column index is looked up once before the loop, so a missing column yields no samples at
        // all, and the finally block closes the cursor in every case.
        if (cursor != null) {
            try {
                int curHrIdx = cursor.getColumnIndexOrThrow("CurHeartRate");
                while (cursor.moveToNext()) {
                    hrSamples.add(cursor.getInt(curHrIdx));
                }
            } catch (IllegalArgumentException e) {
                Timber.i("WF - Failed to read heart rate samples data: %s", e.getMessage());
            } finally {
                cursor.close();
            }
        } else {
            Timber.d("No heart rate samples found");
        }

        return hrSamples;
    }
}

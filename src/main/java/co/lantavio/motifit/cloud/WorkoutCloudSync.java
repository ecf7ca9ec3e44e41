package co.lantavio.motifit.cloud;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import co.lantavio.motifit.R;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.WorkoutLoader;
import co.lantavio.motifit.data.WorkoutState;
import co.lantavio.motifit.data.WorkoutSummary;
import co.lantavio.motifit.data.WorkoutSyncRecord;
import co.lantavio.motifit.helpers.GoogleFitSaver;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WorkoutCloudSync {

    /**
     * Sync local workouts with those in the cloud.
     * @param googleFitEnabled Whether uploaded local workouts are also saved to Google Fit.
     */
    public static void syncAllUserWorkouts(Context context, ParseUser cloudUser, MembershipTypeAndroid membershipType, boolean userIsMale, boolean googleFitEnabled, com.google.android.gms.common.api.GoogleApiClient client, String appPackageName, WorkoutZoneCalculator zoneCalculator) {
        // Order matters: cloud-to-local downloads and updates run before uploads, so edits pulled
        // from the cloud are applied before local changes are pushed.
        timber.log.Timber.d("syncAllUserWorkoutsWithCloud()");

        long now = System.currentTimeMillis();

        // With no cloud user, local records are looked up under the empty account name.
        String username = "";
        if (cloudUser != null) {
            username = cloudUser.getUsername();
        }

        timber.log.Timber.i("PU - cloud sync, GF enabled = %s", googleFitEnabled);

        // A null result means the cloud query failed. In that case nothing runs this round, not
        // even uploads.
        List<AndroidWorkoutLog> cloudWorkouts = fetchRecentCloudWorkouts(cloudUser);
        if (cloudWorkouts != null) {
            timber.log.Timber.d("syncAllUserWorkoutsWithCloud() - number of workouts found in cloud = %s", cloudWorkouts.size());

            // Get a handle to the content resolver for the service context:
            ContentResolver resolver = context.getContentResolver();

            // If the number of workouts in the cloud is greater than zero, check if there is anything that needs to be updated locally
            if (cloudWorkouts.size() > 0) {

                // Get details of all local workouts from DB:
                List<WorkoutSyncRecord> localWorkouts = WorkoutLoader.findWorkoutSyncInfo(resolver, username, zoneCalculator);
                timber.log.Timber.d("syncAllUserWorkoutsWithCloud() - number of local workouts found = %s", localWorkouts.size());

                // Begin by checking if any cloud workouts don't exist locally:
                timber.log.Timber.d("syncAllUserWorkoutsWithCloud() - checking for cloud workouts that are missing locally");
                // Cloud workouts with no matching local cloud ID are downloaded in full. Local
                // records without a cloud ID never match.
                List<String> missingCloudLocal = findMissingLocalWorkoutIds(cloudWorkouts, localWorkouts);
                // Download any items missing locally to local app:
                if (missingCloudLocal.size() > 0) {
                    timber.log.Timber.i("PU - number of missing local workouts = %s", missingCloudLocal.size());
                    addCloudWorkoutsToLocal(resolver, missingCloudLocal, username, userIsMale);
                }

                // Get list of cloud workouts updated more recently than the local version:
                timber.log.Timber.d("syncAllUserWorkoutsWithCloud() - checking for workouts in cloud that have updates to apply locally");
                List<WorkoutSyncRecord> cloudUpdated = findLocalWorkoutsNeedingUpdate(cloudWorkouts, localWorkouts);
                if (cloudUpdated.size() > 0) {
                    timber.log.Timber.i("PU - number of local workouts needing updates = %s", cloudUpdated.size());
                    // Apply updates locally (e.g. update description):
                    applyCloudUpdatesToLocal(resolver, cloudUpdated);
                }
            }

            // Check for local workouts which need to be uploaded to the cloud
            timber.log.Timber.d("syncAllUserWorkoutsWithCloud() - checking for local workouts that need to be uploaded");
            // This runs even when the cloud holds no workouts, so a new account still uploads its
            // local history.
            List<WorkoutSummary> localWorkoutsToSave = WorkoutLoader.findWorkoutsNeedingUpload(resolver, username, zoneCalculator);
            if (localWorkoutsToSave.size() > 0) {
                timber.log.Timber.i("PU - number of unsaved local workouts found: %s", localWorkoutsToSave.size());
                // Passing false means workouts modified within the last 10 minutes are deferred to
                // a later sync.
                uploadLocalWorkouts(context, cloudUser, membershipType, localWorkoutsToSave, false);
                if (googleFitEnabled) {
                    GoogleFitSaver.saveWorkouts(localWorkoutsToSave, client, appPackageName, context.getResources());
                }
            }

            long changeTime = System.currentTimeMillis() - now;
            timber.log.Timber.i("PU - done, duration: %s", changeTime);

        } else {
            // Cloud query failed:
            timber.log.Timber.i("PU - exiting, no comm");
        }
    }

    // Get the most recent 1000 cloud workouts (ID, modification and start times only):
    private static List<AndroidWorkoutLog> fetchRecentCloudWorkouts(ParseUser cloudUser) {

        // Without a cloud user there is nothing to compare with, so the sync is skipped as when
        // the query fails.
        if (cloudUser == null) {
            return null;
        }

        // Only the newest 1000 workouts by start time are compared, so older cloud workouts are
        // never found missing or updated here.
        timber.log.Timber.d("getMostRecentWorkoutIdsAndUpdateTimesInCloud(): username = %s", cloudUser.getUsername());

        ParseQuery<AndroidWorkoutLog> query = ParseQuery.getQuery(AndroidWorkoutLog.class);
        query.whereEqualTo("parent", cloudUser);
        // Only the ID and the two date fields are fetched, which is enough for comparison. Full
        // records are fetched per workout later.
        query.selectKeys(Arrays.asList("objectId", "lastModifiedDate", "startTime"));
        query.orderByDescending("startTime");
        // Start times are stored as strings, so this descending order is the string order of the
        // storage format.
        query.setLimit(1000);

        List<AndroidWorkoutLog> cloudWorkouts;
        try {
            cloudWorkouts = query.find();
        } catch (com.parse.ParseException e) {
            timber.log.Timber.d("- no workouts found. Exception = %s", e.getMessage());
            cloudWorkouts = null;
        }

        return cloudWorkouts;
    }


    // Download missing cloud workouts from cloud into local app
    private static void addCloudWorkoutsToLocal(ContentResolver resolver, List<String> missingCloudLocal, String userName, boolean userIsMale) {
        timber.log.Timber.d("addCloudWorkoutsToLocalDatabase()");

        // For each missing workout, attempt to download:
        for (String workoutid : missingCloudLocal) {
            timber.log.Timber.d("- adding cloud ID: %s", workoutid);

            // This query has no key selection, because the local insert needs every field,
            // including the heart rate file.
            ParseQuery<AndroidWorkoutLog> query = ParseQuery.getQuery(AndroidWorkoutLog.class);
            query.whereEqualTo("objectId", workoutid);

            try {
                List<AndroidWorkoutLog> results = query.find();
                if (results.size() > 0) {
                    AndroidWorkoutLog workoutLog = results.get(0);
                    insertCloudWorkoutLocally(resolver, workoutLog, userName, userIsMale);
                }
            } catch (com.parse.ParseException e) {
                // A failed download is only logged. The workout stays missing locally and is
                // retried on the next sync.
                timber.log.Timber.d("- failed with exception = %s", e.getMessage());
            }
        }
    }

    // Apply cloud updates to local workouts (e.g. for updated description):
    private static void applyCloudUpdatesToLocal(ContentResolver resolver, List<WorkoutSyncRecord> cloudUpdated) {
        timber.log.Timber.d("addCloudUpdatesToLocalDatabase()");

        for (WorkoutSyncRecord syncRecord : cloudUpdated) {

            ParseQuery<AndroidWorkoutLog> query = ParseQuery.getQuery(AndroidWorkoutLog.class);
            query.whereEqualTo("objectId", syncRecord.cloudId);
            // Only these three fields can change after upload, so only they are fetched and
            // written back.
            query.selectKeys(Arrays.asList("notes", "workoutType", "lastModifiedDate"));

            try {
                timber.log.Timber.i("PU - updating local, cloud ID = %s, local ID = %s", syncRecord.cloudId, syncRecord.localId);
                List<AndroidWorkoutLog> results = query.find();
                if (results.size() > 0) {
                    AndroidWorkoutLog workoutLog = results.get(0);

                    // Prepare wrapper for DB update:
                    ContentValues values = new ContentValues();
                    // Copying the cloud modification date locally keeps the same workout from
                    // counting as newer on the next sync.
                    values.put("LastModifiedDate", Utils.toStorageDateFormat(workoutLog.getLastModifiedDate()));
                    values.put("WorkoutType", workoutLog.getWorkoutType());
                    values.put("WorkoutNotes", workoutLog.getNotes());

                    // Update details locally:
                    Uri updateUri = ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, syncRecord.localId);
                    int val = resolver.update(updateUri, values, null, null);
                    if (val != 1) {
                        // Failure
                        timber.log.Timber.i("PU - add cloud updates problem, count = %s", val);
                    }
                } else {
                    timber.log.Timber.i("PU - add cloud updates problem, workout not found.");
                }
            } catch (com.parse.ParseException e) {
                timber.log.Timber.i("PU - add cloud updates problem, e = %s", e.getMessage());
            }
        }
    }

    // Add a cloud workout to local database:
    private static void insertCloudWorkoutLocally(ContentResolver resolver, AndroidWorkoutLog workoutLog, String accountName, boolean isMale) {
        timber.log.Timber.i("PU - add to local, cloud ID = %s", workoutLog.getObjectId());

        // Download heart rate ticks file to memory:
        byte[] fileData = null;
        ParseFile parseFile = workoutLog.getHeartRatesFile();
        if (parseFile != null) {
            try {
                // If the download fails, fileData stays null and the workout is still inserted,
                // just without heart rate ticks.
                fileData = parseFile.getData();
                timber.log.Timber.d("- fileData length = %s", fileData.length);
            } catch (com.parse.ParseException e) {
                timber.log.Timber.i("PU - get heart rate file failed");
            }
        } else {
            timber.log.Timber.i("PU - heart rate file is null");
        }

        // Prepare wrapper for DB insert:
        ContentValues values = new ContentValues();
        values.put("State", WorkoutState.COMPLETED.toString());
        values.put("CloudId", workoutLog.getObjectId());
        // Zero marks the record as already in the cloud, so the next sync does not upload it
        // again.
        values.put("CloudUploadNeeded", 0);
        values.put("StartDate", Utils.toStorageDateFormat(workoutLog.getStartTime()));
        values.put("LastModifiedDate", Utils.toStorageDateFormat(workoutLog.getLastModifiedDate()));
        values.put("WorkoutType", workoutLog.getWorkoutType());
        values.put("ActiveSeconds", workoutLog.getActiveSeconds());
        values.put("WorkoutNotes", workoutLog.getNotes());
        values.put("AvgHeartRate", workoutLog.getAvgHeartRate());
        // The current heart rate has no cloud field, so the average stands in for it.
        values.put("CurHeartRate", workoutLog.getAvgHeartRate());
        values.put("MaxHeartRate", workoutLog.getMaxHeartRate());
        values.put("kCalBurned", workoutLog.getCaloriesBurned());
        values.put("AppVersion", workoutLog.getAndroidAppVersion());
        values.put("HeartMonitor", workoutLog.getHeartMonitor());
        values.put("SystemName", workoutLog.getSystemName());
        values.put("SystemVersion", workoutLog.getSystemVersion());
        values.put("UserIsMale", isMale);
        values.put("UserAge", workoutLog.getUserAge());
        values.put("UserWeight", workoutLog.getUserWeight());
        values.put("IsMetric", workoutLog.getUserIsMetric() ? 1 : 0);

        // The new row's ID comes from the returned URI and keys both the tick rows and the account
        // update below.
        long workoutId = ContentUris.parseId(resolver.insert(WorkoutContentProvider.WORKOUTS_URI, values));

        // Then prepare details for the heart rate values in bulk insert, if file data is available:
        if (fileData != null && fileData.length > 0) {

            // Make as many content values objects as there are heartbeat points in file:
            ContentValues[] pointValues = new ContentValues[fileData.length];

            // Prepare a content values entry for each heart beat tick:
            for (int idx = 0; idx < fileData.length; idx++) {
                // Each byte is one heart rate sample. Masking reads it as unsigned, so 0..255 maps
                // back correctly: the byte -56 becomes 200.
                int val = fileData[idx] & 0xFF;  // Convert from unsigned byte to int
                ContentValues value = new ContentValues();
                value.put("WorkoutId", workoutId);
                value.put("CurHeartRate", val);
                pointValues[idx] = value;
            }

            // Add all the ticks in one bulk insert:
            resolver.bulkInsert(WorkoutContentProvider.WORKOUT_TICKS_URI, pointValues);
        }

        // Set the account name on the new workout:
        ContentValues accountNameUpdate = new ContentValues();
        // The account name is set in a separate update after the insert. A count other than 1 is
        // only logged.
        accountNameUpdate.put("AccountName", accountName);

        Uri updateUri2 = ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId);
        int count = resolver.update(updateUri2, accountNameUpdate, null, null);
        if (count != 1) {
            timber.log.Timber.i("PU - DB update problem");
        }
    }

    // Find cloud workout IDs that have no matching local workout:
    private static List<String> findMissingLocalWorkoutIds(List<AndroidWorkoutLog> cloudWorkouts, List<WorkoutSyncRecord> localWorkouts) {

        // Result to return:
        List<String> result = new LinkedList<>();

        // For each cloud workout, check if each one has a local workout:
        for (AndroidWorkoutLog workout : cloudWorkouts) {
            String val = workout.getObjectId();

            // The check is a nested linear scan, so cost grows with cloud count times local count,
            // up to 1000 times the local total.
            boolean isMissing = true;
            for (WorkoutSyncRecord syncRecord : localWorkouts) {
                if (val.equals(syncRecord.cloudId)) {
                    isMissing = false;
                    break;
                }
            }

            if (isMissing) {
                // This cloud ID has no local workout, add to missing list:
                result.add(val);
            }
        }

        return result;
    }

    // List of local workouts with newer updates in the cloud:
    private static List<WorkoutSyncRecord> findLocalWorkoutsNeedingUpdate(List<AndroidWorkoutLog> cloudWorkouts, List<WorkoutSyncRecord> localWorkouts) {

        // Result to return:
        List<WorkoutSyncRecord> result = new LinkedList<>();

        // For each cloud workout, check if each one has a local workout:
        for (AndroidWorkoutLog workout : cloudWorkouts) {
            String id = workout.getObjectId();

            for (WorkoutSyncRecord syncRecord : localWorkouts) {
                if (id.equals(syncRecord.cloudId)) {
                    Date cloudTimestamp = workout.getLastModifiedDate();
                    // A local record with no modification date is always refreshed. Equal
                    // timestamps are not, since after() is strict.
                    if (syncRecord.lastModifiedDate == null || cloudTimestamp.after(syncRecord.lastModifiedDate)) {
                        // No local modification date, or workout has been updated in the cloud:
                        result.add(syncRecord);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the cloud IDs handled before any error that stops the batch. Errors judged retryable
     * end the loop early; other errors skip only that workout.
     */
    public static List<String> uploadLocalWorkouts(Context context, ParseUser cloudUser, MembershipTypeAndroid membershipType,
                                                   List<WorkoutSummary> workoutsToUpload, boolean saveInBackground) {

        String deviceModel = android.os.Build.MODEL;
        String deviceName = android.os.Build.BRAND;
        String deviceVersion = android.os.Build.VERSION.RELEASE;

        ContentResolver resolver = context.getContentResolver();
        Resources resources = context.getResources();

        // List of cloud IDs of the processed workouts
        List<String> uploadedCloudIds = new LinkedList<>();

        timber.log.Timber.i("PU - save to cloud in background (%s). Count: %s", saveInBackground, workoutsToUpload.size());

        Date nowDate = new Date();

        for (WorkoutSummary wv : workoutsToUpload) {

            String cloudId = wv.cloudId;

            if (TextUtils.isEmpty(wv.cloudId)) { // Workout does not have cloud ID and must be uploaded.

                // Time since the workout was last modified:
                long diffInMillisec = nowDate.getTime() - wv.lastModifiedDate.getTime();
                // 10 * 60 * 1000 = 600000 ms, so a workout edited within the last 10 minutes
                // counts as recent.
                boolean isTooOld = diffInMillisec > 10 * 60 * 1000;

                // Background saves upload regardless of age. Foreground syncs leave recent
                // workouts for a later pass.
                if (!saveInBackground && !isTooOld) {
                    // Outside of background saving, workouts modified within the last 10 minutes are deferred
                    timber.log.Timber.i("PU - deferring sync for local workout ID: %s (%s)", wv.id, diffInMillisec);
                } else {
                    timber.log.Timber.i("PU - syncing local to cloud. Local ID = %s", wv.id);

                    byte[] fileData = new byte[wv.heartRateSamples.size()];
                    int idx = 0;
                    for (Integer ht : wv.heartRateSamples) {
                        // byteValue keeps only the low 8 bits. Samples up to 255 round-trip
                        // through the download mask (200 is stored as -56 and read back as 200),
                        // while 300 would be read back as 44.
                        fileData[idx] = ht.byteValue();
                        idx++;
                    }

                    ParseFile parseFile = new ParseFile("workout.bin", fileData);
                    try {
                        // The file must be saved before the log object that references it. If this
                        // save fails, no log is created.
                        parseFile.save();
                    } catch (com.parse.ParseException e) {
                        timber.log.Timber.i("PU - error saving workout.bin: %s", e.getMessage());
                        if (isRetryableParseError(e)) {
                            // Stop here and return the IDs processed so far.
                            return uploadedCloudIds;
                        } else {
                            // Skip this workout.
                            continue;
                        }
                    }

                    // Add new cloud workout:
                    AndroidWorkoutLog newCloudEntry = new AndroidWorkoutLog(cloudUser);
                    newCloudEntry.setHeartRatesFile(parseFile);
                    newCloudEntry.setCompressed(false);
                    newCloudEntry.setActiveSeconds(wv.activeSeconds);
                    newCloudEntry.setAvgHeartRate(wv.avgHeartRate);
                    newCloudEntry.setCaloriesBurned(wv.caloriesBurned);
                    newCloudEntry.setMaxHeartRate(wv.maxHeartRate);
                    newCloudEntry.setHeartMonitor(wv.heartMonitor);
                    newCloudEntry.setNotes(wv.notes);
                    newCloudEntry.setStartTime(wv.startDate);
                    newCloudEntry.setWorkoutType(wv.workoutType);
                    newCloudEntry.setUserAge(wv.userAge);
                    newCloudEntry.setUserWeight(wv.userWeight);
                    newCloudEntry.setUserIsMetric(wv.isMetric);
                    newCloudEntry.setMembership(membershipType);
                    newCloudEntry.setAndroidAppVersion("1.3.5");
                    newCloudEntry.setDeviceModel(deviceModel);
                    newCloudEntry.setSystemName(deviceName);
                    newCloudEntry.setSystemVersion(deviceVersion);
                    newCloudEntry.setLastModifiedDate(wv.lastModifiedDate);

                    try {
                        newCloudEntry.save();
                        // The cloud ID is written locally and the upload flag cleared only after
                        // the save succeeds. Until then the workout stays flagged for the next
                        // sync.
                        cloudId = newCloudEntry.getObjectId();

                        // Set the cloud ID in local database:
                        updateCloudIdAndUploadFlag(resolver, wv.id, cloudId, false);

                        timber.log.Timber.i("PU - local synced. Local ID = %s, cloud ID = %s", wv.id, cloudId);

                    } catch (com.parse.ParseException e) {
                        timber.log.Timber.i("PU - error saving AndroidWorkoutLog object: %s", e.getMessage());
                        if (isRetryableParseError(e)) {
                            // Stop here and return the IDs processed so far.
                            return uploadedCloudIds;
                        } else {
                            // Skip this workout.
                            continue;
                        }
                    }
                }

            } else { // Cloud ID already exists, no need to upload samples again

                // Upload the editable details:
                ParseQuery<AndroidWorkoutLog> query = ParseQuery.getQuery(AndroidWorkoutLog.class);

                try {
                    // With an existing cloud ID, only the editable fields are pushed and the heart
                    // rate file is not re-sent. Parse's get throws when the object is not found,
                    // so that case goes through the error handling below.
                    AndroidWorkoutLog cloudWorkout = query.get(wv.cloudId);
                    if (cloudWorkout != null) {
                        cloudWorkout.setWorkoutType(wv.workoutType);
                        cloudWorkout.setNotes(wv.notes);
                        cloudWorkout.setLastModifiedDate(wv.lastModifiedDate);
                        cloudWorkout.save();

                        // Set the cloud upload needed state to false locally since workout synced with cloud.
                        updateCloudUploadFlag(resolver, wv.id, false);

                        timber.log.Timber.i("PU - local updated. Local ID = %s, cloud ID = %s", wv.id, cloudId);
                    }
                } catch (com.parse.ParseException e) {
                    timber.log.Timber.i("PU - error updating AndroidWorkoutLog object: %s", e.getMessage());
                    if (isRetryableParseError(e)) {
                        // Stop here and return the IDs processed so far.
                        return uploadedCloudIds;
                    } else {
                        // Skip this workout.
                        continue;
                    }
                }
            }

            // Record the cloud ID of the processed workout:
            uploadedCloudIds.add(cloudId);
        }

        return uploadedCloudIds;
    }

    public static String getParseErrorMessage(com.parse.ParseException e, Resources resources) {
        String userFacingMessage;

        // Listed codes map to specific messages. Any other code is formatted into the generic
        // message along with its number.
        switch (e.getCode()) {
            case 123:
                userFacingMessage = resources.getString(R.string.parse_acl_problem);
                break;
            // When network connection is down:
            case 100:
                userFacingMessage = resources.getString(R.string.parse_connection_problem);
                break;
            case 202:
            case 203:
                // Account exists:
                userFacingMessage = resources.getString(R.string.parse_error_account_exists);
                break;
            case 101:
            case 125:
            case 205:
            case 201:
            case 200:
            case 204:
            case 207:
                userFacingMessage = resources.getString(R.string.parse_failed_login_email_or_pass);
                break;
            default:
                userFacingMessage = String.format(resources.getString(R.string.parse_error_other), e.getCode());
                break;
        }

        return userFacingMessage;
    }

    // Sets the cloud upload flag of a local workout:
    private static void updateCloudUploadFlag(ContentResolver resolver, int localId, boolean needsUpload) {

        ContentValues updateUploadFlag = new ContentValues();
        updateUploadFlag.put("CloudUploadNeeded", needsUpload ? 1 : 0);

        Uri detailUri = ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, localId);
        int count = resolver.update(detailUri, updateUploadFlag, null, null);
        // A count other than 1 means the row was not updated as expected. This is only logged and
        // the caller is not told.
        if (count != 1) {
            timber.log.Timber.i("PU - problem updating cloud flag, count = %s", count);
        }
    }

    // Set the cloud ID linking local object with the cloud object:
    private static void updateCloudIdAndUploadFlag(ContentResolver resolver, int localId, String cloudId, boolean needsUpload) {

        // Update the cloud ID and the upload flag:
        ContentValues values = new ContentValues();
        values.put("CloudId", cloudId);
        values.put("CloudUploadNeeded", needsUpload ? 1 : 0);

        Uri workoutUri = ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, localId);
        int count = resolver.update(workoutUri, values, null, null);
        if (count != 1) {
            timber.log.Timber.i("PU - problem updating workout type, count = %s", count);
        }
    }

    // Errors after which the remaining uploads are abandoned:
    private static boolean isRetryableParseError(com.parse.ParseException e) {
        // A true result makes uploadLocalWorkouts stop and return what it has so far. A false
        // result skips only the current workout.
        switch (e.getCode()) {
            case 1:
            case 100:
            case 252:
            case 124:
            case 155:
            case 140:
            case 209:
            case -1:
                return true;
            default:
                return false;
        }
    }
}

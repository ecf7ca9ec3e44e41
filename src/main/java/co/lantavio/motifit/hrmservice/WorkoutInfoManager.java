/*
 * Tracks one heart-rate workout at a time, keeping its database row, per-second tick rows and live
 * stats current, and feeding a watch message, a notification and spoken feedback. The public
 * start, stop, pause, resume and cancel calls only queue a target WorkoutState. A worker thread
 * started in the constructor takes each queued state in order and applies it through
 * handleRunning, handlePaused, handleCompleted or handleInactive. While RUNNING, that thread also
 * calls updateMetrics about once a second to read the sensor, recompute averages, zones and
 * calories, write the results and maybe announce them. Fields are shared between the synchronized
 * public methods and the worker thread. userSettings is first set by startWorkout, and the code
 * that reads it assumes that has happened.
 */
package co.lantavio.motifit.hrmservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import timber.log.Timber;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.data.WorkoutState;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The workout's state lives only in the fields below; the content provider receives copies of it
 * each time it changes.
 */
public class WorkoutInfoManager {

    private final HrmSensor hrmSensor;
    private final ContentResolver contentResolver;
    private final HrmService hrmService;
    /**
     * Unbounded queue of target states, filled by the public control methods and drained one at a
     * time by the worker thread.
     */
    private final LinkedBlockingQueue<WorkoutState> commandQueue;
    private Thread workoutThread;
    private TtsSettings ttsSettings = new TtsSettings();
    private TextToSpeech textToSpeech;
    private AudioManager audioManager;
    /**
     * Set when speech is issued and cleared only by resetSpeaking or a new start, so at most one
     * normal announcement is in flight.
     */
    private AtomicBoolean isSpeaking = new AtomicBoolean(false);
    /**
     * activeSeconds at the moment of the last speech, compared against the minutes trigger in
     * shouldAnnounce.
     */
    private int lastVoiceFeedbackSecond;
    /**
     * Stays -1 until handleRunning inserts the row; every later update or delete targets this id.
     */
    private long workoutId = -1;
    private Date startDate, endDate;
    private boolean isInCloud;
    private String workoutType = WorkoutTypes.WORKOUT_TYPES[0];
    private WorkoutState workoutState;
    /**
     * lastReportedZone holds curZone as it was at the end of the previous tick, so a zone change
     * is seen once.
     */
    private WorkoutZone curZone, avgZone, maxZone, lastReportedZone;
    /**
     * lastPauseMs is the wall-clock start of the current pause, or 0 when not paused;
     * accumulatedPausedMs sums finished pauses.
     */
    private long workoutStartMs, lastPauseMs, accumulatedPausedMs;
    private int activeSeconds;
    /**
     * True from startWorkout until the worker drops the start, completes or cancels; read without
     * locking through isActive.
     */
    private AtomicBoolean isWorkoutActive = new AtomicBoolean(false);
    private int calories;
    private int currentHeartRate;
    private int averageHeartRate;
    private int maxHeartRate;
    /**
     * One entry per tick plus padding, zero readings included; passed whole to the zone calculator
     * for percentages.
     */
    private List<Integer> heartRateSamples;
    private Map<WorkoutZone, Integer> percentForZone;
    /**
     * Running count and sum of positive readings only, from which updateAverageHeartRate takes the
     * integer average.
     */
    private long numSamples = 0;
    private long accumRate = 0;
    private UserSettings userSettings;
    private WorkoutZoneCalculator zoneCalculator;

    /**
     * Format string that receives the current heart rate as its only int argument for the
     * notification text.
     */
    private String heartRateFormat;

    /**
     * The cleanup and worker threads both start here, so the object is live as soon as it is
     * constructed.
     */
    public WorkoutInfoManager(ContentResolver contentResolver, HrmSensor hrmSensor, HrmService hrmService) {
        this.hrmSensor = hrmSensor;
        this.contentResolver = contentResolver;
        this.hrmService = hrmService;
        workoutState = WorkoutState.INACTIVE;
        curZone = avgZone = maxZone = lastReportedZone = WorkoutZone.WARM_UP;
        heartRateSamples = new LinkedList<>();
        percentForZone = new HashMap<>(WorkoutZone.values().length);
        commandQueue = new LinkedBlockingQueue<>();
        // Runs on its own thread, so it can overlap the worker's first commands.
        cleanUpIncompleteWorkouts();
        startWorkoutThread();
    }

    public boolean isActive() {
        return isWorkoutActive.get();
    }

    /**
     * Resets every counter and stores the speech objects on the caller's thread. The worker
     * creates the database row when it takes the RUNNING command.
     */
    public synchronized void startWorkout(String workoutType, UserSettings userSettings,
                      TtsSettings ttsSettings, TextToSpeech ts, AudioManager am, String heartRateFormat) {
        Timber.d("startWorkout(): workoutType = %s, userSettings = %s, ttsSettings = %s",
                workoutType, userSettings, ttsSettings);
        // Settings are replaced before the in-progress check, so a repeated start still swaps the
        // user settings and zone calculator.
        setUserSettings(userSettings);
        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
            Timber.i("WI - ignoring start request, already in progress: %s", workoutId);
            return;
        }
        isWorkoutActive.set(true);
        this.workoutType = workoutType;
        this.heartRateFormat = heartRateFormat;
        startDate = new Date();
        endDate = new Date();
        isInCloud = false;
        curZone = WorkoutZone.WARM_UP;
        lastReportedZone = curZone;
        avgZone = WorkoutZone.WARM_UP;
        maxZone = WorkoutZone.WARM_UP;
        percentForZone.clear();
        for (WorkoutZone zone : WorkoutZone.values()) {
            percentForZone.put(zone, 0);
        }
        calories = 0;
        activeSeconds = 0;
        currentHeartRate = 0;
        averageHeartRate = 0;
        maxHeartRate = 0;
        numSamples = 0;
        accumRate = 0;
        heartRateSamples.clear();
        // Base time for activeSeconds; updateMetrics subtracts the pause totals from time elapsed
        // since here.
        workoutStartMs = System.currentTimeMillis();
        lastPauseMs = 0;
        accumulatedPausedMs = 0;
        textToSpeech = ts;
        audioManager = am;
        setTtsSettings(ttsSettings);
        isSpeaking.set(false);
        lastVoiceFeedbackSecond = 0;

        Timber.i("WI - start workout: %s, %s, %f, %f, %s, %d, %f, %s, %s",
                workoutType, userSettings.IsMale, userSettings.Age, userSettings.Weight,
                userSettings.IsMetric, userSettings.MaxHeartRate, userSettings.KCalCorrection,
                userSettings.Membership, ttsSettings.statsEnabled);

        // If the sensor is not connected when the worker takes this command, handleRunning drops
        // it and clears the active flag. The state stays INACTIVE or COMPLETED.
        enqueueState(WorkoutState.RUNNING);
    }

    /**
     * Queues COMPLETED. handleCompleted finalizes only a running or paused workout, but it always
     * clears the active flag and stops the foreground service.
     */
    public synchronized void stopWorkout() {
        Timber.i("WI - stop workout");
        enqueueState(WorkoutState.COMPLETED);
    }

    /**
     * Queues PAUSED, which handlePaused applies only while RUNNING.
     */
    public synchronized void pauseWorkout() {
        Timber.i("WI - pause workout");
        enqueueState(WorkoutState.PAUSED);
    }

    /**
     * Queues RUNNING. handleRunning resumes only from PAUSED; from INACTIVE or COMPLETED it
     * inserts a new row using the fields left by the last start.
     */
    public synchronized void resumeWorkout() {
        Timber.i("WI - resume workout");
        enqueueState(WorkoutState.RUNNING);
    }

    /**
     * Queues INACTIVE, which deletes the current row if a workout is running or paused.
     */
    public synchronized void cancelWorkout() {
        Timber.i("WI - cancel workout");
        enqueueState(WorkoutState.INACTIVE);
    }

    /**
     * A null argument keeps the current settings, which start as a default TtsSettings instance.
     */
    public synchronized void setTtsSettings(TtsSettings ts) {
        if (null != ts) {
            ttsSettings = ts;
        }
    }

    /**
     * The zone calculator is rebuilt from the user's zone start rates, so zones always follow the
     * latest settings.
     */
    public synchronized void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
        this.zoneCalculator = new WorkoutZoneCalculator(this.userSettings.WorkoutZoneHrStarts);
    }

    /**
     * Forced speech skips the isSpeaking gate but still sets the flag when the other conditions
     * pass, since getAndSet runs first.
     */
    public void announceConnectionLost() {
        speak(ttsSettings.sensorConnectionLostText, true);
    }

    /**
     * Snapshot of the current fields for the watch; intensity comes from the current reading, the
     * user's maximum and resting rates and their chosen formula.
     */
    public synchronized WorkoutDataWearMessage getWearMessage() {
        int intensity = HeartRateIntensityFormula.calculateIntensity(userSettings.HrIntensityFormula, currentHeartRate, userSettings.MaxHeartRate, userSettings.RestingHeartRate);
        return new WorkoutDataWearMessage(
                workoutId,
                true,
                workoutState == WorkoutState.PAUSED,
                workoutState == WorkoutState.COMPLETED,
                startDate,
                activeSeconds, currentHeartRate, averageHeartRate, maxHeartRate,
                calories, workoutType,
                curZone, avgZone, maxZone,
                percentForZone,
                intensity
        );
    }

    /**
     * Compact stat line used only in the completion logs.
     */
    private String getStatusSummary() {
        return "[ cur=" + currentHeartRate + ", avg=" + averageHeartRate + ", max=" + maxHeartRate + ", cals=" + calories + ", cat=" + curZone + ", active=" + activeSeconds + " ]";
    }

    @Override
    public String toString() {
        return "WorkoutInfoManager{" +
                "mHrmSensor=" + hrmSensor +
                ", mContentResolver=" + contentResolver +
                ", mWorkoutCommandQueue=" + commandQueue +
                ", mTextToSpeech=" + textToSpeech +
                ", mAudioManager=" + audioManager +
                ", mTtsSettings=" + ttsSettings +
                ", mIsSpeaking=" + isSpeaking +
                ", mSecondCountOfLastVoiceFeedback=" + lastVoiceFeedbackSecond +
                ", mId=" + workoutId +
                ", mStartDate=" + startDate +
                ", mEndDate=" + endDate +
                ", mIsInTheCloud=" + isInCloud +
                ", mWorkoutType='" + workoutType + '\'' +
                ", mWorkoutState=" + workoutState +
                ", mWorkoutCurZone=" + curZone +
                ", mWorkoutLastReportedZone=" + lastReportedZone +
                ", mWorkoutAvgZone=" + avgZone +
                ", mWorkoutMaxZone=" + maxZone +
                ", mPercentForZone=" + percentForZone +
                ", mWorkoutStartMs=" + workoutStartMs +
                ", mWorkoutLastPauseMs=" + lastPauseMs +
                ", mWorkoutAccumulatedPausedMs=" + accumulatedPausedMs +
                ", mActiveSeconds=" + activeSeconds +
                ", mWorkoutIsActive=" + isWorkoutActive +
                ", mCaloriesBurned=" + calories +
                ", mCurrentHeartRate=" + currentHeartRate +
                ", mAverageHeartRate=" + averageHeartRate +
                ", mMaxHeartRate=" + maxHeartRate +
                ", mNumSamples=" + numSamples +
                ", mAccumRate=" + accumRate +
                ", mUserSettings=" + userSettings +
                '}';
    }

    /**
     * Rows left RUNNING or PAUSED cannot be resumed, so they are closed as COMPLETED and flagged
     * for upload.
     */
    private void cleanUpIncompleteWorkouts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timber.d("cleanUpIncompleteWorkouts()");
                String lastModifiedDate = Utils.toStorageDateFormat(new Date());

                ContentValues values = new ContentValues();
                values.put("LastModifiedDate", lastModifiedDate);
                values.put("State", WorkoutState.COMPLETED.toString());
                values.put("CloudUploadNeeded", 1);
                // The filter is built from the enum names, matching how the State column is
                // written elsewhere in this class.
                String where = "State='" + WorkoutState.RUNNING.toString() + "' OR State='" + WorkoutState.PAUSED.toString() + "'";
                int numRowsUpdated = contentResolver.update(WorkoutContentProvider.WORKOUTS_URI, values, where, null);
                if (numRowsUpdated > 0) {
                    Timber.i("WI - num incomplete = %s", numRowsUpdated);
                } else {
                    Timber.d("- no incomplete workouts.");
                }
            }
        }).start();
    }

    /**
     * Each pass waits up to 200 ms for a command, so commands take effect within that wait and the
     * once-a-second timer is checked at least that often.
     */
    private void startWorkoutThread() {
        Timber.d("Starting workout thread.");
        workoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long timeToUpdate = System.currentTimeMillis();
                // pollState restores the interrupt flag, so stopWorkoutThread ends this loop
                // within one poll.
                while (!Thread.currentThread().isInterrupted()) {
                    WorkoutState newState = pollState();
                    if (newState != null)
                        switch (newState) {
                            case RUNNING:
                                handleRunning();
                                break;
                            case PAUSED:
                                handlePaused();
                                break;
                            case COMPLETED:
                                handleCompleted();
                                break;
                            case INACTIVE:
                                handleInactive();
                                break;
                        }

                    long currentTime = System.currentTimeMillis();
                    // The timer is reset only while RUNNING or PAUSED. After an idle period, the
                    // first tick therefore runs right after the start command is applied.
                    if (currentTime - timeToUpdate > 1000) {
                        // Metrics advance only while RUNNING, so paused time adds no samples or
                        // ticks.
                        if (workoutState == WorkoutState.RUNNING) {
                            // called every second. accumulates HR, etc
                            updateMetrics();
                        }
                        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
                            // called every second
                            sendWearMessage();
                            hrmService.updateWorkoutNotification(workoutState == WorkoutState.PAUSED, formatHeartRateText());
                            timeToUpdate = currentTime;
                        }
                    }
                }
            }
        });
        workoutThread.start();
    }

    /** Ends the workout thread, when its service is destroyed. */
    public void stopWorkoutThread() {
        workoutThread.interrupt();
    }

    /**
     * Starts a new workout from INACTIVE or COMPLETED, or resumes from PAUSED, only when the
     * sensor is connected.
     */
    private void handleRunning() {
        if (hrmSensor.isConnected()) {
            if (workoutState == WorkoutState.INACTIVE || workoutState == WorkoutState.COMPLETED) {
                workoutState = WorkoutState.RUNNING;
                ContentValues values = new ContentValues();
                values.put("State", workoutState.toString());
                values.put("CloudId", "");
                values.put("CloudUploadNeeded", 1);
                values.put("StartDate", Utils.toStorageDateFormat(startDate));
                values.put("WorkoutType", workoutType);
                values.put("AppVersion", "1.3.5");
                values.put("HeartMonitor", hrmSensor.getName());
                values.put("SystemName", android.os.Build.MODEL);
                values.put("SystemVersion", Build.VERSION.RELEASE);
                values.put("AccountName", userSettings.AccountName);
                values.put("UserIsMale", userSettings.IsMale);
                values.put("UserAge", userSettings.Age);
                values.put("UserWeight", userSettings.Weight);
                values.put("IsMetric", userSettings.IsMetric ? 1 : 0);
                // parseId reads the row id from the Uri the provider returns; all later updates
                // use it.
                workoutId = ContentUris.parseId(contentResolver.insert(WorkoutContentProvider.WORKOUTS_URI, values));
                speak(ttsSettings.startText);
                hrmService.launchWatchApp();
                Timber.d("Initialized new workout. Id = %s", workoutId);
            }
            else if (workoutState == WorkoutState.PAUSED) {
                // Before the pause is closed out, the notification switches to its running form
                // with the last heart-rate reading.
                hrmService.updateWorkoutNotification(false, formatHeartRateText());
                // The open pause is folded into accumulatedPausedMs and lastPauseMs is zeroed so
                // updateMetrics does not subtract it again.
                if (lastPauseMs > 0) {
                    long pauseMs = System.currentTimeMillis() - lastPauseMs;
                    if (pauseMs > 0) {
                        accumulatedPausedMs += pauseMs;
                    }
                    lastPauseMs = 0;
                }
                workoutState = WorkoutState.RUNNING;
                ContentValues values = new ContentValues();
                // endDate was last set by updateMetrics before the pause, so this records the last
                // tick time rather than the resume time.
                values.put("LastModifiedDate", Utils.toStorageDateFormat(endDate));
                values.put("State", workoutState.toString());
                int numRowsUpdated = contentResolver.update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId), values, null, null);
                if (numRowsUpdated != 1) {
                }
                speak(ttsSettings.startText);
            }
        } else if (workoutState == WorkoutState.INACTIVE || workoutState == WorkoutState.COMPLETED) {
            // The start is dropped, so no workout is active.
            isWorkoutActive.set(false);
        }
    }

    /**
     * Only a RUNNING workout can pause; a repeated pause command does nothing.
     */
    private void handlePaused() {
        if (workoutState == WorkoutState.RUNNING) {
            hrmService.updateWorkoutNotification(true, formatHeartRateText());

            workoutState = WorkoutState.PAUSED;
            // Marks the open pause so both the resume path and a final updateMetrics can measure
            // it.
            lastPauseMs = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("LastModifiedDate", Utils.toStorageDateFormat(new Date()));
            values.put("State", workoutState.toString());
            int numRowsUpdated = contentResolver.update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId), values, null, null);
            if (numRowsUpdated != 1) {
            }
            speak(ttsSettings.pauseText);
        }
    }

    /**
     * Finalizes a running or paused workout. Any other state skips straight to clearing the active
     * flag and stopping the foreground service.
     */
    private void handleCompleted() {
        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
            // A final tick is taken while the state is still RUNNING or PAUSED, so the closing
            // stats include time up to now minus any open pause.
            updateMetrics();
            workoutState = WorkoutState.COMPLETED;
            endDate = new Date();
            String lastModifiedDate = Utils.toStorageDateFormat(endDate);

            ContentValues values = new ContentValues();
            values.put("LastModifiedDate", lastModifiedDate);
            values.put("State", workoutState.toString());
            int numRowsUpdated = contentResolver.update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId), values, null, null);
            if (numRowsUpdated == 1) {
                Timber.d("Workout completed: %s", getStatusSummary());
            } else {
                Timber.e("Error saving workout: %s", getStatusSummary());
            }

            // Sent after the state change so the watch gets a message with the completed flag set.
            sendWearMessage();
            speak(ttsSettings.completeText);

            Timber.i("WI - completed: %s, %s, %d, %d, %d, %s, %f, %f, %s, %d, %d, %f, %d",
                    Utils.toStorageDateFormat(startDate),
                    Utils.toStorageDateFormat(endDate),
                    workoutStartMs, lastPauseMs, accumulatedPausedMs,
                    userSettings.IsMale, userSettings.Age, userSettings.Weight,
                    userSettings.IsMetric,
                    averageHeartRate, activeSeconds, userSettings.KCalCorrection, calories);
        }
        isWorkoutActive.set(false);
        hrmService.stopWorkoutForeground();
    }

    private void sendWearMessage() {
        WorkoutDataWearMessage message = getWearMessage();
        hrmService.queueWorkoutMessage(message);
    }

    /**
     * Cancelling discards the row instead of completing it. The active flag is cleared even when
     * there was nothing to delete.
     */
    private void handleInactive() {
        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
            contentResolver.delete(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId), null, null);
            workoutState = WorkoutState.INACTIVE;
        }
        isWorkoutActive.set(false);
    }

    /**
     * put on this unbounded queue does not wait for space; if interrupted, the command is lost and
     * only the stack trace is printed.
     */
    private void enqueueState(WorkoutState state) {
        try {
            commandQueue.put(state);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null after 200 ms with no command; on interrupt it restores the flag so the worker
     * loop exits.
     */
    private WorkoutState pollState() {
        WorkoutState returnVal = null;
        try {
            returnVal = commandQueue.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return returnVal;
    }

    /**
     * One tick: derives active time, samples the sensor, updates every derived stat, writes the
     * row and tick rows, then checks whether to speak.
     */
    private void updateMetrics() {
        endDate = new Date();

        long nowMs = System.currentTimeMillis();
        long totalWorkoutMs = nowMs - workoutStartMs;
        // Example: start at 0 ms, now 125000 ms, 20000 ms of finished pauses gives 105000 ms, so
        // activeSeconds is 105.
        if (accumulatedPausedMs <= totalWorkoutMs) {
            totalWorkoutMs -= accumulatedPausedMs;
        }
        // This applies only when handleCompleted runs during a pause, since the worker calls
        // updateMetrics only while RUNNING.
        if (workoutState == WorkoutState.PAUSED && lastPauseMs > 0) {
            long pausedMs = nowMs - lastPauseMs;
            if (pausedMs > 0) {
                totalWorkoutMs -= pausedMs;
            }
        }
        if (totalWorkoutMs < 0) {
            totalWorkoutMs = 0;
        }

        activeSeconds = (int) (totalWorkoutMs / 1000);
        currentHeartRate = hrmSensor.getHeartRate();
        heartRateSamples.add(currentHeartRate);
        if (currentHeartRate > maxHeartRate) {
            maxHeartRate = currentHeartRate;
        }

        // Ticks arrive slightly more than a second apart, so every tenth active second the sample
        // list is padded to one entry per second. Example: activeSeconds 20 with 18 samples adds
        // 2, so 3 tick rows are written. A tick that skips a multiple of ten does no padding.
        int numTicksInserted = 1;
        if (activeSeconds % 10 == 0) {
            // every 10 seconds, pad the samples with the current rate up to one per active second
            while (heartRateSamples.size() < activeSeconds) {
                heartRateSamples.add(currentHeartRate);
                numTicksInserted++;
            }
        }

        // The average is updated first because avgZone and calories both read averageHeartRate.
        updateAverageHeartRate();
        updateCurrentZone();
        updateAverageZone();
        updateMaxZone();
        updateCalories();
        updateZonePercentages();

        ContentValues values = new ContentValues();
        values.put("LastModifiedDate", Utils.toStorageDateFormat(endDate));
        values.put("State", workoutState.toString());
        values.put("ActiveSeconds", activeSeconds);
        values.put("CurHeartRate", currentHeartRate);
        values.put("AvgHeartRate", averageHeartRate);
        values.put("MaxHeartRate", maxHeartRate);
        values.put("kCalBurned", calories);
        values.put("PctInWarmUp", percentForZone.get(WorkoutZone.WARM_UP));
        values.put("PctInFitness", percentForZone.get(WorkoutZone.FITNESS));
        values.put("PctInEndurance", percentForZone.get(WorkoutZone.ENDURANCE));
        values.put("PctInHardcore", percentForZone.get(WorkoutZone.HARDCORE));
        values.put("PctInRedLine", percentForZone.get(WorkoutZone.RED_LINE));
        int numRowsUpdated = contentResolver.update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId), values, null, null);
        if (numRowsUpdated != 1) {
        }

        // One tick row per sample added this pass, so the tick rows track heartRateSamples.
        for (int i = 0; i < numTicksInserted; i++) {
            ContentValues workoutTickValues = new ContentValues();
            workoutTickValues.put("WorkoutId", workoutId);
            workoutTickValues.put("CurHeartRate", currentHeartRate);
            contentResolver.insert(WorkoutContentProvider.WORKOUT_TICKS_URI, workoutTickValues);
        }

        if (shouldAnnounce()) {
            announceStats();
        }

        // Updated after the announcement check, so a zone change triggers speech on one tick only.
        lastReportedZone = curZone;
    }

    /**
     * Example: triggerMinutes 5, activeSeconds 600, last feedback at 300 gives 300 >= 300, so it
     * announces. lastVoiceFeedbackSecond moves only when speech is issued, so a blocked
     * announcement is retried on later ticks.
     */
    private boolean shouldAnnounce() {
        return ttsSettings.statsEnabled && (
                ttsSettings.triggerHrZoneChange && curZone != lastReportedZone
                        ||
                        ttsSettings.triggerMinutesEnabled && (activeSeconds - lastVoiceFeedbackSecond) >= (ttsSettings.triggerMinutes * 60)
        );
    }

    /**
     * Joins the enabled parts in a fixed order, each followed by a space.
     */
    private void announceStats() {
        StringBuilder speechText = new StringBuilder();
        int minutesBurning;

        if (ttsSettings.metricsDuration) {
            // Whole minutes, floored and never below 1. Example: 59 s gives 1 and uses the
            // singular text; 150 s gives 2.
            minutesBurning = activeSeconds / 60;
            if (minutesBurning < 1) {
                minutesBurning = 1;
            }
            if (minutesBurning == 1) {
                speechText.append(String.format(ttsSettings.durationTextSingle, minutesBurning));
            } else {
                speechText.append(String.format(ttsSettings.durationText, minutesBurning));
            }
            speechText.append(" ");
        }

        if (ttsSettings.metricsHeartRate) {
            speechText.append(String.format(ttsSettings.heartRateText, currentHeartRate));
            speechText.append(" ");
        }

        if (ttsSettings.metricsHeartRateAvg) {
            speechText.append(String.format(ttsSettings.heartRateAvgText, averageHeartRate));
            speechText.append(" ");
        }

        if (ttsSettings.metricsHeartRateMax) {
            speechText.append(String.format(ttsSettings.heartRateMaxText, maxHeartRate));
            speechText.append(" ");
        }

        if (ttsSettings.metricsCalories) {
            // Only exactly 1 uses the singular text; 0 uses the plural.
            if (calories == 1) {
                speechText.append(String.format(ttsSettings.caloriesTextSingle, calories));
            } else {
                speechText.append(String.format(ttsSettings.caloriesText, calories));
            }
            speechText.append(" ");
        }

        if (ttsSettings.metricsHeartRateZone) {
            switch (curZone) {
                case WARM_UP:
                    speechText.append(ttsSettings.heartRateZoneWarmUpText);
                    break;
                case FITNESS:
                    speechText.append(ttsSettings.heartRateZoneFitnessText);
                    break;
                case ENDURANCE:
                    speechText.append(ttsSettings.heartRateZoneEnduranceText);
                    break;
                case HARDCORE:
                    speechText.append(ttsSettings.heartRateZoneHardcoreText);
                    break;
                case RED_LINE:
                    speechText.append(ttsSettings.heartRateZoneRedLineText);
                    break;
            }
            speechText.append(" ");
        }

        String voiceText = speechText.toString();
        // With every metric disabled the text is empty and nothing is spoken.
        if (!(TextUtils.isEmpty(voiceText))) {
            speak(voiceText);
        }
    }

    /**
     * Replaces the map with the calculator's result over all samples so far.
     */
    private void updateZonePercentages() {
        percentForZone = zoneCalculator.calculatePercentInZones(heartRateSamples);
    }

    private void updateCalories() {
        double weight = userSettings.Weight;
        // The weight is converted to kilograms for the calorie formula when the user works in
        // imperial units.
        if (!userSettings.IsMetric) {
            weight = Utils.lbsToKg(userSettings.Weight);
        }

        calories = Utils.calcCaloriesBurned(userSettings.Age, weight, averageHeartRate, activeSeconds, userSettings.IsMale, userSettings.KCalCorrection);
    }

    private void updateCurrentZone() {
        // A zero reading or unset maximum rate keeps the previous zone.
        if (currentHeartRate > 0 && userSettings.MaxHeartRate > 0) {
            curZone = zoneCalculator.getZoneForHr(currentHeartRate);
        }
    }

    private void updateAverageZone() {
        // Gated on the current reading, not the average, so a zero reading leaves avgZone
        // unchanged.
        if (currentHeartRate > 0 && userSettings.MaxHeartRate > 0) {
            avgZone = zoneCalculator.getZoneForHr(averageHeartRate);
        }
    }

    private void updateMaxZone() {
        if (maxHeartRate > 0 && userSettings.MaxHeartRate > 0) {
            maxZone = zoneCalculator.getZoneForHr(maxHeartRate);
        }
    }

    private void updateAverageHeartRate() {
        // Zero readings are excluded. Example: readings 120, 0 and 131 give 251 / 2 = 125 after
        // integer truncation.
        if (currentHeartRate > 0) {
            numSamples += 1;
            accumRate += currentHeartRate;
            averageHeartRate = (int) (accumRate / numSamples);
        }
    }

    /**
     * Outside startWorkout, this is the only place the speaking flag is cleared; until then, only
     * forced speech gets through.
     */
    public void resetSpeaking() {
        isSpeaking.set(false);
    }

    @SuppressWarnings("deprecation")
    private void speak(String text) {
        speak(text, false);
    }

    /**
     * Speaks only with stats enabled, both speech objects set, a membership other than FREE, and
     * either no speech in flight or a forced call. Utterances are queued behind any current speech
     * at the configured volume.
     */
    @SuppressWarnings("deprecation")
    private void speak(String text, boolean ignoreSpeakingState) {
        if (ttsSettings.statsEnabled && textToSpeech != null && audioManager != null && userSettings.Membership != MembershipTypeAndroid.FREE
                && (!isSpeaking.getAndSet(true) || ignoreSpeakingState)) {
            lastVoiceFeedbackSecond = activeSeconds;
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Double.toString(ttsSettings.feedbackVolume));
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "WorkoutInfoManager");
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);
        }
    }

    /**
     * Used for both the per-second notification and the pause and resume notification updates.
     */
    private String formatHeartRateText() {
        return String.format(heartRateFormat, currentHeartRate);
    }
}

/*
 * Writes each usable workout to the Google Fit History API. A workout's active span runs from
 * startDate for activeSeconds; its heart rate samples become timed points inside that span, and
 * its calories become one point covering all of it. Both data sources are built once per call and
 * shared by every workout. For each workout the order is fixed: delete stored heart rate and
 * calorie data over the span, then insert heart rates, then calories, each awaited in turn. Insert
 * failures are only logged, so one failing workout does not stop the rest.
 */
package co.lantavio.motifit.helpers;

import android.content.res.Resources;

import co.lantavio.motifit.R;
import co.lantavio.motifit.data.WorkoutSummary;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Saves workouts to Google Fit: the heart rate samples spread over the workout's active time, and
 * the burned calories as one interval. What this app saved before over the same time is replaced,
 * so saving a workout again leaves no duplicates. Blocks until Google Fit answers: call it off the
 * main thread.
 */
public class GoogleFitSaver {

    public static void saveWorkouts(List<WorkoutSummary> workouts, GoogleApiClient client, String appPackageName, Resources resources) {
        String appName = resources.getString(R.string.app_name);
        DataSource heartRateSource = new DataSource.Builder()
                .setAppPackageName(appPackageName)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName(appName + " - heart rate")
                .setType(DataSource.TYPE_RAW)
                .build();
        DataSource caloriesSource = new DataSource.Builder()
                .setAppPackageName(appPackageName)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setName(appName + " - calories")
                .setType(DataSource.TYPE_RAW)
                .build();

        for (WorkoutSummary workout : workouts) {
            // Without a start date there is no time base, and zero or negative active time would
            // give an empty or reversed span, so such workouts are passed over.
            if (workout.startDate == null || workout.activeSeconds <= 0) {
                continue;
            }
            long startTime = workout.startDate.getTime();
            // The 1000L makes the product a long; 1800 active seconds give endTime = startTime +
            // 1,800,000 ms.
            long endTime = startTime + workout.activeSeconds * 1000L;

            // Samples are taken evenly over the active time; zero means no reading and is left out.
            DataSet heartRates = DataSet.create(heartRateSource);
            int sampleCount = workout.heartRateSamples.size();
            for (int i = 0; i < sampleCount; i++) {
                int bpm = workout.heartRateSamples.get(i);
                if (bpm > 0) {
                    // Sample i sits at startTime + span * i / count, multiplied before dividing so
                    // integer division loses little. A span of 1,800,000 ms with 4 samples gives
                    // offsets 0, 450,000, 900,000 and 1,350,000, so the last sample falls before
                    // endTime. Skipped zero samples still use up their index, so the gaps stay in
                    // place.
                    DataPoint point = heartRates.createDataPoint()
                            .setTimestamp(startTime + (endTime - startTime) * i / sampleCount, TimeUnit.MILLISECONDS);
                    point.getValue(Field.FIELD_BPM).setFloat(bpm);
                    heartRates.add(point);
                }
            }
            DataSet calories = DataSet.create(caloriesSource);
            DataPoint caloriesPoint = calories.createDataPoint()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
            caloriesPoint.getValue(Field.FIELD_CALORIES).setFloat(workout.caloriesBurned);
            calories.add(caloriesPoint);

            DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .addDataType(DataType.TYPE_HEART_RATE_BPM)
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .build();
            // The delete is awaited before any insert, so it cannot remove the points written
            // next; its own status is not checked.
            Fitness.HistoryApi.deleteData(client, deleteRequest).await();
            // An empty heart rate set is not sent, while the calorie point is written even when no
            // sample had a reading.
            if (!heartRates.isEmpty()) {
                logFailure(workout, Fitness.HistoryApi.insertData(client, heartRates).await());
            }
            logFailure(workout, Fitness.HistoryApi.insertData(client, calories).await());
        }
    }

    /**
     * Success is silent; a failure is logged at info level, the lowest level RemoteLogTree keeps.
     */
    private static void logFailure(WorkoutSummary workout, Status status) {
        if (!status.isSuccess()) {
            Timber.i("GF - saving workout %s failed: %s", workout.id, status.getStatusMessage());
        }
    }
}

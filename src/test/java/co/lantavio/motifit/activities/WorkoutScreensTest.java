/*
 * Robolectric tests that build the workout, workout details, heart rate settings and voice
 * feedback settings activities from explicit intents and compare what the views show with stored
 * data or string resources. Where a screen fills itself in after setup, waitFor polls until a view
 * has content before anything is asserted. Stored state, whether a workout row in the content
 * provider or the volume in the data manager, is written before its activity is built, so that the
 * activity loads it.
 */
package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifitshared.common.Utils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen of the workout and its settings opens from the intent its caller builds and shows
 * what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutScreensTest {

    /**
     * The Robolectric application serves as the Context for intents and resources. The settings
     * test casts it to MotiFitApplication to reach its data manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** MainActivity's drawer entry: with no workout running, the screen offers Start and Cancel. */
    @Test
    public void workoutScreenOffersStartWhenNoWorkoutRuns() throws Exception {
        final Activity activity = Robolectric.buildActivity(WorkoutActivity.class,
                new Intent(app, WorkoutActivity.class)).setup().get();
        final Button start = activity.findViewById(R.id.btnWorkoutStartOrPause);
        // The button is polled for visibility rather than read at once, because the screen may
        // show it only after its setup work finishes.
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.btn_start_workout), start.getText().toString());
        assertEquals(app.getString(R.string.btn_cancel_workout),
                ((Button) activity.findViewById(R.id.btnWorkoutCancelOrDone)).getText().toString());
    }

    /** MainActivity.openDetails: the stored workout's values fill the summary. */
    @Test
    public void detailsScreenShowsStoredWorkout() throws Exception {
        ContentValues workout = new ContentValues();
        workout.put("AccountName", "");
        workout.put("State", "COMPLETED");
        workout.put("StartDate", Utils.toStorageDateFormat(new Date()));
        workout.put("LastModifiedDate", Utils.toStorageDateFormat(new Date()));
        workout.put("WorkoutType", "Running");
        // 3723 seconds is 1 h, 2 min and 3 s, which the summary is expected to show as "01:02:03".
        workout.put("ActiveSeconds", 3723);
        workout.put("kCalBurned", 412);
        workout.put("AvgHeartRate", 131);
        workout.put("MaxHeartRate", 171);
        // The insert returns the new row's URI, and parseId reads the id from its last segment.
        // The id is then passed to the screen as an int extra.
        int id = (int) ContentUris.parseId(app.getContentResolver().insert(WorkoutContentProvider.WORKOUTS_URI, workout));

        Intent intent = new Intent(app, DetailsActivity.class);
        intent.putExtra("ARG_WORKOUT_ID", id);
        final Activity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        final TextView duration = activity.findViewById(R.id.txtDuration);
        // An empty duration text means the summary has not been filled yet. The assertions below
        // depend on waiting for it.
        waitFor(() -> duration.getText().length() > 0);
        assertEquals("01:02:03", duration.getText().toString());
        assertEquals("412", ((TextView) activity.findViewById(R.id.txtCaloriesBurned)).getText().toString());
        assertEquals("171", ((TextView) activity.findViewById(R.id.txtMaxRate)).getText().toString());
    }

    /** UserSettingsActivity's entries open the heart rate and the voice feedback settings. */
    @Test
    public void settingsScreensShowStoredSettings() {
        // This is the same data manager the heart rate screen reads from, so the expected maximum
        // is whatever it computes now, whichever formula is stored.
        UserDataManager settings = ((MotiFitApplication) app).getDataManager();
        Activity heartRate = Robolectric.buildActivity(HeartRateSettingsActivity.class,
                new Intent(app, HeartRateSettingsActivity.class)).setup().get();
        assertEquals(Integer.toString(settings.getEffectiveMaxHeartRate()),
                ((TextView) heartRate.findViewById(R.id.txtMaxHeartRate)).getText().toString());

        // The volume is set before the screen is built, so the screen loads 0.4 and the summary
        // shows it as the whole percentage 40.
        settings.setVolume(0.4);
        Activity voice = Robolectric.buildActivity(VoiceFeedbackSettingsActivity.class,
                new Intent(app, VoiceFeedbackSettingsActivity.class)).setup().get();
        assertEquals(String.format(app.getString(R.string.pref_voice_feedback_summary_volume), 40),
                ((TextView) voice.findViewById(R.id.txtVoiceFeedbackVolumeSummary)).getText().toString());
    }
}

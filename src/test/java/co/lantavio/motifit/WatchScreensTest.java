package co.lantavio.motifit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.widget.TextView;

import co.lantavio.motifit.activities.WearDetailsActivity;
import co.lantavio.motifit.activities.WearMainActivity;
import co.lantavio.motifit.activities.WearOnboardingActivity;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.common.WorkoutZone;


import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The watch app's screens and pages, each opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MotiFitWearApplication.class, qualifiers = "w240dp-h240dp-round")
public class WatchScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstRunOnboardingAsksForTheSensorAndItsLastPageOpensTheMainScreen() {
        WearMainActivity main = Robolectric.buildActivity(WearMainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent onboarding = shadowOf(app).getNextStartedActivity();
        assertEquals(WearOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        WearOnboardingActivity activity =
                Robolectric.buildActivity(WearOnboardingActivity.class, onboarding).setup().get();
        activity.findViewById(R.id.btnOnboardingAllowSensor).performClick();
        assertEquals(Manifest.permission.BODY_SENSORS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ((GridViewPager) activity.findViewById(R.id.onboardingPager)).setCurrentItem(0, 1);
        activity.findViewById(R.id.btnOnboardingDone).performClick();
        assertTrue(prefs.getBoolean("PREFS_ONBOARDING_DONE", false));
        assertEquals(WearMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsScreenShowsTheSummaryAndOkClosesIt() {
        Intent intent = new Intent(app, WearDetailsActivity.class).putExtra("ARG_WORKOUT_DETAILS", workout(true))
                .putExtra("ARG_WORKOUT_AVG_ZONE_NAME", "Endurance");
        WearDetailsActivity activity = Robolectric.buildActivity(WearDetailsActivity.class, intent).setup().get();
        assertEquals("00:30:00", ((TextView) activity.findViewById(R.id.txtDetailsDurationValue)).getText().toString());
        assertEquals("Endurance", ((TextView) activity.findViewById(R.id.txtDetailsAvgZoneValue)).getText().toString());
        assertEquals("312", ((TextView) activity.findViewById(R.id.txtDetailsCaloriesValue)).getText().toString());

        activity.findViewById(R.id.btnDetailsOk).performClick();
        assertTrue(activity.isFinishing());
    }

    private static WorkoutDataWearMessage workout(boolean completed) {
        Map<WorkoutZone, Integer> percents = new HashMap<>();
        for (WorkoutZone zone : WorkoutZone.values()) {
            percents.put(zone, 20);
        }
        return new WorkoutDataWearMessage(7, true, false, completed, new Date(), 1800, 140, 132, 165, 312,
                "Running", WorkoutZone.ENDURANCE, WorkoutZone.ENDURANCE, WorkoutZone.HARDCORE, percents, 70);
    }
}

/*
 * Opens each watch activity on its own under MotiFitWearApplication on a 240dp round screen, using
 * intents shaped like the ones the app sends. Started activities and requested permissions are
 * read from the shadows, and results are checked in the default shared preferences. In the
 * workout-page test, a GoogleApiClient in the same process plays the phone: it sends workout data
 * to the watch and records the message paths the watch sends back. workout() builds the sample
 * message that the workout and details tests both use.
 */
package co.lantavio.motifit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.TextView;

import co.lantavio.motifit.activities.WearDetailsActivity;
import co.lantavio.motifit.activities.WearMainActivity;
import co.lantavio.motifit.activities.WearOnboardingActivity;
import co.lantavio.motifit.activities.WearWorkoutActivity;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.common.WorkoutZone;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The watch app's screens and pages, each opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MotiFitWearApplication.class, qualifiers = "w240dp-h240dp-round")
public class WatchScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstRunOnboardingAsksForTheSensorAndItsLastPageOpensTheMainScreen() {
        // Only create() is run. With the onboarding flag unset, the main screen finishes there and
        // starts onboarding instead.
        WearMainActivity main = Robolectric.buildActivity(WearMainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent onboarding = shadowOf(app).getNextStartedActivity();
        assertEquals(WearOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        WearOnboardingActivity activity =
                Robolectric.buildActivity(WearOnboardingActivity.class, onboarding).setup().get();
        activity.findViewById(R.id.btnOnboardingAllowSensor).performClick();
        // The allow-sensor button requests BODY_SENSORS as the first permission of its request.
        assertEquals(Manifest.permission.BODY_SENSORS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ((GridViewPager) activity.findViewById(R.id.onboardingPager)).setCurrentItem(0, 1);
        // Done on the last page sets the onboarding flag, starts the main screen and finishes
        // onboarding.
        activity.findViewById(R.id.btnOnboardingDone).performClick();
        assertTrue(prefs.getBoolean("PREFS_ONBOARDING_DONE", false));
        assertEquals(WearMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenLooksForAWorkoutThenOffersTheAppOnThePhone() {
        // The flag skips the redirect to onboarding seen in the test above.
        prefs.edit().putBoolean("PREFS_ONBOARDING_DONE", true).commit();
        ActivityController<WearMainActivity> controller = Robolectric.buildActivity(WearMainActivity.class).setup();
        WearMainActivity activity = controller.get();
        // Right after setup the screen is still checking for a phone workout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayoutCheckingForPhoneWorkout).getVisibility());

        // Six seconds of looper time pass with no phone workout, which moves the screen on to
        // asking for one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayoutPleaseStartWorkoutOnPhone).getVisibility());
        assertTrue(activity.findViewById(R.id.btnMainOpenOnPhone).isEnabled());
        // Here the upgrade layout is GONE, while other checks in these tests expect INVISIBLE for
        // a hidden layout.
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayoutPleaseUpgrade).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void workoutPagesShowThePhoneDataToggleIntensityAndPauseTheWorkout() throws InterruptedException {
        // Collects the path of every message that reaches the listener.
        final List<String> sent = new ArrayList<>();
        // A client in the same process stands in for the phone, both as sender and as receiver.
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        Wearable.MessageApi.addListener(phone, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent event) {
                sent.add(event.getPath());
            }
        });
        // Id 7 matches the id inside the sample message, so the check below cannot tell which
        // source the screen used.
        Intent intent = new Intent(app, WearWorkoutActivity.class).putExtra("ARG_WORKOUT_ID", 7L)
                .putExtra("ARG_WORKOUT_IS_ON_PHONE", true);
        WearWorkoutActivity activity = Robolectric.buildActivity(WearWorkoutActivity.class, intent).setup().get();
        // The workout data is sent as JSON bytes on the update path to the node named "local".
        Wearable.MessageApi.sendMessage(phone, "local", MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE,
                WorkoutDataWearMessage.toJson(workout(false)).getBytes());
        // One second of looper time lets the message reach the screen before its data is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(7, activity.getWorkoutData().WorkoutId);

        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.pager);
        // Tapping the halo view turns the halo setting on. Tapping the zone view on column 1 does
        // the same for the zone setting.
        activity.findViewById(R.id.wearHaloView).performClick();
        assertTrue(prefs.getBoolean(MotifitConstants.PREFS_WATCH_SHOW_INTENSITY_HALO_KEY, false));
        pager.setCurrentItem(0, 1);
        activity.findViewById(R.id.wearZoneView).performClick();
        assertTrue(prefs.getBoolean(MotifitConstants.PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY, false));

        // Column 2 holds the pause and resume buttons; with the sample data, pause is enabled and
        // resume is not.
        pager.setCurrentItem(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.btnWearPause).isEnabled());
        assertFalse(activity.findViewById(R.id.btnWearResume).isEnabled());
        activity.findViewById(R.id.btnWearPause).performClick();
        // Each message is sent from a thread of its own, which hands it to the main looper.
        for (int i = 0; i < 200 && !sent.contains(MotifitConstants.MESSAGE_PATH_TO_PHONE_PAUSE); i++) {
            // Up to 200 rounds of a 10 ms sleep followed by draining the main looper, about two
            // seconds in all, for the pause path to arrive.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the message lists every path received.
        assertTrue(sent.toString(), sent.contains(MotifitConstants.MESSAGE_PATH_TO_PHONE_PAUSE));
    }

    @Test
    public void detailsScreenShowsTheSummaryAndOkClosesIt() {
        // The details screen takes the whole message as an extra, plus the average zone's name as
        // a separate string.
        Intent intent = new Intent(app, WearDetailsActivity.class).putExtra("ARG_WORKOUT_DETAILS", workout(true))
                .putExtra("ARG_WORKOUT_AVG_ZONE_NAME", "Endurance");
        WearDetailsActivity activity = Robolectric.buildActivity(WearDetailsActivity.class, intent).setup().get();
        // 1800 seconds in the sample message are shown as 00:30:00.
        assertEquals("00:30:00", ((TextView) activity.findViewById(R.id.txtDetailsDurationValue)).getText().toString());
        assertEquals("Endurance", ((TextView) activity.findViewById(R.id.txtDetailsAvgZoneValue)).getText().toString());
        // 312 comes from the sample message's calorie value.
        assertEquals("312", ((TextView) activity.findViewById(R.id.txtDetailsCaloriesValue)).getText().toString());

        activity.findViewById(R.id.btnDetailsOk).performClick();
        assertTrue(activity.isFinishing());
    }

    private static WorkoutDataWearMessage workout(boolean completed) {
        // Every zone gets 20 percent.
        Map<WorkoutZone, Integer> percents = new HashMap<>();
        for (WorkoutZone zone : WorkoutZone.values()) {
            percents.put(zone, 20);
        }
        // The same message serves both tests. 1800 and 312 are the values the details test reads
        // back as 00:30:00 and 312.
        return new WorkoutDataWearMessage(7, true, false, completed, new Date(), 1800, 140, 132, 165, 312,
                "Running", WorkoutZone.ENDURANCE, WorkoutZone.ENDURANCE, WorkoutZone.HARDCORE, percents, 70);
    }
}

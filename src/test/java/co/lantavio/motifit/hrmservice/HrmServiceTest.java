/*
 * Runs a whole workout through HrmManager and HrmService under Robolectric, with the service
 * feeding its own fake sensors, then checks what reached the workout content provider. The manager
 * starts the service, and the test builds it from that same intent before it scans, connects,
 * starts the workout, steps the fake clock and finishes. The Listener and the provider queries are
 * the only view into progress, so each stage is awaited before the next. At the end the service is
 * destroyed, and no thread may still run its code.
 */
package co.lantavio.motifit.hrmservice;

import static co.lantavio.motifit.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import co.lantavio.motifit.callback.HrmListener;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutZone;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.lantavio.motifit.hrmservice")
public class HrmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service's own fake sensors (emulator mode) feed a five-minute workout, driven as the app does. */
    @Test
    public void fakeSensorWorkoutIsRecorded() throws Exception {
        // Set before the manager or service exists, so both see the emulator-style build under
        // which, as the test's note says, the service uses fake sensors.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        final HrmManager manager = new HrmManager(app);
        final Listener listener = new Listener();
        manager.setHrmListener(listener);
        // Robolectric only records startService, so the intent the manager sent is taken here,
        // checked, and used to create and start the service by hand.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HrmService.class.getName(), started.getComponent().getClassName());
        final ServiceController<HrmService> service = Robolectric.buildService(HrmService.class, started).create().startCommand(0, 1);

        manager.start();
        // The service answers on its own threads, which the last check looks for, so the
        // listener's fields are volatile and each stage is polled with waitFor.
        waitFor(() -> listener.scanComplete);
        manager.connectToSensor("Steady HRM");
        waitFor(manager::isSensorConnected);
        assertEquals("Steady HRM", manager.getSensorName());

        // The fake sensors read between 60 and the user's max heart rate: a max of 60 gives a steady 60.
        final Map<WorkoutZone, Integer> zoneStarts = new EnumMap<>(WorkoutZone.class);
        zoneStarts.put(WorkoutZone.WARM_UP, 0);
        zoneStarts.put(WorkoutZone.FITNESS, 40);
        zoneStarts.put(WorkoutZone.ENDURANCE, 55);
        zoneStarts.put(WorkoutZone.HARDCORE, 65);
        zoneStarts.put(WorkoutZone.RED_LINE, 75);
        final UserSettings user = new UserSettings("runner@example.org", true, 40f, 220.0, false, 60, 50, 1.0,
                MembershipTypeAndroid.PRO, zoneStarts, new EnumMap<WorkoutZone, String>(WorkoutZone.class),
                HeartRateIntensityFormula.PERCENT_OF_MHR);
        manager.startWorkout("Running", user, new TtsSettings());
        // Requiring exactly one workout row keeps workoutValue, which reads the first row, pointed
        // at this workout.
        waitFor(() -> count(WorkoutContentProvider.WORKOUTS_URI) == 1 && listener.heartRate() == 60);

        // Thirty seconds at a time, each step waiting for a sensor reading and a workout tick.
        for (int i = 0; i < 10; i++) {
            // Counts are taken before the clock moves, so the wait demands a new tick and a new
            // reading caused by this step.
            final int ticks = count(WorkoutContentProvider.WORKOUT_TICKS_URI);
            final int readings = listener.readings;
            // Ten steps of 30 seconds make the 300 active seconds asserted below.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            waitFor(() -> count(WorkoutContentProvider.WORKOUT_TICKS_URI) > ticks && listener.readings > readings);
        }
        manager.finishWorkout();
        waitFor(() -> "COMPLETED".equals(workoutValue("State")));

        assertEquals("Steady HRM", workoutValue("HeartMonitor"));
        assertEquals("300", workoutValue("ActiveSeconds"));
        assertEquals("60", workoutValue("AvgHeartRate"));
        assertEquals("60", workoutValue("MaxHeartRate"));
        assertEquals("100", workoutValue("PctInEndurance"));
        assertEquals("0", workoutValue("PctInFitness"));
        assertEquals("0", workoutValue("PctInHardcore"));
        // Male, 40 years, 220 lb (99.8 kg), 60 bpm for 5 minutes: 12.7 kcal.
        assertEquals("12", workoutValue("kCalBurned"));
        // Aggregates in the projection give one row: the tick count and the lowest and highest
        // heart rate over all ticks.
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUT_TICKS_URI,
                new String[]{"COUNT(*)", "MIN(CurHeartRate)", "MAX(CurHeartRate)"}, null, null, null)) {
            c.moveToFirst();
            // The check is at least 300, not exactly 300, so ticks beyond one per active second
            // still pass.
            assertTrue("one tick per active second", c.getInt(0) >= 300);
            assertEquals(60, c.getInt(1));
            assertEquals(60, c.getInt(2));
        }
        manager.disconnect();
        // Runs what is queued on the main looper after the disconnect, before the service is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();

        // Destroyed, the service leaves none of its threads running.
        service.destroy();
        // A thread counts as left over while any of its frames is in an inner class of HrmService
        // (the name after $) or in a class whose name starts with WorkoutInfoManager.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames ->
                java.util.Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(HrmService.class.getName() + "$")
                        || f.getClassName().startsWith(WorkoutInfoManager.class.getName()))));
    }

    private String workoutValue(String column) {
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI,
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static class Listener implements HrmListener {
        volatile boolean scanComplete;
        volatile int readings;
        volatile HrmSensor sensor;

        /**
         * Gives 0 before the first reading, so the wait at the workout start cannot pass early.
         */
        int heartRate() {
            return sensor == null ? 0 : sensor.getHeartRate();
        }

        @Override
        public void onSensorDataReceived(HrmSensor sensor) {
            this.sensor = sensor;
            readings++;
        }

        @Override
        public void onHrmConnected(String message) {
        }

        @Override
        public void onHrmDisconnected(String message) {
        }

        @Override
        public void onSensorsDiscovered(List<HrmSensor> sensors) {
        }

        @Override
        public void onScanComplete() {
            scanComplete = true;
        }
    }
}

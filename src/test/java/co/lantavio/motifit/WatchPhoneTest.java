/*
 * Drives the phone app and the watch app end to end in one Robolectric process, with the test
 * acting as the system. It watches the shadow application's queues of started services and
 * activities and builds each requested component itself. Heart rates are injected through the
 * heart-rate sensor on the shadow SensorManager. Outcomes are read back from the workout content
 * provider, the default shared preferences, the debug-log table and the shadow log. Any step that
 * waits on the apps' background threads goes through waitFor, which advances the main looper and
 * sleeps in real time in turn until its condition holds.
 */
package co.lantavio.motifit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.activities.UserSettingsActivity;
import co.lantavio.motifit.activities.WearDetailsActivity;
import co.lantavio.motifit.activities.WearMainActivity;
import co.lantavio.motifit.activities.WearWorkoutActivity;
import co.lantavio.motifit.activities.WorkoutActivity;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifit.services.WatchHrmService;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone app and the watch app together, joined by the data layer in this process. The test
 * does the host's part: it creates the services and activities that the apps start.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchPhoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The watch service registers on this one SensorManager, so adding the heart-rate sensor here
     * is what gives the watch a sensor in a test.
     */
    private final SensorManager watchSensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Not attached until a test adds it to watchSensors. The same instance is the source of
     * injected events, so those events reach listeners registered for this sensor.
     */
    private final Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);

    /** The phone's scan lists the watch once it has a heart-rate sensor; picking it runs the workout on its rates. */
    @Test
    public void watchHeartRateSensorIsListedPickedAndDrivesThePhoneWorkout() throws Exception {
        // Bluetooth is set up first, and the first HrmService requested by the app is already
        // running when this returns.
        WorkoutActivity phone = openWorkoutScreen();

        // No heart-rate sensor on the watch: the scan finds nothing.
        phone.findViewById(R.id.btnWorkoutStartOrPause).performClick();
        // The start click opens the sensor dialog; sensorList waits for that fragment before
        // returning its list.
        ListView list = sensorList(phone);
        // With no sensor on the watch, the single row is the "tap to scan again" entry.
        waitFor(() -> list.getCount() == 1);
        assertEquals(app.getString(R.string.pref_sensor_tap_to_scan_again), sensorName(list, 0));

        // With one, scanning again lists the watch by its model.
        shadowOf(watchSensors).addSensor(heartRate);
        // Row 0 is still the scan-again entry, so this click starts a new scan that can now find
        // the added sensor.
        click(list, 0);
        waitFor(() -> list.getCount() == 1 && Build.MODEL.equals(sensorName(list, 0)));

        // 123 is the rate fed through the watch sensor; the next line waits until the newest tick
        // row (highest _id) holds it, compared as the string "123".
        startWorkoutOnTheWatchSensor(phone, list, 123);
        waitFor(() -> "123".equals(query(WorkoutContentProvider.WORKOUT_TICKS_URI, "CurHeartRate")));
        // The workout row records the picked sensor under its listed name, Build.MODEL.
        assertEquals(Build.MODEL, query(WorkoutContentProvider.WORKOUTS_URI, "HeartMonitor"));
        phone.findViewById(R.id.btnWorkoutCancelOrDone).performClick();
        // Done ends the workout, and the newest workout row moves to COMPLETED.
        waitFor(() -> "COMPLETED".equals(query(WorkoutContentProvider.WORKOUTS_URI, "State")));
    }

    /** Restarted by the system with no intent, the watch's heart-rate service still starts on the phone's next request. */
    @Test
    public void watchHeartRateServiceRestartedWithNoIntentStartsOnRequest() throws Exception {
        shadowOf(watchSensors).addSensor(heartRate);
        // The service is built and given a start with a null intent and startId 1, as the system
        // does when it restarts a service on its own.
        WatchHrmService watch = Robolectric.buildService(WatchHrmService.class).create().get();
        watch.onStartCommand(null, 0, 1);
        // The phone-side request only queues an intent on the shadow application; the next line
        // hands that intent to the same service instance with startId 2.
        WatchHrmService.start(app, "phone");
        watch.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Passes only if the service still registers as a sensor listener after the earlier
        // null-intent start.
        waitFor(() -> shadowOf(watchSensors).hasListener(watch));
    }

    /** A workout on the phone opens the watch's workout screen, is paused and resumed there, and ends in its details. */
    @Test
    public void phoneWorkoutRunsOnTheWatchScreens() throws Exception {
        // With this flag unset, WearMainActivity finishes and opens onboarding instead of its main
        // screen.
        prefs.edit().putBoolean("PREFS_ONBOARDING_DONE", true).commit();
        shadowOf(watchSensors).addSensor(heartRate);
        WorkoutActivity phone = openWorkoutScreen();
        phone.findViewById(R.id.btnWorkoutStartOrPause).performClick();
        ListView list = sensorList(phone);
        waitFor(() -> list.getCount() == 1 && Build.MODEL.equals(sensorName(list, 0)));
        startWorkoutOnTheWatchSensor(phone, list, 131);

        // Kept as a controller so the main screen can be torn down at the end. It is built from
        // the intent the app started, not a fresh one.
        ActivityController<WearMainActivity> main =
                Robolectric.buildActivity(WearMainActivity.class, startedActivity(WearMainActivity.class)).setup();
        WearWorkoutActivity watch = Robolectric.buildActivity(WearWorkoutActivity.class,
                startedActivity(WearWorkoutActivity.class)).setup().get();
        // The watch screen's data comes from the phone, so the wait also covers that transfer; 131
        // is the rate injected above.
        waitFor(() -> watch.getWorkoutData() != null && watch.getWorkoutData().CurHeartRate == 131);
        // The count is captured first, and the next wait passes only once a later update raises
        // it, which shows updates keep flowing.
        final int seconds = watch.getWorkoutData().ActiveSeconds;
        waitFor(() -> watch.getWorkoutData().ActiveSeconds > seconds);

        ((GridViewPager) watch.findViewById(R.id.pager)).setCurrentItem(0, 2);
        // Column 2 of the pager holds the pause and resume buttons; they are clicked only once
        // enabled.
        waitFor(() -> watch.findViewById(R.id.btnWearPause).isEnabled());
        watch.findViewById(R.id.btnWearPause).performClick();
        // A pause on the watch must reach the phone, which writes PAUSED to the newest workout
        // row.
        waitFor(() -> "PAUSED".equals(query(WorkoutContentProvider.WORKOUTS_URI, "State")));
        waitFor(() -> watch.findViewById(R.id.btnWearResume).isEnabled());
        watch.findViewById(R.id.btnWearResume).performClick();
        waitFor(() -> "RUNNING".equals(query(WorkoutContentProvider.WORKOUTS_URI, "State")));

        phone.findViewById(R.id.btnWorkoutCancelOrDone).performClick();
        // Done on the phone makes an app start WearDetailsActivity; the test builds it from that
        // intent.
        WearDetailsActivity details = Robolectric.buildActivity(WearDetailsActivity.class,
                startedActivity(WearDetailsActivity.class)).setup().get();
        assertEquals("COMPLETED", query(WorkoutContentProvider.WORKOUTS_URI, "State"));
        details.findViewById(R.id.btnDetailsOk).performClick();
        assertTrue(details.isFinishing());
        // Tears down the main screen built earlier, so its lifecycle ends within the test.
        main.pause().stop().destroy();
    }

    /** Settings saved on the phone are stored on the watch, whose main screen then gates a FREE member. */
    @Test
    public void settingsReachTheWatchAndAFreeMemberSeesOnlyTheUpgradePrompt() throws Exception {
        // The values are written through the app's data manager before the settings screen opens.
        UserDataManager settings = ((MotiFitApplication) app).getDataManager();
        // 40 * 365 + 20 = 14620 days before now is a little over 40 years of 365 days. This keeps
        // the computed age at 40 or just above despite leap days, within the 1 tolerance checked
        // below.
        settings.setBirthDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40 * 365 + 20)));
        settings.setMale(false);
        settings.setMetric(true);
        settings.setWeight(61);
        settings.setMaxHeartRate(185);
        settings.setCustomHrZonesEnabled(true);
        settings.setZoneLabel(1, "Stroll");
        settings.setMembership(MembershipTypeAndroid.FREE);
        // The settings screen is opened, HrmService is created as the app requests it, and only
        // then is the screen paused.
        ActivityController<UserSettingsActivity> phone = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        startService(HrmService.class);
        phone.pause();

        // Waits for the age key as the sign that the settings reached the watch; the other keys
        // are then asserted straight away.
        waitFor(() -> prefs.contains("PREFS_WATCH_AGE"));
        assertEquals(40f, prefs.getFloat("PREFS_WATCH_AGE", 0), 1f);
        assertFalse(prefs.getBoolean("PREFS_IS_MALE", true));
        assertTrue(prefs.getBoolean("PREFS_IS_METRIC", false));
        assertEquals(61f, prefs.getFloat("PREFS_WEIGHT", 0), 0.01f);
        assertEquals(185, prefs.getInt("PREFS_MAX_HEART_RATE", 0));
        assertEquals("Stroll", prefs.getString("PREFS_CUSTOM_HR_ZONE1_NAME", null));
        // Membership is stored as the enum's name.
        assertEquals("FREE", prefs.getString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", null));

        prefs.edit().putBoolean("PREFS_ONBOARDING_DONE", true).commit();
        WearMainActivity watch = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        // Six seconds of looper time carry the main screen past its phase of checking for a phone
        // workout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.mainLayoutPleaseUpgrade).getVisibility());
        // For a FREE member the other two layouts are INVISIBLE, not GONE, and the open-on-phone
        // button is disabled.
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.mainLayoutCheckingForPhoneWorkout).getVisibility());
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.mainLayoutPleaseStartWorkoutOnPhone).getVisibility());
        assertFalse(watch.findViewById(R.id.btnMainOpenOnPhone).isEnabled());
    }

    /** With no workout on the phone the watch offers to open the phone app; its log and analytics lines reach the phone. */
    @Test
    public void watchOpensThePhoneAppAndLogsToThePhone() throws Exception {
        // HrmService runs with no workout, so the watch's check finds none.
        Robolectric.buildService(HrmService.class).create().startCommand(0, 1);
        prefs.edit().putBoolean("PREFS_ONBOARDING_DONE", true).commit();
        ActivityController<WearMainActivity> controller = Robolectric.buildActivity(WearMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(controller.get().findViewById(R.id.btnMainOpenOnPhone).isEnabled());
        controller.get().findViewById(R.id.btnMainOpenOnPhone).performClick();
        // Waits until an app starts MainActivity, meaning the phone app was opened; the intent
        // itself is not used.
        startedActivity(MainActivity.class);

        waitFor(() -> {
            // Expects exactly one debug-log row with this message. A second matching row fails the
            // check as surely as none.
            try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.DEBUG_LOGS_URI, null,
                    "Message LIKE ?", new String[]{"W: MA - start on phone clicked"}, null)) {
                return c.getCount() == 1;
            }
        });
        boolean analytics = false;
        // Scans every line logged under the GAv4 tag for the watch's model name; one match is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            analytics |= item.msg.contains("WatchName_" + Build.MODEL);
        }
        assertTrue(analytics);
        controller.pause().stop().destroy();
    }

    private WorkoutActivity openWorkoutScreen() throws Exception {
        // Bluetooth LE support and an enabled default adapter are in place before the activity is
        // built, because setup() runs its creation at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WorkoutActivity phone = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        startService(HrmService.class);
        // The start button is shown only after work that setup() does not finish, so this waits
        // for it.
        waitFor(() -> phone.findViewById(R.id.btnWorkoutStartOrPause).isShown());
        return phone;
    }

    /** Picks the listed watch: the phone has it report its rates, then starts the first workout type. */
    private void startWorkoutOnTheWatchSensor(Activity phone, ListView list, int rate) throws Exception {
        // Picking the watch row makes the phone ask for WatchHrmService, which startService then
        // creates.
        click(list, 0);
        WatchHrmService watch = startService(WatchHrmService.class);
        // The event is sent only after the service registers, since sendSensorEventToListeners
        // reaches registered listeners only.
        waitFor(() -> shadowOf(watchSensors).hasListener(watch));
        shadowOf(watchSensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(heartRate).setValues(new float[]{rate}).build());
        // The listed sensor shows the injected rate once it has travelled from the watch to the
        // phone.
        waitFor(() -> ((HrmSensor) list.getAdapter().getItem(0)).getHeartRate() == rate);

        DialogFragment dialog = (DialogFragment) phone.getFragmentManager().findFragmentByTag("HrSensorDialogFragment");
        // The dialog on top is recorded before OK, so the wait below can tell when a new one (the
        // workout type list) appears.
        android.app.Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getDialog().findViewById(R.id.btnSensorDialogOk).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        // Item 0 is the first workout type; the Done label below shows the workout is running.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        android.widget.Button done = phone.findViewById(R.id.btnWorkoutCancelOrDone);
        waitFor(() -> app.getString(R.string.btn_done_workout).equals(done.getText().toString()));
    }

    /**
     * Waits for the tagged dialog fragment, then looks it up again, because the lambda cannot hand
     * the fragment back.
     */
    private static ListView sensorList(Activity activity) throws Exception {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("HrSensorDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrSensorDialogFragment");
        return (ListView) dialog.getDialog().findViewById(R.id.listViewSensors);
    }

    /**
     * Rows are cast to HrmSensor, so the adapter must hold only sensors.
     */
    private static String sensorName(ListView list, int position) {
        return ((HrmSensor) list.getAdapter().getItem(position)).getName();
    }

    /** Taps a row of the sensor list. */
    private static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The row view comes from the adapter, so the click carries a real view and the adapter's
        // id for that position.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Creates the service that the apps last asked to start, as the system does. */
    private <T extends android.app.Service> T startService(Class<T> type) throws Exception {
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Started services are read without being removed. The last match is kept, so the
            // newest request is used.
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent().getClassName().equals(type.getName())) started[0] = intent;
            }
            return started[0] != null;
        });
        // Each call builds a new service instance and gives it one start with flags 0 and startId
        // 1.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
    }

    /** Waits for an app to start the activity, and hands back its intent. */
    private Intent startedActivity(Class<? extends Activity> type) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each getNextStartedActivity removes an intent from the queue, so intents for other
            // activities seen before the match are lost. The loop stops at the first match, which
            // leaves later intents queued.
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null && started[0] == null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                // Intents without a component are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    private String query(Uri uri, String column) {
        // Sorting by _id DESC makes row 0 the newest. An empty table gives null, and values come
        // back as strings.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, "_id DESC")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the main looper until the condition holds, while the apps' own threads run in real time. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass advances the main looper by 50 ms of looper time and then sleeps 10 ms of real
        // time for the apps' threads. Up to 1000 passes give them at least 10 seconds of real
        // time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // One last check after the final pass fails with "condition not met".
        assertTrue("condition not met", condition.call());
    }
}

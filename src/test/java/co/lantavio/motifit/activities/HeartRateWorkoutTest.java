package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.waitFor;
import static co.lantavio.motifit.Looping.waitForNoActiveWorkout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifit.fragments.WorkoutHeartRateFragment;
import co.lantavio.motifit.fragments.WorkoutZoneFragment;
import co.lantavio.motifit.hrmservice.GattUuids;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A workout with a heart rate monitor, from the phone's start to the workout's details, through
 * the real HrmService, WorkoutInfoManager and WorkoutContentProvider. The service's clock is the
 * test's clock, so a workout's seconds pass when the main looper's time is moved on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.lantavio.motifit.hrmservice")
public class HeartRateWorkoutTest {

    private static final String PREFIX = "co.lantavio.motifit.";

    private final MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
    private final UserDataManager user = app.getDataManager();
    private ServiceController<HrmService> service;
    private ActivityController<WorkoutActivity> workoutScreen;
    private int startId;

    @Before
    public void returningUserOnTrial() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5")
                .putBoolean("PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT", true).commit();
        // The phone's speech engine has the US voice the service asks for.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /**
     * Ends the workout and waits for the service's worker to store it, so that the worker, which
     * runs on, writes nothing into the next test's database.
     */
    @After
    public void stopService() throws Exception {
        if (service != null) {
            app.sendBroadcast(new Intent(PREFIX + "ACTION_STOP_WORKOUT"), HrmService.BROADCAST_PERMISSION);
            waitForNoActiveWorkout(app);
            service.destroy();
        }
    }

    /**
     * Home's start button opens the workout screen. Start with no sensor opens the sensor dialog,
     * which lists the sensors the scan finds; picking one connects it, OK stores it as the
     * preferred sensor and the workout type dialog follows.
     */
    @Test
    public void startWithNoSensorPicksAndStoresOne() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        WorkoutActivity activity = openWorkoutFromHome();

        clickButton(activity, R.id.btnWorkoutStartOrPause);
        DialogFragment dialog = sensorDialog(activity);
        ListView list = dialog.getDialog().findViewById(R.id.listViewSensors);
        waitFor(() -> list.getCount() == 7);
        assertEquals("Steady HRM", rowText(list, 5, R.id.txtSensorName));

        clickRow(list, 5);
        Button ok = dialog.getDialog().findViewById(R.id.btnSensorDialogOk);
        waitFor(ok::isEnabled);
        assertEquals(app.getString(R.string.disconnect), rowText(list, 5, R.id.txtConnectOrDisconnect));
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Steady HRM", user.getPreferredSensor());
        assertEquals("Steady HRM", new UserDataManager(app).getPreferredSensor());
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_select_workout_type), shadowOf(types).getTitle().toString());
        assertEquals(WorkoutTypes.WORKOUT_TYPES.length + 1, shadowOf(types).getItems().length);
    }

    /**
     * A Bluetooth sensor the scan found but that does not answer: after 15 seconds the dialog
     * gives up the connection and tells the user it failed.
     */
    @Test
    public void sensorThatDoesNotAnswerFailsAfterFifteenSeconds() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        ListView list = scanFor(activity, monitor);
        int position = position(list, "Polar H7");

        monitor.inRange = false;
        clickRow(list, position);
        assertEquals(app.getString(R.string.connecting), rowText(list, position, R.id.txtConnectOrDisconnect));
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(before == ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(app.getString(R.string.pref_sensor_connection_failed), message(ShadowDialog.getLatestDialog()));
        assertFalse(activity.getHrmManager().isSensorConnected());
        assertFalse(((Button) sensorDialog(activity).getDialog().findViewById(R.id.btnSensorDialogOk)).isEnabled());

        // Back in range, a new tap connects it.
        assertEquals(app.getString(R.string.connect), rowText(list, position, R.id.txtConnectOrDisconnect));
        monitor.inRange = true;
        clickRow(list, position);
        waitFor(() -> activity.getHrmManager().isSensorConnected());
        assertEquals(app.getString(R.string.disconnect), rowText(list, position, R.id.txtConnectOrDisconnect));
    }

    /**
     * The Bluetooth path: the scan result lists the sensor, the GATT connection enables its heart
     * rate notifications, and the sensor dialog shows its readings, 8-bit and 16-bit, and the
     * battery level it reads.
     */
    @Test
    public void bluetoothSensorReadingsAndBatteryAreShown() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        ListView list = scanFor(activity, monitor);
        int position = position(list, "Polar H7");

        clickRow(list, position);
        waitFor(() -> rowText(list, position, R.id.txtConnectOrDisconnect).equals(app.getString(R.string.disconnect)));
        assertTrue(monitor.notifying());

        // 8-bit value, sensor contact and one RR interval (flags 0x16).
        monitor.beat(0x16, 72, 0x20, 0x03);
        assertEquals("72", rowText(list, position, R.id.txtHeartRate));
        // 16-bit value (flags 0x17); one above 255 tells the two formats apart.
        monitor.beat(0x17, 0x05, 0x01, 0x20, 0x03);
        assertEquals("261", rowText(list, position, R.id.txtHeartRate));

        // The battery is read two seconds after the notifications are on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(85, ((HrmSensor) list.getItemAtPosition(position)).getBatteryLevel());
        assertEquals(R.mipmap.ic_battery_80_grey600_24dp, shadowOf(((android.widget.ImageView) row(list, position)
                .findViewById(R.id.imageViewBatteryLevel)).getDrawable()).getCreatedFromResId());

        ((Button) sensorDialog(activity).getDialog().findViewById(R.id.btnSensorDialogOk)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Polar H7", user.getPreferredSensor());
    }

    /**
     * A sensor that also advertises a long element (a length byte of 128 or more) is listed, and
     * the scan goes on.
     */
    @Test
    public void sensorWithALongAdvertisedElementIsListed() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        // Service UUID 0x180D, then manufacturer data said to be 133 bytes long.
        monitor.advertisement = new byte[]{0x03, 0x03, 0x0D, 0x18, (byte) 0x85, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02, 0x03};
        WorkoutActivity activity = openWorkoutFromHome();
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        position(scanFor(activity, monitor), "Polar H7");
    }

    /**
     * The workout type dialog offers the six types and a custom one; a type starts the workout:
     * the service goes to the foreground with its notification, and the halo, the bar graph and
     * the zone page show the monitor's readings, updated each second.
     */
    @Test
    public void typeDialogStartsWorkoutShownLiveEachSecond() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        AlertDialog types = connect(activity, monitor);
        CharSequence[] items = shadowOf(types).getItems();
        assertEquals(7, items.length);
        assertEquals("   " + app.getString(R.string.workout_type_running), items[3].toString());
        assertEquals("   " + app.getString(R.string.workout_type_custom), items[6].toString());
        shadowOf(types).clickOnItem(3);
        waitForButtons(activity, R.string.btn_pause_workout);

        assertEquals("RUNNING", workoutValue("WorkoutType"));
        assertEquals("Polar H7", workoutValue("HeartMonitor"));
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());

        WorkoutZone zone = new WorkoutZoneCalculator(user.getZoneStarts()).getZoneForHr(130);
        View heartRatePage = fragmentView(activity, WorkoutHeartRateFragment.class);
        View zonePage = fragmentView(activity, WorkoutZoneFragment.class);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        String shown = "";
        for (int i = 0; i < 3; i++) {
            secondPasses(activity, monitor);
            showUpdate();
            String elapsed = Utils.secondsToHHMMSS(Integer.parseInt(workoutValue("ActiveSeconds")));
            assertFalse(elapsed.equals(shown));
            assertEquals(elapsed, text(heartRatePage, R.id.txtWorkoutDuration));
            assertEquals(elapsed, text(zonePage, zoneTimeId(zone)));
            shown = elapsed;
        }
        int calories = Integer.parseInt(workoutValue("kCalBurned"));
        List<String> halo = drawnText(heartRatePage.findViewById(R.id.workoutRing));
        assertTrue(halo.toString(), halo.contains("130"));
        assertTrue(halo.toString(), halo.contains(Integer.toString(calories)));
        assertTrue(halo.toString(), halo.contains(user.getZoneLabels().get(zone)));
        List<String> graph = drawnText(heartRatePage.findViewById(R.id.workoutBarGraph));
        assertTrue(graph.toString(), graph.contains(app.getString(R.string.title_avg_heart_rate_abbr) + ": 130"));
        assertTrue(graph.toString(), graph.contains(app.getString(R.string.title_max_heart_rate_abbr) + ": 130"));
        assertEquals("00:00:00", text(zonePage, zone == WorkoutZone.WARM_UP ? R.id.txtFitnessTime : R.id.txtWarmupTime));

        // A tap on the halo shows the intensity instead of the heart rate.
        heartRatePage.findViewById(R.id.workoutRing).performClick();
        int intensity = HeartRateIntensityFormula.calculateIntensity(user.getIntensityFormula(), 130,
                user.getEffectiveMaxHeartRate(), user.getRestingHeartRate());
        assertTrue(drawnText(heartRatePage.findViewById(R.id.workoutRing)).contains(intensity + "%"));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        assertEquals(String.format(app.getString(R.string.service_notification_workout_info_text), 130),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.btn_pause_workout), notification.actions[0].title.toString());
    }

    /**
     * Done completes the workout: it is stored COMPLETED with its final averages, zone
     * percentages and calories and a tick for each second, and its details open.
     */
    @Test
    public void doneCompletesWorkoutAndOpensItsDetails() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        shadowOf(connect(activity, monitor)).clickOnItem(0);
        waitForButtons(activity, R.string.btn_pause_workout);
        int id = Integer.parseInt(workoutValue("_id"));
        // Two minutes at 130, ten seconds at a time.
        for (int i = 0; i < 12; i++) {
            secondsPass(activity, monitor, 10);
        }

        clickButton(activity, R.id.btnWorkoutCancelOrDone);
        Intent details = nextStarted(DetailsActivity.class);
        assertEquals(id, details.getIntExtra("ARG_WORKOUT_ID", -1));
        assertTrue(details.getBooleanExtra("ARG_CAME_FROM_WORKOUT_ACTIVITY", false));

        WorkoutZone zone = new WorkoutZoneCalculator(user.getZoneStarts()).getZoneForHr(130);
        assertEquals("COMPLETED", workoutValue("State"));
        assertEquals("120", workoutValue("ActiveSeconds"));
        assertEquals("130", workoutValue("AvgHeartRate"));
        assertEquals("130", workoutValue("MaxHeartRate"));
        assertEquals("100", workoutValue(new String[]{"PctInWarmUp", "PctInFitness", "PctInEndurance",
                "PctInHardcore", "PctInRedLine"}[zone.ordinal()]));
        double weightKg = user.isUsingKilograms() ? user.getWeight() : Utils.lbsToKg(user.getWeight());
        int calories = Utils.calcCaloriesBurned(user.getAge(), weightKg, 130, 120, user.isMale(), user.getKcalCorrection());
        assertEquals(Integer.toString(calories), workoutValue("kCalBurned"));
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUT_TICKS_URI,
                new String[]{"COUNT(*)", "MIN(CurHeartRate)", "MAX(CurHeartRate)"}, "WorkoutId=" + id, null, null)) {
            c.moveToFirst();
            // One a second, and the final reading at Done.
            assertTrue(Integer.toString(c.getInt(0)), c.getInt(0) == 120 || c.getInt(0) == 121);
            assertEquals(130, c.getInt(1));
            assertEquals(130, c.getInt(2));
        }
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001));
        waitFor(() -> !activity.getHrmManager().isSensorConnected());

        DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        waitFor(() -> text(detailsActivity.getWindow().getDecorView(), R.id.txtDuration).equals("00:02:00"));
        assertEquals(Integer.toString(calories), text(detailsActivity.getWindow().getDecorView(), R.id.txtCaloriesBurned));
    }

    /**
     * Pause and resume by the buttons and by the notification's action; paused time does not
     * count. With auto-lock on, the controls lock after each; the lock and unlock buttons hide
     * and show them. Rotate turns the screen upside down and back; the turned screen shows the
     * paused workout.
     */
    @Test
    public void pauseResumeLockAndRotate() throws Exception {
        user.setWorkoutLocked(true);
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        shadowOf(connect(activity, monitor)).clickOnItem(2);
        waitForButtons(activity, R.string.btn_pause_workout);
        assertLocked(activity, true);
        clickButton(activity, R.id.btnWorkoutUnlock);
        assertLocked(activity, false);
        secondsPass(activity, monitor, 10);

        clickButton(activity, R.id.btnWorkoutStartOrPause);
        waitForButtons(activity, R.string.btn_resume_workout);
        assertEquals("PAUSED", workoutValue("State"));
        assertLocked(activity, true);
        int paused = Integer.parseInt(workoutValue("ActiveSeconds"));
        monitor.beat(0x00, 130);
        advance(Duration.ofSeconds(20));

        tapNotificationAction(R.string.btn_resume_workout);
        waitForButtons(activity, R.string.btn_pause_workout);
        secondsPass(activity, monitor, 10);
        // The 20 s paused are not counted.
        assertEquals(paused + 10, Integer.parseInt(workoutValue("ActiveSeconds")), 1);

        tapNotificationAction(R.string.btn_pause_workout);
        waitForButtons(activity, R.string.btn_resume_workout);
        clickButton(activity, R.id.btnWorkoutUnlock);
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        waitForButtons(activity, R.string.btn_pause_workout);
        assertEquals("RUNNING", workoutValue("State"));
        clickButton(activity, R.id.btnWorkoutUnlock);
        clickButton(activity, R.id.btnWorkoutLock);
        assertLocked(activity, true);
        clickButton(activity, R.id.btnWorkoutUnlock);
        assertLocked(activity, false);

        shadowOf(activity).clickMenuItem(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        shadowOf(activity).clickMenuItem(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Turned while paused, the new screen shows the paused workout at its first refresh.
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        waitForButtons(activity, R.string.btn_resume_workout);
        waitFor(() -> activity.getActiveSeconds() == Integer.parseInt(workoutValue("ActiveSeconds")));
        View turned = fragmentView(workoutScreen.recreate().get(), WorkoutHeartRateFragment.class);
        showUpdate();
        assertEquals(Utils.secondsToHHMMSS(Integer.parseInt(workoutValue("ActiveSeconds"))),
                text(turned, R.id.txtWorkoutDuration));
        assertTrue(drawnText(turned.findViewById(R.id.workoutRing)).contains("130"));
    }

    /**
     * The voice feedback toggle turns the spoken texts on and off; the service speaks the start,
     * the five-minute interval, the pause and the completion texts the settings hold.
     */
    @Test
    public void voiceFeedbackSpeaksTheWorkout() throws Exception {
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        MenuItem voice = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_voice_feedback);
        assertFalse(user.isVoiceFeedback());
        assertEquals(R.mipmap.ic_speaker_notes_off_white_24dp, shadowOf(voice.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.action_voice_feedback);
        assertTrue(user.isVoiceFeedback());
        assertEquals(R.mipmap.ic_speaker_notes_white_24dp, shadowOf(voice.getIcon()).getCreatedFromResId());

        shadowOf(connect(activity, monitor)).clickOnItem(0);
        waitForButtons(activity, R.string.btn_pause_workout);
        waitFor(() -> spoken().contains(app.getString(R.string.voice_feedback_workout_start)));
        for (int i = 0; i < 10; i++) {
            secondsPass(activity, monitor, 30);
        }
        String zone = new String[]{"warmup", "fitness", "endurance", "hardcore", "red_line"}
                [new WorkoutZoneCalculator(user.getZoneStarts()).getZoneForHr(130).ordinal()];
        String interval = String.format(app.getString(R.string.voice_feedback_duration), 5) + " "
                + String.format(app.getString(R.string.voice_feedback_heart_rate), 130) + " ";
        waitFor(() -> spoken().size() == 2);
        assertTrue(spoken().get(1), spoken().get(1).startsWith(interval));
        assertTrue(spoken().get(1), spoken().get(1).endsWith(app.getString(app.getResources().getIdentifier(
                "voice_feedback_heart_rate_zone_" + zone, "string", app.getPackageName())) + " "));

        clickButton(activity, R.id.btnWorkoutStartOrPause);
        waitForButtons(activity, R.string.btn_resume_workout);
        waitFor(() -> spoken().size() == 3);
        assertEquals(app.getString(R.string.voice_feedback_workout_pause), spoken().get(2));

        // Off: resuming says nothing.
        shadowOf(activity).clickMenuItem(R.id.action_voice_feedback);
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        waitForButtons(activity, R.string.btn_pause_workout);
        secondsPass(activity, monitor, 10);
        assertEquals(3, spoken().size());

        shadowOf(activity).clickMenuItem(R.id.action_voice_feedback);
        clickButton(activity, R.id.btnWorkoutCancelOrDone);
        waitFor(() -> spoken().size() == 4);
        assertEquals(app.getString(R.string.voice_feedback_workout_complete), spoken().get(3));

        // The next workout of the session also has its first interval after five minutes.
        WorkoutActivity next = openWorkoutFromHome();
        shadowOf(connect(next, monitor)).clickOnItem(0);
        waitForButtons(next, R.string.btn_pause_workout);
        waitFor(() -> spoken().size() == 5);
        for (int i = 0; i < 10; i++) {
            secondsPass(next, monitor, 30);
        }
        waitFor(() -> spoken().size() == 6);
        assertTrue(spoken().get(5), spoken().get(5).startsWith(interval));
    }

    /**
     * The sensor drops out: the service retries every ten seconds, and a sensor back in range is
     * connected again with the workout going on. One that stays away: after the last retry the
     * workout pauses and the user is told, on the screen, in the notification and by voice.
     */
    @Test
    public void lostSensorIsRetriedThenWorkoutPausesAndUserIsTold() throws Exception {
        user.setVoiceFeedback(true);
        BleHeartRateMonitor monitor = new BleHeartRateMonitor("Polar H7");
        WorkoutActivity activity = openWorkoutFromHome();
        shadowOf(connect(activity, monitor)).clickOnItem(3);
        waitForButtons(activity, R.string.btn_pause_workout);
        secondsPass(activity, monitor, 10);

        BluetoothGatt first = monitor.gatt;
        monitor.leave();
        advance(Duration.ofSeconds(10));
        monitor.inRange = true;
        advance(Duration.ofSeconds(10));
        waitFor(() -> monitor.gatt != first && monitor.notifying() && activity.getHrmManager().isSensorConnected());
        secondsPass(activity, monitor, 10);
        assertEquals("RUNNING", workoutValue("State"));
        assertFalse(shownTexts(activity).contains(app.getString(R.string.notification_sensor_connection_lost)));

        monitor.leave();
        for (int retry = 0; retry < 30; retry++) {
            advance(Duration.ofSeconds(10));
        }
        assertEquals("RUNNING", workoutValue("State"));
        advance(Duration.ofSeconds(10));
        waitForButtons(activity, R.string.btn_resume_workout);
        assertEquals("PAUSED", workoutValue("State"));
        waitFor(() -> shownTexts(activity).contains(app.getString(R.string.notification_sensor_connection_lost)));
        assertTrue(spoken().contains(app.getString(R.string.voice_feedback_sensor_connection_lost)));
        advance(Duration.ofSeconds(2));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> app.getString(R.string.notification_sensor_connection_lost).equals(
                shadowOf(manager).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // The message's action opens the sensor dialog; the sensor, back, is picked and the workout goes on.
        monitor.inRange = true;
        shownView(activity, app.getString(R.string.action_sensor_connection_lost)).performClick();
        ListView list = scanFor(activity, monitor);
        clickRow(list, position(list, "Polar H7"));
        waitFor(() -> activity.getHrmManager().isSensorConnected());
        monitor.beat(0x00, 130);
        ((Button) sensorDialog(activity).getDialog().findViewById(R.id.btnSensorDialogOk)).performClick();
        waitForButtons(activity, R.string.btn_pause_workout);
        assertEquals("RUNNING", workoutValue("State"));
        assertFalse(shownTexts(activity).contains(app.getString(R.string.notification_sensor_connection_lost)));
    }

    /**
     * A start the service has not confirmed within three seconds is cancelled: here the main
     * thread is busy, so the service takes the start late, and the workout it then records is
     * removed again and its notification goes.
     */
    @Test
    public void startNotConfirmedInTimeIsCancelledAndRemoved() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        WorkoutActivity activity = openWorkoutFromHome();
        AlertDialog types = connect(activity, "Random HRM");
        AtomicInteger changes = new AtomicInteger();
        app.getContentResolver().registerContentObserver(WorkoutContentProvider.WORKOUTS_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes.incrementAndGet();
                    }
                });

        shadowOf(types).clickOnItem(1);
        Thread.sleep(3500);
        // Recorded, then removed.
        waitFor(() -> changes.get() >= 2 && workoutValue("_id") == null);
        waitForButtons(activity, R.string.btn_start_workout);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001));
    }

    /**
     * A custom workout type names the workout. Leaving the workout screen and coming back to it
     * through the notification shows the same workout going on, on the page the user left.
     */
    @Test
    public void reopeningTheScreenShowsTheSameWorkout() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        WorkoutActivity activity = openWorkoutFromHome();
        shadowOf(connect(activity, "Min Max HRM")).clickOnItem(6);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_title_custom_workout), shadowOf(custom).getTitle().toString());
        ((EditText) shadowOf(custom).getView()).setText("Rowing");
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForButtons(activity, R.string.btn_pause_workout);
        assertEquals("Rowing", workoutValue("WorkoutType"));
        for (int i = 0; i < 2; i++) {
            int readings = readings();
            advance(Duration.ofSeconds(30));
            waitFor(() -> readings() > readings
                    && Integer.toString(activity.getActiveSeconds()).equals(workoutValue("ActiveSeconds")));
        }
        int id = Integer.parseInt(workoutValue("_id"));
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);

        activity.onBackPressed();
        workoutScreen.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The screens the back press and the watch opened.
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        notification.contentIntent.send();
        Intent home = nextStarted(MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, home).setup();
        WorkoutActivity reopened = Robolectric.buildActivity(WorkoutActivity.class, nextStarted(WorkoutActivity.class))
                .setup().get();
        runServiceStarts();

        waitForButtons(reopened, R.string.btn_pause_workout);
        assertEquals(id, Integer.parseInt(workoutValue("_id")));
        waitFor(() -> reopened.getActiveSeconds() >= 60);
        assertEquals(1, ((android.support.v4.view.ViewPager) reopened.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(reopened.getZoneHistory().isEmpty());
        assertTrue(reopened.getHrmManager().isSensorConnected());
        clickButton(reopened, R.id.btnWorkoutStartOrPause);
        waitForButtons(reopened, R.string.btn_resume_workout);
        assertEquals("PAUSED", workoutValue("State"));
    }

    // ---- the phone's part: the system, the sensor and the user's hands ----

    /** A returning user taps Home's start button; the workout screen it asks for opens. */
    private WorkoutActivity openWorkoutFromHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fabStartWorkout).performClick();
        Intent intent = nextStarted(WorkoutActivity.class);
        workoutScreen = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        WorkoutActivity activity = workoutScreen.get();
        runServiceStarts();
        Button start = activity.findViewById(R.id.btnWorkoutStartOrPause);
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.btn_start_workout), start.getText().toString());
        return activity;
    }

    /** The next screen of the given class the app started, waiting for it. */
    private Intent nextStarted(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Does what the system does with the service starts the app asked for: the first creates
     * HrmService, each is handed to its onStartCommand. The speech engine then reports ready.
     */
    private void runServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HrmService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && startId == 1) {
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Start with no sensor: the dialog's scan lists the service's own sensors; the user connects
     * the named one and taps OK. Returns the workout type dialog that follows. Each test picks a
     * sensor of its own: here a broadcast hands the dialog the service's sensor objects
     * themselves, not copies, so a row's state would carry over to the next test.
     */
    private AlertDialog connect(WorkoutActivity activity, String sensor) throws Exception {
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        DialogFragment dialog = sensorDialog(activity);
        ListView list = dialog.getDialog().findViewById(R.id.listViewSensors);
        waitFor(() -> list.getCount() == 7);
        clickRow(list, position(list, sensor));
        Button ok = dialog.getDialog().findViewById(R.id.btnSensorDialogOk);
        waitFor(ok::isEnabled);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Readings the service has sent so far. */
    private int readings() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "ACTION_HEART_RATE_SENSOR_UPDATE").equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Start with no sensor: the dialog's scan finds the monitor, the user connects it and taps
     * OK once it reads 130. Returns the workout type dialog that follows.
     */
    private AlertDialog connect(WorkoutActivity activity, BleHeartRateMonitor monitor) throws Exception {
        clickButton(activity, R.id.btnWorkoutStartOrPause);
        ListView list = scanFor(activity, monitor);
        clickRow(list, position(list, monitor.device.getName()));
        waitFor(() -> monitor.measurement != null && activity.getHrmManager().isSensorConnected());
        monitor.beat(0x00, 130);
        Button ok = sensorDialog(activity).getDialog().findViewById(R.id.btnSensorDialogOk);
        waitFor(ok::isEnabled);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Seconds of the workout at 130, the service's tick reaching the screen. */
    private void secondsPass(WorkoutActivity activity, BleHeartRateMonitor monitor, int seconds) throws Exception {
        monitor.beat(0x00, 130);
        int before = Integer.parseInt(workoutValue("ActiveSeconds"));
        advance(Duration.ofSeconds(seconds));
        waitFor(() -> Integer.parseInt(workoutValue("ActiveSeconds")) > before
                && activity.getActiveSeconds() == Integer.parseInt(workoutValue("ActiveSeconds")));
    }

    private void assertLocked(WorkoutActivity activity, boolean locked) {
        assertEquals(locked ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.layout_workout_buttons).getVisibility());
        assertEquals(locked ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.layout_unlock_button).getVisibility());
    }

    /** The user taps the workout notification's action, which must carry the given label. */
    private void tapNotificationAction(int label) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(1001) != null
                && shadowOf(manager).getNotification(1001).actions[0].title.toString().equals(app.getString(label)));
        shadowOf(manager).getNotification(1001).actions[0].actionIntent.send();
        runServiceStarts();
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The texts on the screen. */
    private static List<String> shownTexts(WorkoutActivity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shownTextViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static TextView shownView(WorkoutActivity activity, String text) {
        for (TextView view : shownTextViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static List<TextView> shownTextViews(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                shownTextViews(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** A second of the workout: the monitor's reading, then the service's tick reaching the screen. */
    private void secondPasses(WorkoutActivity activity, BleHeartRateMonitor monitor) throws Exception {
        monitor.beat(0x00, 130);
        int before = Integer.parseInt(workoutValue("ActiveSeconds"));
        advance(Duration.ofMillis(1001));
        waitFor(() -> Integer.parseInt(workoutValue("ActiveSeconds")) > before
                && activity.getActiveSeconds() == Integer.parseInt(workoutValue("ActiveSeconds")));
    }

    /** The pages' once-a-second refresh; the service's next tick is due only after it. */
    private static void showUpdate() {
        advance(Duration.ofMillis(1000));
    }

    /**
     * Time passes on the phone: the clock moves on at once, as the service's threads see it, then
     * the main looper runs what fell due.
     */
    private static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForButtons(WorkoutActivity activity, int startOrPause) throws Exception {
        Button button = activity.findViewById(R.id.btnWorkoutStartOrPause);
        waitFor(() -> button.getVisibility() == View.VISIBLE
                && button.getText().toString().equals(app.getString(startOrPause)));
    }

    /** A column of the newest workout. */
    private String workoutValue(String column) {
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI,
                new String[]{column}, null, null, "_id DESC")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static View fragmentView(WorkoutActivity activity, Class<?> page) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int zoneTimeId(WorkoutZone zone) {
        switch (zone) {
            case WARM_UP: return R.id.txtWarmupTime;
            case FITNESS: return R.id.txtFitnessTime;
            case ENDURANCE: return R.id.txtEnduranceTime;
            case HARDCORE: return R.id.txtHardcoreTime;
            default: return R.id.txtRedlineTime;
        }
    }

    /** The texts the view draws. */
    private static List<String> drawnText(View view) {
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        view.draw(canvas);
        return texts;
    }

    /**
     * The sensor dialog's scan, with the monitor advertising nearby, until the scan completes
     * after its seven seconds.
     */
    private ListView scanFor(WorkoutActivity activity, BleHeartRateMonitor monitor) throws Exception {
        DialogFragment dialog = sensorDialog(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(monitor.device, -60, monitor.advertisement);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        ListView list = dialog.getDialog().findViewById(R.id.listViewSensors);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((HrmSensor) list.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A Bluetooth heart rate monitor near the phone. It advertises the heart rate service and,
     * while in range, answers each GATT connection the phone opens with its heart rate service
     * (measurement, notified) and battery service (level 85%, read).
     */
    private class BleHeartRateMonitor {
        /** Flags; complete list of 16-bit service UUIDs: 0x180D. */
        static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18, 0x00, 0x00};

        final BluetoothDevice device;
        byte[] advertisement = ADVERTISEMENT;
        volatile boolean inRange = true;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic measurement;

        BleHeartRateMonitor(String name) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            device = adapter.getRemoteDevice("00:22:D0:3C:1A:07");
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(connection -> {
                if (!inRange) {
                    return;
                }
                BluetoothGattService heartRate = new BluetoothGattService(
                        UUID.fromString(GattUuids.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(
                        UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                chr.addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
                heartRate.addCharacteristic(chr);
                BluetoothGattService battery = new BluetoothGattService(
                        UUID.fromString(GattUuids.BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                        UUID.fromString(GattUuids.BATTERY_LEVEL), BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ);
                level.setValue(new byte[]{85});
                battery.addCharacteristic(level);
                shadowOf(connection).addDiscoverableService(heartRate);
                shadowOf(connection).addDiscoverableService(battery);
                shadowOf(connection).allowCharacteristicNotification(chr);
                gatt = connection;
                measurement = chr;
                // The link comes up after connectGatt has returned.
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(connection).notifyConnection(device.getAddress()));
            });
        }

        /** The phone turned the measurement's notifications on. */
        boolean notifying() {
            BluetoothGattDescriptor config = measurement.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
            return java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        }

        /** Notifies one heart rate measurement, as the framework hands it to the app. */
        void beat(int... bytes) {
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                value[i] = (byte) bytes[i];
            }
            measurement.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Out of range: the link drops and new connections get no answer. */
        void leave() {
            inRange = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private static DialogFragment sensorDialog(WorkoutActivity activity) throws Exception {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("HrSensorDialogFragment") != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrSensorDialogFragment");
    }

    /** The list's row at the position, laid out as on a phone's screen. */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickButton(WorkoutActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

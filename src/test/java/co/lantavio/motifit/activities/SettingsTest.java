/*
 * Drives the user, heart-rate and voice-feedback settings screens under Robolectric by clicking
 * their views and confirming their dialogs through picker, confirm and find. Results are checked
 * three ways: a fresh UserDataManager reading stored values, the last broadcast of an action
 * recorded by the shadow application, and the row a workout writes to WorkoutContentProvider after
 * startNextWorkout. The settings field is the application's own manager that the screens change,
 * and the service field holds the HrmService controller once started, so stopService can end the
 * workout and destroy it after the test. startNextWorkout starts the service only if no earlier
 * call did.
 */
package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.waitFor;
import static co.lantavio.motifit.Looping.waitForNoActiveWorkout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.hrmservice.HrmManager;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutZone;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens: each change is kept by UserDataManager and reaches the service and the
 * next workout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * settings is the same manager the screens write to, so changes show up here at once without
     * reloading.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserDataManager settings = ((MotiFitApplication) app).getDataManager();
    /**
     * Stays null for tests that never start the service; stopService relies on that to skip them.
     */
    private ServiceController<HrmService> service;

    /**
     * Runs before each test, so a service started later finds the fake "Steady HRM" sensor that
     * startNextWorkout connects to.
     */
    @Before
    public void emulator() {
        // HrmService offers its own fake sensors in an emulator.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
    }

    /** Ends the started workout, so that the service's worker stops before the next test. */
    @After
    public void stopService() throws Exception {
        if (service != null) {
            // Sent with HrmService.BROADCAST_PERMISSION, so only receivers holding that permission
            // get the stop request.
            app.sendBroadcast(new Intent("co.lantavio.motifit.ACTION_STOP_WORKOUT"), HrmService.BROADCAST_PERMISSION);
            waitForNoActiveWorkout(app);
            // Destroyed only after the wait, once no workout is active.
            service.destroy();
        }
    }

    @Test
    public void profileChangesAreSavedSentToTheServiceAndUsedByTheNextWorkout() throws Exception {
        // Set before the screen is built, so the screen shows "Polar H7" when it opens.
        settings.setPreferredSensor("Polar H7");
        ActivityController<UserSettingsActivity> controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        UserSettingsActivity screen = controller.get();
        // Started here, so startNextWorkout below reuses this service and stopService ends it.
        startService();
        // 150.0 lb is the weight shown before any change, in pounds because the metric box is not
        // yet ticked.
        assertEquals("150.0 lb", text(screen, R.id.txtSettingsWeight));
        assertEquals("Polar H7", text(screen, R.id.txtSettingsSensor));
        // Tapping the sensor clears it: the stored name becomes empty and the screen shows the
        // none string.
        screen.findViewById(R.id.txtSettingsSensor).performClick();
        assertEquals("", settings.getPreferredSensor());
        assertEquals(app.getString(R.string.settings_sensor_none), text(screen, R.id.txtSettingsSensor));
        int[] boxes = {R.id.chkSettingsAutoLock, R.id.chkSettingsScreenLock, R.id.chkSettingsIntensityHalo,
                R.id.chkSettingsIntensityZoneChart};
        // Each box is compared with its stored value first and must flip it on a tap, so the loop
        // holds whatever the defaults are.
        for (int id : boxes) {
            boolean before = stored(id);
            assertEquals(before, ((CheckBox) screen.findViewById(id)).isChecked());
            screen.findViewById(id).performClick();
            assertEquals(!before, stored(id));
        }
        screen.findViewById(R.id.txtSettingsGraphUpdate).performClick();
        confirm(picker(), "15");
        assertEquals(app.getString(R.string.settings_seconds, 15), text(screen, R.id.txtSettingsGraphUpdate));
        screen.findViewById(R.id.txtSettingsGraphFilter).performClick();
        confirm(picker(), "5");
        screen.findViewById(R.id.txtSettingsKcalCorrection).performClick();
        // The picker holds a percentage; 110 is stored as the factor 1.1 checked below.
        confirm(picker(), "110");
        assertEquals("110%", text(screen, R.id.txtSettingsKcalCorrection));
        screen.findViewById(R.id.txtSettingsBirthDate).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so this is 1 January 1980.
        birth.updateDate(1980, 0, 1);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.radioSettingsFemale).performClick();
        screen.findViewById(R.id.chkSettingsMetric).performClick();
        // Ticking metric converts the shown weight: 150 lb × 0.4536 ≈ 68.04, shown as "68.0 kg".
        assertEquals("68.0 kg", text(screen, R.id.txtSettingsWeight));
        screen.findViewById(R.id.txtSettingsWeight).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The weight dialog has a free-text field, found by walking the dialog's views.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("80");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80.0 kg", text(screen, R.id.txtSettingsWeight));
        // The screen is taken through pause, stop and destroy before the values are read back.
        controller.pause().stop().destroy();

        // A new manager reads from storage, so the asserts prove the values were persisted, not
        // only held in memory.
        UserDataManager stored = new UserDataManager(app);
        assertFalse(stored.isMale());
        assertTrue(stored.isUsingKilograms());
        assertEquals(80.0, stored.getWeight(), 0.01);
        assertEquals(15, stored.getGraphUpdate());
        assertEquals(5, stored.getGraphFilter());
        assertEquals(1.1, stored.getKcalCorrection(), 0.001);
        // The year is counted from 1900 here, hence adding 1900 to get back 1980.
        assertEquals(1980, stored.getBirthDate().getYear() + 1900);
        // The last user-settings broadcast carries the settings object handed to the service.
        UserSettings sent = (UserSettings) lastBroadcast("co.lantavio.motifit.ACTION_UPDATE_USER_SETTINGS")
                .getSerializableExtra("co.lantavio.motifit.USER_SETTINGS");
        assertFalse(sent.IsMale);
        assertTrue(sent.IsMetric);
        assertEquals(80.0, sent.Weight, 0.01);
        assertEquals(1.1, sent.KCalCorrection, 0.001);
        assertEquals(stored.getAge(), sent.Age, 0.01);
        // Age is derived from the birth date, so someone born in 1980 must be over 40.
        assertTrue(sent.Age > 40);

        startNextWorkout();
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI,
                new String[]{"UserIsMale", "UserWeight", "IsMetric", "UserAge"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(80.0, c.getDouble(1), 0.01);
            assertEquals(1, c.getInt(2));
            assertEquals(sent.Age, c.getFloat(3), 0.01);
        }
    }

    /** The stored value behind a box of the settings screen. */
    private boolean stored(int box) {
        // The default branch covers chkSettingsIntensityZoneChart and any other id passed in.
        switch (box) {
            case R.id.chkSettingsAutoLock:
                return settings.isWorkoutLocked();
            case R.id.chkSettingsScreenLock:
                return settings.isScreenLock();
            case R.id.chkSettingsIntensityHalo:
                return settings.isShowIntensityInHalo();
            default:
                return settings.isShowIntensityInZoneChart();
        }
    }

    @Test
    public void profilePictureIsTakenPickedAndDeleted() throws Exception {
        // A logged-in user: the picture belongs to the profile kept on the Parse server.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        final ParseUser user = new ParseUser();
        // nanoTime keeps each run's username new, so signUp does not hit an existing account.
        user.setUsername("pictures" + System.nanoTime() + "@example.com");
        user.setPassword("secret1");
        user.signUp();
        // Saved to the server, pinned locally and reloaded, so the data manager holds the profile
        // before the screen opens.
        UserProfile profile = settings.createUserData(user, "Runner");
        profile.save();
        profile.pin();
        settings.reloadLocalData();
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // The same 640×480 bitmap is the camera result and, compressed to PNG, the picked file.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        Intent camera = choosePicture(screen, R.id.btnSettingsTakePicture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result hands the bitmap in the "data" extra of the returned intent.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The photo is not set at once, so the test waits for it before checking the image view.
        waitFor(() -> settings.getPhoto() != null);
        assertTrue(((ImageView) screen.findViewById(R.id.imgSettingsUserPicture)).getDrawable() instanceof BitmapDrawable);

        // Delete starts no activity; the photo is cleared right away.
        choosePicture(screen, R.id.btnSettingsDeletePicture);
        assertNull(settings.getPhoto());

        Intent picker = choosePicture(screen, R.id.btnSettingsSelectPicture);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver returns the PNG bytes whenever this uri is opened.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> settings.getPhoto() != null);
        // The picked picture must reach the server copy of the profile, found by its parent user.
        waitFor(() -> ParseQuery.getQuery(UserProfile.class).whereEqualTo("parent", user).getFirst()
                .getParseFile("ProfilePicture") != null);
    }

    /** Taps the picture, then the dialog's button; returns the activity started for the result, if any. */
    private static Intent choosePicture(UserSettingsActivity screen, int button) {
        // Idling after each tap lets the dialog appear and then the button's work run before the
        // started activity is read.
        screen.findViewById(R.id.imgSettingsUserPicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Null when the button started nothing for a result, as with delete.
        return started == null ? null : started.intent;
    }

    @Test
    public void heartRateSettingsAreKeptAndUsedByTheZoneCalculator() throws Exception {
        ActivityController<HeartRateSettingsActivity> controller = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup();
        HeartRateSettingsActivity screen = controller.get();
        screen.findViewById(R.id.radioButtonMaxHeartRateFormulaB).performClick();
        // The formula is stored on the click itself, without any confirm step.
        assertEquals(MaxHeartRateFormula.B, settings.getMaxHeartRateFormula());
        screen.findViewById(R.id.radioButtonMaxHeartRateFormulaManual).performClick();
        screen.findViewById(R.id.txtMaxHeartRate).performClick();
        // The manual maximum picker runs from 130 to 224; the resting one below runs from 35 to
        // 105.
        assertEquals(130, picker().getMinValue());
        assertEquals(224, picker().getMaxValue());
        confirm(picker(), "200");
        screen.findViewById(R.id.radioButtonHeartRateIntensityFormulaKarvonen).performClick();
        screen.findViewById(R.id.txtRestingHeartRate).performClick();
        assertEquals(35, picker().getMinValue());
        assertEquals(105, picker().getMaxValue());
        confirm(picker(), "50");
        screen.findViewById(R.id.radioButtonHeartRateZoneManual).performClick();
        // Fills the zone starts with the HR tribe values before zone 3 is edited.
        screen.findViewById(R.id.btnSetHrTribeValues).performClick();
        // A start not above the zone before moves that zone down, so the starts keep rising.
        screen.findViewById(R.id.txtValCustomZone3).performClick();
        // Setting zone 3 to 130 moves zone 2 down to 129, one below, as the stored starts confirm.
        confirm(picker(), "130");
        screen.findViewById(R.id.txtNameCustomZone2).performClick();
        confirm(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class), "Easy");
        // The help page opens in the browser.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hrtribe.training/braking-down-the-zones/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        screen.findViewById(R.id.btnHrTribeHelp).performClick();
        assertEquals(browse.getData(), shadowOf(screen).getNextStartedActivity().getData());
        controller.pause().stop().destroy();

        // The next start of the app reads them back.
        UserDataManager stored = new UserDataManager(app);
        // The effective maximum is the manually entered 200.
        assertEquals(200, stored.getEffectiveMaxHeartRate());
        assertEquals(HeartRateIntensityFormula.KARVONEN, stored.getIntensityFormula());
        assertEquals(50, stored.getRestingHeartRate());
        assertTrue(stored.isCustomHrZonesEnabled());
        // Zone 3's edit shows here: 129 for zone 2 sits just under zone 3's 130, the other starts
        // keep the tribe values.
        assertEquals(Arrays.asList(110, 129, 130, 170, 190), Arrays.asList(stored.getZoneStarts().get(WorkoutZone.WARM_UP),
                stored.getZoneStarts().get(WorkoutZone.FITNESS), stored.getZoneStarts().get(WorkoutZone.ENDURANCE),
                stored.getZoneStarts().get(WorkoutZone.HARDCORE), stored.getZoneStarts().get(WorkoutZone.RED_LINE)));
        assertEquals("Easy", stored.getZoneLabelFor(WorkoutZone.FITNESS));
        // Only zone 2 was renamed, so zone 3 keeps its HR tribe label.
        assertEquals(app.getString(R.string.hr_tribe_zone_3), stored.getZoneLabelFor(WorkoutZone.ENDURANCE));
        // 155 lies between the ENDURANCE start 130 and the HARDCORE start 170.
        assertEquals(WorkoutZone.ENDURANCE, stored.getZoneForHeartRate(155));
        // A newly built screen shows the stored values, not just the one that entered them.
        HeartRateSettingsActivity again = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get();
        assertEquals("200", text(again, R.id.txtMaxHeartRate));
        assertEquals("129", text(again, R.id.txtValCustomZone2));
        assertEquals("Easy", text(again, R.id.txtNameCustomZone2));
    }

    @Test
    public void freeUserIsRefusedThePaidHeartRateOptions() {
        // The membership is set before the screen is built, so it opens with the paid options
        // locked.
        settings.setMembership(MembershipTypeAndroid.FREE);
        HeartRateSettingsActivity screen = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get();
        int[] paid = {R.id.radioButtonMaxHeartRateFormulaB, R.id.radioButtonMaxHeartRateFormulaManual,
                R.id.radioButtonHeartRateIntensityFormulaKarvonen, R.id.radioButtonHeartRateZoneManual};
        // Each paid option must show the upgrade message and stay unchecked; dismissing the dialog
        // keeps the next option's dialog the latest one.
        for (int option : paid) {
            screen.findViewById(option).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.upgrade_to_enable_feature),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(((RadioButton) screen.findViewById(option)).isChecked());
        }
        // The free defaults stay: formula A, percent of maximum, no custom zones.
        assertEquals(MaxHeartRateFormula.A, settings.getMaxHeartRateFormula());
        assertEquals(HeartRateIntensityFormula.PERCENT_OF_MHR, settings.getIntensityFormula());
        assertFalse(settings.isCustomHrZonesEnabled());
    }

    @Test
    public void storedZoneStartNotAboveTheOneBeforeIsRefused() {
        // Zone starts written by another phone of the user: the third is not above the second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_CUSTOM_HR_ZONES_ENABLED", true)
                .putInt("PREFS_CUSTOM_HR_ZONE1_START", 100).putInt("PREFS_CUSTOM_HR_ZONE2_START", 120)
                .putInt("PREFS_CUSTOM_HR_ZONE3_START", 120).putInt("PREFS_CUSTOM_HR_ZONE4_START", 160)
                .putInt("PREFS_CUSTOM_HR_ZONE5_START", 180).commit();
        // Zone 3's start of 120 is not above zone 2's 120, so the loaded starts are replaced.
        UserDataManager loaded = new UserDataManager(app);

        // Reset to the ones computed from the resting and the maximum heart rate.
        assertEquals(Integer.valueOf(loaded.getRestingHeartRate()), loaded.getZoneStarts().get(WorkoutZone.WARM_UP));
        // Starting from 0, every start in zone order must be strictly above the one before.
        int before = 0;
        for (WorkoutZone zone : WorkoutZone.values()) {
            assertTrue(loaded.getZoneStarts().get(zone) > before);
            before = loaded.getZoneStarts().get(zone);
        }
    }

    @Test
    public void voiceFeedbackSettingsAreUsedByTheNextWorkoutAndLockedForFree() throws Exception {
        ActivityController<VoiceFeedbackSettingsActivity> controller = Robolectric.buildActivity(VoiceFeedbackSettingsActivity.class).setup();
        VoiceFeedbackSettingsActivity screen = controller.get();
        // The calories switch stays disabled until voice feedback is enabled.
        assertFalse(screen.findViewById(R.id.switchVoiceFeedbackCalories).isEnabled());
        screen.findViewById(R.id.switchVoiceFeedbackEnable).performClick();
        assertTrue(screen.findViewById(R.id.switchVoiceFeedbackCalories).isEnabled());
        screen.findViewById(R.id.txtVoiceFeedbackVolume).performClick();
        // Volume 40 reaches the workout as 0.4.
        confirm(picker(), "40");
        screen.findViewById(R.id.txtVoiceFeedbackInterval).performClick();
        confirm(picker(), "10");
        int[] switches = {R.id.switchVoiceFeedbackEnableOnHrZoneChange, R.id.switchVoiceFeedbackCalories,
                R.id.switchVoiceFeedbackDuration, R.id.switchVoiceFeedbackHeartRate,
                R.id.switchVoiceFeedbackAverageHeartRate, R.id.switchVoiceFeedbackMaxHeartRate,
                R.id.switchVoiceFeedbackHeartRateZone};
        // Each switch is tapped once; from the values below, the defaults were false, true, true,
        // true, false, false, true.
        for (int id : switches) {
            screen.findViewById(id).performClick();
        }
        controller.pause().stop().destroy();
        TtsSettings sent = (TtsSettings) lastBroadcast("co.lantavio.motifit.ACTION_UPDATE_TTS_SETTINGS")
                .getSerializableExtra("co.lantavio.motifit.TTS_SETTINGS");
        assertTrue(sent.statsEnabled);

        // The start request sent to the service carries the voice settings the workout uses.
        TtsSettings used = (TtsSettings) startNextWorkout().getSerializableExtra("co.lantavio.motifit.TTS_SETTINGS");
        assertTrue(used.statsEnabled);
        assertEquals(0.4, used.feedbackVolume, 0.001);
        assertTrue(used.triggerMinutesEnabled);
        assertEquals(10, used.triggerMinutes);
        // Each switch turned from its default.
        assertEquals(Arrays.asList(true, false, false, false, true, true, false), Arrays.asList(used.triggerHrZoneChange,
                used.metricsCalories, used.metricsDuration, used.metricsHeartRate, used.metricsHeartRateAvg,
                used.metricsHeartRateMax, used.metricsHeartRateZone));

        // Turned FREE after the paid part, so the screen shows feedback off even though it was
        // enabled above.
        settings.setMembership(MembershipTypeAndroid.FREE);
        VoiceFeedbackSettingsActivity locked = Robolectric.buildActivity(VoiceFeedbackSettingsActivity.class).setup().get();
        CheckBox enable = locked.findViewById(R.id.switchVoiceFeedbackEnable);
        assertFalse(enable.isChecked());
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap is refused: the box stays unchecked and the upgrade dialog appears.
        assertFalse(enable.isChecked());
        assertEquals(app.getString(R.string.upgrade_to_enable_feature),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The number picker of the dialog on screen. */
    private static NumberPicker picker() {
        // The first NumberPicker in the latest alert dialog, or null if it has none.
        return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class);
    }

    /** Enters the value in the dialog on screen and taps OK. */
    private static void confirm(View input, String value) {
        // Any view that is not a NumberPicker is cast to EditText, so only those two kinds may be
        // passed.
        if (input instanceof NumberPicker) {
            ((NumberPicker) input).setValue(Integer.parseInt(value));
        } else {
            ((EditText) input).setText(value);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK button posts before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a workout as the user does: the workout screen, a sensor (the service's steady fake
     * one), Start and the first workout type. Returns the start request handed to the service.
     */
    private Intent startNextWorkout() throws Exception {
        // Each call builds its own workout screen and takes its manager.
        final WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class,
                new Intent(app, WorkoutActivity.class)).setup().get();
        final HrmManager manager = workout.getHrmManager();
        if (service == null) {
            startService();
        }
        // The manager is started before connecting, so a scan for sensors can run.
        manager.start();
        // Connecting waits for the scan to have found the sensor.
        waitFor(() -> {
            manager.connectToSensor("Steady HRM");
            return manager.isSensorConnected();
        });
        final Button start = workout.findViewById(R.id.btnWorkoutStartOrPause);
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        // Start opens a list of workout types; item 0 picks the first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI, null, null, null, null)) {
                // The wait needs exactly one row, so it expects the workouts table to be empty
                // before the call.
                return c.getCount() == 1;
            }
        });
        // The workout is finished and the sensor dropped before the start request is returned.
        manager.finishWorkout();
        manager.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        return lastBroadcast("co.lantavio.motifit.ACTION_START_WORKOUT");
    }

    /** The service the screens start, running as on a phone. */
    private void startService() {
        // Created, then started once with flags 0 and start id 1, as the system would start it.
        service = Robolectric.buildService(HrmService.class, new Intent(app, HrmService.class)).create().startCommand(0, 1);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast, so the latest one of the action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // No broadcast of the action fails the test.
        throw new AssertionError(action + " was not sent");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, the view itself first; returns the first match or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Checks that workouts reach Google Fit, that deleting a workout removes them, and that the Fit
 * weight and error paths behave, for a signed-up member with the Fit box ticked. setUp creates a
 * new Parse user with a stored profile and a start time one hour back. insertWorkout writes a
 * completed workout with four ticks straight into the content provider. Each test then drives a
 * screen (details, the start-up sync, or the settings) and reads Fit back through the History API.
 * Reads poll with holds() because the app writes to Fit asynchronously. turnOnGoogleFit must run
 * first in every test, since it is what enables the integration.
 */
package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.holds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit for a logged-in member who turned it on in the settings, against the fitness stand-in
 * (an in-memory history) and the Parse server that .ci/run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {
    /**
     * The cast requires the test application to be MotiFitApplication, which supplies the data
     * manager.
     */
    private final MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
    /**
     * The app's own UserDataManager, set in setUp; its username ties inserted rows to the
     * signed-in user.
     */
    private UserDataManager settings;
    /**
     * Whole-second start time, shared by insertWorkout, which writes it, and
     * assertWorkoutInGoogleFit, which expects it back exactly.
     */
    private Date start;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A returning user: signed up, profile on the server, the app version seen before.
        ParseUser user = new ParseUser();
        // nanoTime makes the address unique per run, so signUp does not collide with users left on
        // the server by earlier runs.
        String email = "fit" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        // signUp() blocks on the server; if it fails, it throws and fails setUp before any test
        // runs.
        user.signUp();
        settings = app.getDataManager();
        // The profile is saved to the server and pinned locally; reloadLocalData() then makes the
        // manager read the pinned copy.
        UserProfile profile = settings.createUserData(user, "Runner");
        profile.save();
        profile.pin();
        settings.reloadLocalData();
        // Matches the version the app records after an update, so no what's-new dialog appears
        // over the screens these tests drive.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        // One hour back and truncated to whole seconds, so the exact millisecond comparisons can
        // hold; for example, 10:15:42.873 becomes 10:15:42.000. One hour also keeps the whole
        // workout inside fitData's two-hour window.
        start = new Date((System.currentTimeMillis() - 3600 * 1000L) / 1000 * 1000);
    }

    /** Ticks Google Fit in the settings screen; returns the box's state afterwards. */
    private boolean turnOnGoogleFit() {
        // A fresh settings screen on each call, so the box starts from the stored state.
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class,
                new Intent(app, UserSettingsActivity.class)).setup().get();
        CheckBox box = screen.findViewById(R.id.chkSettingsGoogleFit);
        // The click toggles the box and idle() runs posted work. onPause() is then called directly
        // so the screen's pause handling runs before the result is read.
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onPause();
        // False when the screen refused the tick, as it does for a free member.
        return box.isChecked();
    }

    /** A completed workout of the user, as the workout screen stores it: 4 s at 100..130 bpm, 50 kcal. */
    private int insertWorkout() {
        ContentValues values = new ContentValues();
        values.put("AccountName", settings.getUsername());
        values.put("State", "COMPLETED");
        // The start-up sync test relies on this flag to pick the row up.
        values.put("CloudUploadNeeded", 1);
        values.put("StartDate", Utils.toStorageDateFormat(start));
        values.put("LastModifiedDate", Utils.toStorageDateFormat(start));
        values.put("WorkoutType", "Running");
        values.put("WorkoutNotes", "");
        values.put("ActiveSeconds", 4);
        values.put("kCalBurned", 50);
        values.put("AvgHeartRate", 115);
        values.put("MaxHeartRate", 130);
        // The id is parsed from the URI that insert returns, and the ticks below are linked to it.
        int id = (int) ContentUris.parseId(app.getContentResolver().insert(WorkoutContentProvider.WORKOUTS_URI, values));
        // The ticks carry no times, yet tick i is expected in Fit at start plus i seconds, at 100,
        // 110, 120 and 130 bpm.
        ContentValues[] ticks = new ContentValues[4];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = new ContentValues();
            ticks[i].put("WorkoutId", id);
            ticks[i].put("CurHeartRate", 100 + 10 * i);
        }
        app.getContentResolver().bulkInsert(WorkoutContentProvider.WORKOUT_TICKS_URI, ticks);
        return id;
    }

    private DetailsActivity openDetails(int id, boolean fromWorkout) throws Exception {
        Intent intent = new Intent(app, DetailsActivity.class);
        intent.putExtra("ARG_WORKOUT_ID", id);
        // The flag mimics arriving from WorkoutActivity's Done; without it, opening the details
        // alone writes nothing to Fit.
        if (fromWorkout) {
            intent.putExtra("ARG_CAME_FROM_WORKOUT_ACTIVITY", true);
        }
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // holds() polls, because the details screen loads the workout asynchronously.
        assertTrue(holds(() -> details.isWorkoutDataAvailable()));
        return details;
    }

    /** What Google Fit holds of the type over the past two hours. */
    private List<DataPoint> fitData(DataType type) {
        // A new client is built and connected for each read.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Fitness.HISTORY_API).build();
        client.connect();
        long now = System.currentTimeMillis();
        // await() blocks for the result; the window runs from two hours ago to now.
        return Fitness.HistoryApi.readData(client, new DataReadRequest.Builder().read(type)
                .setTimeRange(now - 2 * 3600 * 1000L, now, TimeUnit.MILLISECONDS).build())
                .await().getDataSet(type).getDataPoints();
    }

    /** The workout's heart rates (at their times) and its calories over its time are in Google Fit. */
    private void assertWorkoutInGoogleFit() throws Exception {
        // The single calorie point is the signal that the asynchronous save has finished; after
        // it, the heart rates are read only once.
        assertTrue(holds(() -> fitData(DataType.TYPE_CALORIES_EXPENDED).size() == 1));
        List<DataPoint> heartRates = fitData(DataType.TYPE_HEART_RATE_BPM);
        assertEquals(4, heartRates.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(100 + 10 * i, heartRates.get(i).getValue(Field.FIELD_BPM).asFloat(), 0);
            // For example, i = 2 is expected as 120 bpm at start + 2000 ms.
            assertEquals(start.getTime() + 1000 * i, heartRates.get(i).getTimestamp(TimeUnit.MILLISECONDS));
        }
        DataPoint calories = fitData(DataType.TYPE_CALORIES_EXPENDED).get(0);
        assertEquals(50, calories.getValue(Field.FIELD_CALORIES).asFloat(), 0);
        assertEquals(start.getTime(), calories.getStartTime(TimeUnit.MILLISECONDS));
        // The end is the start plus ActiveSeconds: 4 × 1000 ms.
        assertEquals(start.getTime() + 4000, calories.getEndTime(TimeUnit.MILLISECONDS));
    }

    @Test
    public void workoutEndingOnTheWorkoutScreenIsSavedToGoogleFit() throws Exception {
        assertTrue(turnOnGoogleFit());
        // WorkoutActivity's Done opens the details of the workout it completed.
        openDetails(insertWorkout(), true);
        assertWorkoutInGoogleFit();
    }

    @Test
    public void saveInDetailsSavesTheWorkoutToGoogleFitAndDeleteDeletesIt() throws Exception {
        assertTrue(turnOnGoogleFit());
        DetailsActivity details = openDetails(insertWorkout(), false);
        // Plain opening must not save anything; only the Save action should.
        assertTrue(fitData(DataType.TYPE_CALORIES_EXPENDED).isEmpty());

        shadowOf(details).clickMenuItem(R.id.action_save);
        assertWorkoutInGoogleFit();
        // Dismissed so that the delete confirmation becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(details).clickMenuItem(R.id.action_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(holds(() -> fitData(DataType.TYPE_HEART_RATE_BPM).isEmpty()));
        assertTrue(fitData(DataType.TYPE_CALORIES_EXPENDED).isEmpty());
    }

    @Test
    public void cloudSyncAtStartSavesWorkoutsToGoogleFit() throws Exception {
        assertTrue(turnOnGoogleFit());
        insertWorkout();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertWorkoutInGoogleFit();
    }

    @Test
    public void emulatorLeavesGoogleFitAloneInTheCloudSync() throws Exception {
        assertTrue(turnOnGoogleFit());
        // A fingerprint of an emulator build; with it, the start-up sync must not write to Fit.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:9/PSR1.180720.012/4923214:userdebug/test-keys");
        insertWorkout();
        // A debug log line older than a week, which the sync at start purges at its end.
        ContentValues line = new ContentValues();
        // Eight days old, so older than the week the purge keeps.
        line.put("TimeStampMs", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        line.put("Username", settings.getUsername());
        line.put("Message", "old");
        app.getContentResolver().insert(WorkoutContentProvider.DEBUG_LOGS_URI, line);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the purge, which ends the sync, keeps the empty Fit read below from passing
        // before the sync has even run.
        assertTrue(holds(() -> {
            try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.DEBUG_LOGS_URI, null,
                    "Message=?", new String[]{"old"}, null)) {
                return c.getCount() == 0;
            }
        }));
        assertTrue(fitData(DataType.TYPE_CALORIES_EXPENDED).isEmpty());
    }

    @Test
    public void newestWeightOfThePastYearIsStoredOnConnect() throws Exception {
        assertTrue(turnOnGoogleFit());
        settings.setMetric(true);
        // 80 kg is set first so that the change to 72.5 is visible; metric means the stored value
        // is compared in kilograms.
        settings.setWeight(80);
        // Weighed on another device a month ago and yesterday.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Fitness.HISTORY_API).build();
        client.connect();
        DataSet weights = DataSet.create(new DataSource.Builder().setAppPackageName("scales")
                .setDataType(DataType.TYPE_WEIGHT).setType(DataSource.TYPE_RAW).build());
        long day = 24 * 3600 * 1000L;
        // The older point is written first; the assertion requires the newest one, 72.5, to win,
        // not the last one read.
        weights.add(weights.createDataPoint().setTimestamp(System.currentTimeMillis() - 30 * day, TimeUnit.MILLISECONDS)
                .setFloatValues(75.25f));
        weights.add(weights.createDataPoint().setTimestamp(System.currentTimeMillis() - day, TimeUnit.MILLISECONDS)
                .setFloatValues(72.5f));
        assertTrue(Fitness.HistoryApi.insertData(client, weights).await().isSuccess());

        Robolectric.buildActivity(MainActivity.class).setup();
        // 72.5 is exact in binary, so the equality comparison is reliable.
        assertTrue(holds(() -> settings.getWeight() == 72.5));
    }

    @Test
    public void refusedPermissionOffersTheAppSettings() throws Exception {
        assertTrue(turnOnGoogleFit());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Play services asks the user to grant access (SIGN_IN_REQUIRED); the user backs out.
        PendingIntent consent = PendingIntent.getActivity(app, 0, new Intent("com.google.android.gms.SIGN_IN"), 0);
        main.onConnectionFailed(new ConnectionResult(4, consent));
        // With a resolution, the failure makes the activity start the consent intent for a result;
        // the shadow records its request code.
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertNotNull(request);
        // RESULT_CANCELED stands for the user backing out of the consent screen.
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.pref_error_google_fit_permissions), text.getText().toString());
        Button action = main.findViewById(android.support.design.R.id.snackbar_action);
        action.performClick();
        Intent opened;
        // The empty loop drains started activities until it finds the app-details settings intent;
        // opened is null if none matched.
        while ((opened = shadowOf(main).getNextStartedActivity()) != null
                && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(opened.getAction())) {
        }
        assertNotNull(opened);
        // The settings screen must be opened for this app's own package URI.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), opened.getData());
    }

    @Test
    public void freeMembersHaveGoogleFitForcedOff() throws Exception {
        assertTrue(turnOnGoogleFit());
        settings.setMembership(MembershipTypeAndroid.FREE);
        // After the reload, the manager reports Fit off even though the box was ticked.
        settings.reloadLocalData();
        assertFalse(settings.isGoogleFitEnabled());

        // Ticking the box again offers the upgrade instead.
        assertFalse(turnOnGoogleFit());
        assertFalse(settings.isGoogleFitEnabled());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.upgrade_to_enable_feature), message.getText().toString());
    }
}

/*
 * Runs the workout sync against a live Parse server under Robolectric. Each test creates an
 * account, either through a helper or through the real login and sign-up screens. It then writes
 * workouts and heart-rate ticks through the app's content provider and checks both the server's
 * records and the local rows. The cases are upload, download of a workout removed locally,
 * claiming of a workout recorded with no account, and deletion from the details screen. The
 * helpers share the resolver and the user field.
 */
package co.lantavio.motifit.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static co.lantavio.motifit.cloud.CloudAccountTest.rest;
import static co.lantavio.motifit.cloud.CloudAccountTest.type;
import static co.lantavio.motifit.Looping.holds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.DetailsActivity;
import co.lantavio.motifit.activities.LoginActivity;
import co.lantavio.motifit.activities.SignupActivity;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

/**
 * Workouts of a new and of a returning user against the Parse server that .ci/run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutCloudSyncTest {
    private MotiFitApplication app;
    private ContentResolver resolver;
    /**
     * Set by each test, from sign-up or from the current user. cloudWorkoutCount reads its session
     * token, so it must be assigned before that call.
     */
    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Granted on the shadow application before every test, so calls that require
        // ACCESS_NETWORK_STATE are permitted while the sync runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Inserts a completed running workout for the given account, marked as needing upload, plus
     * one tick per heart rate, and returns the provider's row id. ActiveSeconds equals the tick
     * count, so three rates give a three-second workout.
     */
    private long insertWorkout(String account, String notes, int... heartRates) {
        ContentValues values = new ContentValues();
        values.put("State", "COMPLETED");
        values.put("AccountName", account);
        values.put("CloudUploadNeeded", 1);
        // The start is one hour back (3600 * 1000 ms) and also serves as the last-modified date.
        // The long literal keeps the product in long arithmetic.
        Date start = new Date(System.currentTimeMillis() - 3600 * 1000L);
        values.put("StartDate", Utils.toStorageDateFormat(start));
        values.put("LastModifiedDate", Utils.toStorageDateFormat(start));
        values.put("ActiveSeconds", heartRates.length);
        values.put("WorkoutNotes", notes);
        values.put("WorkoutType", "RUNNING");
        values.put("AvgHeartRate", 120);
        values.put("MaxHeartRate", 200);
        // The workout row has to exist first, because each tick stores its id in WorkoutId.
        long id = ContentUris.parseId(resolver.insert(WorkoutContentProvider.WORKOUTS_URI, values));
        ContentValues[] ticks = new ContentValues[heartRates.length];
        for (int i = 0; i < heartRates.length; i++) {
            ticks[i] = new ContentValues();
            ticks[i].put("WorkoutId", id);
            ticks[i].put("CurHeartRate", heartRates[i]);
        }
        // All ticks go in one bulkInsert call, in the order the rates were given.
        resolver.bulkInsert(WorkoutContentProvider.WORKOUT_TICKS_URI, ticks);
        return id;
    }

    /**
     * Syncs every workout of the current Parse user. The assertions after each call rely on the
     * work being finished when it returns, since none of them wait.
     */
    private void sync() {
        WorkoutCloudSync.syncAllUserWorkouts(app, ParseUser.getCurrentUser(), MembershipTypeAndroid.TRIAL, true, false,
                null, app.getPackageName(), new WorkoutZoneCalculator(app.getDataManager().getZoneStarts()));
    }

    @Test
    public void changedWorkoutIsUploadedWithItsHeartRateFile() throws Exception {
        user = CloudAccountTest.signUp();
        long id = insertWorkout(user.getUsername(), "hill run", 90, 150, 200);

        sync();

        List<AndroidWorkoutLog> logs = ParseQuery.getQuery(AndroidWorkoutLog.class).whereEqualTo("parent", user).find();
        assertEquals(1, logs.size());
        assertEquals("hill run", logs.get(0).getNotes());
        // The heart-rate file is expected to hold one byte per tick, in order. 150 and 200 do not
        // fit a signed byte, so they appear as their casts, -106 and -56.
        assertArrayEquals(new byte[]{90, (byte) 150, (byte) 200}, logs.get(0).getHeartRatesFile().getData());
        // After the upload, the local row must carry the server's object id as CloudId and have
        // CloudUploadNeeded cleared to 0.
        Cursor c = resolver.query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id),
                new String[]{"CloudId", "CloudUploadNeeded"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(logs.get(0).getObjectId(), c.getString(0));
        assertEquals(0, c.getInt(1));
    }

    @Test
    public void cloudWorkoutMissingLocallyIsDownloadedWithItsTicks() throws Exception {
        user = CloudAccountTest.signUp();
        long id = insertWorkout(user.getUsername(), "intervals", 100, 255);
        // This first sync puts the workout on the server before the local row is removed.
        sync();
        // The phone is set up anew: the workout is only in the cloud.
        resolver.delete(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id), null, null);

        sync();

        // The account filter finds the row restored by the second sync. A non-empty CloudId shows
        // it is linked to its server record.
        Cursor c = resolver.query(WorkoutContentProvider.WORKOUTS_URI, new String[]{"_id", "WorkoutNotes", "CloudId"},
                "AccountName=?", new String[]{user.getUsername()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("intervals", c.getString(1));
        assertTrue(c.getString(2).length() > 0);
        // Ticks are sorted by _id, so the last row is the last tick. 255, the largest value one
        // unsigned byte holds, must come back as 255.
        Cursor ticks = resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI, new String[]{"CurHeartRate"},
                "WorkoutId=" + c.getLong(0), null, "_id");
        assertEquals(2, ticks.getCount());
        ticks.moveToLast();
        assertEquals(255, ticks.getInt(0));
    }

    /**
     * Returns the CloudId of a local workout, or null when the row is gone.
     */
    private String cloudIdOf(long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id),
                new String[]{"CloudId"}, null, null, null);
        return c.moveToFirst() ? c.getString(0) : null;
    }

    private int cloudWorkoutCount() throws Exception {
        // Counts the entries of the results array from a REST GET on the AndroidWorkoutLog class,
        // made with the user's session token.
        return rest("GET", "classes/AndroidWorkoutLog", null, user.getSessionToken()).getJSONArray("results").length();
    }

    @Test
    public void newUsersUnclaimedWorkoutsAreClaimedAndUploaded() throws Exception {
        // Recorded before there was an account.
        final long id = insertWorkout("", "first run", 110, 140);
        // Walks the real screens: the profile name in the drawer opens login, and login's
        // create-account button opens sign-up.
        Activity main = CloudAccountTest.startMain();
        main.findViewById(R.id.navDrawerProfileName).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        login.findViewById(R.id.btn_no_account_create_one).performClick();
        ShadowActivity.IntentForResult toSignup = shadowOf(login).getNextStartedActivityForResult();
        final Activity signup = Robolectric.buildActivity(SignupActivity.class, toSignup.intent).setup().get();
        // nanoTime makes the address unique, so this sign-up does not collide with an account
        // already on the server.
        final String email = "new" + System.nanoTime() + "@example.com";
        type(signup, R.id.input_name, "Sam");
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, "secret1");
        signup.findViewById(R.id.btn_signup).performClick();
        assertTrue(holds(signup::isFinishing));
        // Robolectric does not pass results between activities built separately, so each result is
        // handed back by hand: sign-up to login, then login to main.
        shadowOf(login).receiveResult(toSignup.intent, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Once main has the result, the workout recorded with an empty account name must take the
        // new user's email.
        assertTrue(holds(() -> {
            Cursor c = resolver.query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id),
                    new String[]{"AccountName"}, null, null, null);
            return c.moveToFirst() && email.equals(c.getString(0));
        }));

        // The next start of the app syncs with the cloud.
        user = ParseUser.getCurrentUser();
        // setFreshStart(true) must come before startMain for that launch to count as a new start.
        app.setFreshStart(true);
        CloudAccountTest.startMain();
        assertTrue(holds(() -> !TextUtils.isEmpty(cloudIdOf(id))));
        assertTrue(holds(CloudAccountTest::syncEnded));
        // Exactly one server record shows the claimed workout was uploaded a single time.
        assertEquals(1, cloudWorkoutCount());
    }

    @Test
    public void deletingAWorkoutDeletesItOnTheServer() throws Exception {
        user = CloudAccountTest.signUp();
        app.getDataManager().reloadLocalData();
        long id = insertWorkout(user.getUsername(), "tempo", 120, 130);
        sync();
        assertEquals(1, cloudWorkoutCount());

        // The details screen takes the id as an int extra, so the provider's long id is narrowed.
        Intent intent = new Intent(app, DetailsActivity.class).putExtra("ARG_WORKOUT_ID", (int) id);
        final Activity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Waiting for the duration text makes sure the workout has loaded before the delete menu
        // item is clicked.
        assertTrue(holds(() -> ((TextView) details.findViewById(R.id.txtDuration)).getText().length() > 0));
        shadowOf(details).clickMenuItem(R.id.action_delete);
        // The confirmation dialog's positive button carries out the deletion. The test then waits
        // for the server count to reach zero.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(holds(() -> cloudWorkoutCount() == 0));
    }
}

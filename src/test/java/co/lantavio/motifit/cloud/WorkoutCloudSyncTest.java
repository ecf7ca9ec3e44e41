package co.lantavio.motifit.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import co.lantavio.motifit.MotiFitApplication;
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
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * Two-way workout sync of a returning user against the Parse server that .ci/run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutCloudSyncTest {
    private MotiFitApplication app;
    private ContentResolver resolver;
    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // A returning user, logged in.
        user = CloudAccountTest.signUp();
    }

    private long insertWorkout(String account, String notes, int... heartRates) {
        ContentValues values = new ContentValues();
        values.put("State", "COMPLETED");
        values.put("AccountName", account);
        values.put("CloudUploadNeeded", 1);
        Date start = new Date(System.currentTimeMillis() - 3600 * 1000L);
        values.put("StartDate", Utils.toStorageDateFormat(start));
        values.put("LastModifiedDate", Utils.toStorageDateFormat(start));
        values.put("ActiveSeconds", heartRates.length);
        values.put("WorkoutNotes", notes);
        values.put("WorkoutType", "RUNNING");
        values.put("AvgHeartRate", 120);
        values.put("MaxHeartRate", 200);
        long id = ContentUris.parseId(resolver.insert(WorkoutContentProvider.WORKOUTS_URI, values));
        ContentValues[] ticks = new ContentValues[heartRates.length];
        for (int i = 0; i < heartRates.length; i++) {
            ticks[i] = new ContentValues();
            ticks[i].put("WorkoutId", id);
            ticks[i].put("CurHeartRate", heartRates[i]);
        }
        resolver.bulkInsert(WorkoutContentProvider.WORKOUT_TICKS_URI, ticks);
        return id;
    }

    private void sync() {
        WorkoutCloudSync.syncAllUserWorkouts(app, ParseUser.getCurrentUser(), MembershipTypeAndroid.TRIAL, true, false,
                null, app.getPackageName(), new WorkoutZoneCalculator(app.getDataManager().getZoneStarts()));
    }

    @Test
    public void changedWorkoutIsUploadedWithItsHeartRateFile() throws Exception {
        long id = insertWorkout(user.getUsername(), "hill run", 90, 150, 200);

        sync();

        List<AndroidWorkoutLog> logs = ParseQuery.getQuery(AndroidWorkoutLog.class).whereEqualTo("parent", user).find();
        assertEquals(1, logs.size());
        assertEquals("hill run", logs.get(0).getNotes());
        assertArrayEquals(new byte[]{90, (byte) 150, (byte) 200}, logs.get(0).getHeartRatesFile().getData());
        Cursor c = resolver.query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id),
                new String[]{"CloudId", "CloudUploadNeeded"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(logs.get(0).getObjectId(), c.getString(0));
        assertEquals(0, c.getInt(1));
    }

    @Test
    public void cloudWorkoutMissingLocallyIsDownloadedWithItsTicks() throws Exception {
        long id = insertWorkout(user.getUsername(), "intervals", 100, 255);
        sync();
        // The phone is set up anew: the workout is only in the cloud.
        resolver.delete(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id), null, null);

        sync();

        Cursor c = resolver.query(WorkoutContentProvider.WORKOUTS_URI, new String[]{"_id", "WorkoutNotes", "CloudId"},
                "AccountName=?", new String[]{user.getUsername()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("intervals", c.getString(1));
        assertTrue(c.getString(2).length() > 0);
        Cursor ticks = resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI, new String[]{"CurHeartRate"},
                "WorkoutId=" + c.getLong(0), null, "_id");
        assertEquals(2, ticks.getCount());
        ticks.moveToLast();
        assertEquals(255, ticks.getInt(0));
    }
}

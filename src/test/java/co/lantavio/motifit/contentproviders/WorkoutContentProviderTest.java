/*
 * Checks the workout content provider through the application's resolver under Robolectric. Rows
 * inserted at the workouts and ticks URIs must read back with their values. A delete by selection
 * on workouts must remove only the ticks of the workouts it deletes.
 */
package co.lantavio.motifit.contentproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutContentProviderTest {

    @Test
    public void workoutAndTickInsertedThroughResolverAreQueriedBack() {
        // The resolver comes from the Robolectric application, so inserts reach the app's own
        // provider.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues workout = new ContentValues();
        workout.put("State", "COMPLETED");
        workout.put("AvgHeartRate", 131);
        // The id parsed from the returned URI links the tick to its workout through WorkoutId.
        long workoutId = ContentUris.parseId(resolver.insert(WorkoutContentProvider.WORKOUTS_URI, workout));
        ContentValues tick = new ContentValues();
        tick.put("WorkoutId", workoutId);
        tick.put("CurHeartRate", 140);
        resolver.insert(WorkoutContentProvider.WORKOUT_TICKS_URI, tick);

        // Querying the id-appended URI returns only that workout's row, with columns in projection
        // order.
        Cursor workouts = resolver.query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId),
                new String[]{"State", "AvgHeartRate"}, null, null, null);
        assertTrue(workouts.moveToFirst());
        assertEquals("COMPLETED", workouts.getString(0));
        assertEquals(131, workouts.getInt(1));
        // Ticks are looked up by a WorkoutId selection rather than by an id URI.
        Cursor ticks = resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI,
                new String[]{"CurHeartRate"}, "WorkoutId=" + workoutId, null, null);
        assertTrue(ticks.moveToFirst());
        assertEquals(140, ticks.getInt(0));
    }

    /** Deleting workouts by a selection takes their ticks along and keeps the other workouts' ticks. */
    @Test
    public void deletingWorkoutsBySelectionKeepsTheOthersTicks() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues workout = new ContentValues();
            // Index 0 is COMPLETED and index 1 is INACTIVE, so the State selection below matches
            // only the second workout. Each workout gets one tick.
            workout.put("State", i == 0 ? "COMPLETED" : "INACTIVE");
            ids[i] = ContentUris.parseId(resolver.insert(WorkoutContentProvider.WORKOUTS_URI, workout));
            ContentValues tick = new ContentValues();
            tick.put("WorkoutId", ids[i]);
            resolver.insert(WorkoutContentProvider.WORKOUT_TICKS_URI, tick);
        }

        // The returned count is 1, the one INACTIVE workout; the tick removed along with it is not
        // included in that number.
        assertEquals(1, resolver.delete(WorkoutContentProvider.WORKOUTS_URI, "State=?", new String[]{"INACTIVE"}));
        assertEquals(1, resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI, null, "WorkoutId=" + ids[0], null, null).getCount());
        assertEquals(0, resolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI, null, "WorkoutId=" + ids[1], null, null).getCount());
    }
}

package co.lantavio.motifit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import co.lantavio.motifit.contentproviders.WorkoutContentProvider;

import java.util.concurrent.Callable;

/** Runs the main looper while background work (loaders, Parse, services) finishes. */
public final class Looping {
    private Looping() {
    }

    /** Runs the main looper until the condition holds or 20 s have passed; tells whether it held. */
    public static boolean holds(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails the test when it does not within 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("condition not met", holds(condition));
    }

    /** Waits until no stored workout is running or paused: the service has stored its end. */
    public static void waitForNoActiveWorkout(final Context context) throws Exception {
        waitFor(() -> {
            try (Cursor c = context.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI, null,
                    "State='RUNNING' OR State='PAUSED'", null, null)) {
                return c.getCount() == 0;
            }
        });
    }
}

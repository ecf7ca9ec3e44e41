/*
 * Checks that an info line logged through Timber is stored as a row of the provider's debug-log
 * table. The row is found by its formatted message and must carry a positive timestamp.
 */
package co.lantavio.motifit.helpers;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTreeTest {

    @Test
    public void infoLineLandsInDebugLogs() {
        // MotiFitApplication.onCreate has planted the RemoteLogTree.
        MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        Timber.i("HT - sensor %s connected", "Steady HRM");

        // The selection matches the text after Timber has filled in %s, so a change to the log
        // format or its argument must change both strings.
        Cursor cursor = app.getContentResolver().query(WorkoutContentProvider.DEBUG_LOGS_URI,
                new String[]{"TimeStampMs"}, "Message=?", new String[]{"HT - sensor Steady HRM connected"}, null);
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.getLong(0) > 0);
    }
}

package co.lantavio.motifit.data;

import android.content.ContentResolver;
import android.content.ContentValues;

import co.lantavio.motifit.contentproviders.WorkoutContentProvider;

/**
 * Writes log lines into the debug_logs table of the workout provider. Lines written before a
 * content resolver is set are dropped.
 */
public enum LogWriter {
    INSTANCE;

    private ContentResolver contentResolver;

    public synchronized void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public synchronized void write(long timeStampMs, String username, String message) {
        if (contentResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("TimeStampMs", timeStampMs);
        values.put("Username", username);
        values.put("Message", message);
        contentResolver.insert(WorkoutContentProvider.DEBUG_LOGS_URI, values);
    }
}

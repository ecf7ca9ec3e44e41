package co.lantavio.motifit.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import timber.log.Timber;

/**
 * Serves the workouts, workout_ticks and debug_logs tables under one authority. Workouts and ticks
 * accept both directory and single-row URIs; debug_logs accepts only the directory form.
 */
public class WorkoutContentProvider extends ContentProvider {

    // Authority of this provider.
    private static final String WORKOUT_PROVIDER_AUTHORITY = "co.lantavio.motifit.provider";

    /**
     * URI to the workouts table.
     */
    public static final Uri WORKOUTS_URI =
        Uri.parse("content://" + WORKOUT_PROVIDER_AUTHORITY + "/workouts");

    /**
     * URI to the workout ticks table.
     */
    public static final Uri WORKOUT_TICKS_URI =
        Uri.parse("content://" + WORKOUT_PROVIDER_AUTHORITY + "/workout_ticks");

    /**
     * Backs the debug_logs table, which schema version 2 adds. It has no single-row URI, so only
     * the whole table can be addressed.
     */
    public static final Uri DEBUG_LOGS_URI =
        Uri.parse("content://" + WORKOUT_PROVIDER_AUTHORITY + "/debug_logs");

    // Codes returned by the URI matcher.
    private static final int WORKOUTS_DIR_URI_INT = 1;
    private static final int WORKOUTS_ITEM_URI_INT = 2;
    private static final int WORKOUT_TICKS_DIR_URI_INT = 3;
    private static final int WORKOUT_TICKS_ITEM_URI_INT = 4;
    private static final int DEBUG_LOGS_DIR_URI_INT = 5;

    // Statics and members used for working with the database.
    private static final String WORKOUTS_TABLE_NAME = "workouts";
    private static final String WORKOUT_TICKS_TABLE_NAME = "workout_ticks";
    private static final String DEBUG_LOGS_TABLE_NAME = "debug_logs";
    private static final UriMatcher URI_MATCHER;
    private WorkoutDatabaseHelper dbHelper;

    /**
     * Support classes and methods.
     */
    private static class WorkoutDatabaseHelper extends SQLiteOpenHelper {
        private WorkoutDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the database file does not exist yet, and onUpgrade is not called then.
         * Every table of the current version must therefore be created here, including ones added
         * by later upgrade steps.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create our entire database from scratch according to the latest schema.
            createWorkoutsTable(db);
            createWorkoutTicksTable(db);
            createDebugLogsTable(db);
        }

        /**
         * Each version step from oldVersion + 1 up to newVersion runs exactly once and in order.
         * For example, 1 to 2 runs only case 2. A new schema version needs a case here, a matching
         * create call in onCreate, and a higher version number passed to the helper.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.d("onUpgrade() from %s to %s", oldVersion, newVersion);

            // Apply new schemas to existing database by running the necessary statements as
            // we move from one version to the next.
            for(int i = oldVersion + 1; i <= newVersion; i++) {
                switch(i) {
                    case 2: {
                        Timber.d("- applying upgrade for version %s", i);
                        createDebugLogsTable(db);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        private void createWorkoutsTable(SQLiteDatabase db) {
            // Table of all workouts.
            db.execSQL(
                "CREATE TABLE " + WORKOUTS_TABLE_NAME + " (" +
                // Internal DB ID.
                "_id integer primary key autoincrement, " +
                // Upload metadata
                "State text, " +
                "CloudId text, " +
                "CloudUploadNeeded integer, " +
                // MetaData
                "StartDate text, " +
                "LastModifiedDate text, " +
                "ActiveSeconds integer, " +
                "WorkoutType text, " +
                "WorkoutNotes text, " +
                // AppInfo
                "AppVersion text, " +
                // System info.
                "HeartMonitor text, " +
                "SystemName text, " +
                "SystemVersion text, " +
                "AccountName text, " +
                // User info
                "UserIsMale integer," +
                "UserAge real, " +
                "UserWeight real, " +
                "IsMetric integer, " +
                "UserMaxHeartRate integer, " +
                // Real-time values.
                "CurHeartRate integer, " +
                "AvgHeartRate integer, " +
                "MaxHeartRate integer, " +
                "kCalBurned integer, " +
                "CurCategory text, " +
                "AvgCategory text, " +
                "PctInWarmUp integer, " +
                "PctInFitness integer, " +
                "PctInEndurance integer, " +
                "PctInHardcore integer, " +
                "PctInRedLine integer" +
                ");");
        }

        private void createWorkoutTicksTable(SQLiteDatabase db) {
            // Table for all historical workout ticks.
            db.execSQL(
                "CREATE TABLE " + WORKOUT_TICKS_TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                "WorkoutId integer, " +
                "CurHeartRate integer" +
                ");");
        }

        /**
         * Shared by onCreate and the version 2 upgrade, so fresh and upgraded databases end up
         * with the same table.
         */
        private void createDebugLogsTable(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE " + DEBUG_LOGS_TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                "TimeStampMs integer, " +
                "Username text, " +
                "Message text" +
                ");");
        }
    }

    /**
     * Content provider implementation.
     */
    @Override
    public boolean onCreate() {
        // This version number must equal the highest step handled in onUpgrade. The database is
        // opened lazily, on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new WorkoutDatabaseHelper(
            getContext(), "MotifitWorkouts.db", null, 2);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the mime type.
        String mimeType;
        // Unmatched URIs yield null here rather than an exception. debug_logs has no item type
        // because it has no item URI.
        switch(URI_MATCHER.match(uri)) {
            case WORKOUTS_DIR_URI_INT:
                mimeType = "vnd.android.cursor.dir/vnd.co.lantavio.motifit.provider.workouts";
                break;

            case WORKOUTS_ITEM_URI_INT:
                mimeType = "vnd.android.cursor.item/vnd.co.lantavio.motifit.provider.workouts";
                break;

            case WORKOUT_TICKS_DIR_URI_INT:
                mimeType = "vnd.android.cursor.dir/vnd.co.lantavio.motifit.provider.workout_ticks";
                break;

            case WORKOUT_TICKS_ITEM_URI_INT:
                mimeType = "vnd.android.cursor.item/vnd.co.lantavio.motifit.provider.workout_ticks";
                break;

            case DEBUG_LOGS_DIR_URI_INT:
                mimeType = "vnd.android.cursor.dir/vnd.co.lantavio.motifit.provider.debug_logs";
                break;

            default:
                mimeType = null;
                break;
        }

        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries the database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Optional row limit taken from the URI, e.g. .../workouts?limit=10. When the parameter is
        // absent it is null and all matching rows are returned.
        String limit = uri.getQueryParameter("limit");
        Cursor result;

        // Select based on the URI type.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(URI_MATCHER.match(uri)) {
            case WORKOUTS_DIR_URI_INT:
                qb.setTables(WORKOUTS_TABLE_NAME);
                break;

            case WORKOUTS_ITEM_URI_INT:
                qb.setTables(WORKOUTS_TABLE_NAME);
                // The "/#" pattern matches only a numeric last segment, so segment 1 is always
                // digits. Segment 0 is the table name.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case WORKOUT_TICKS_DIR_URI_INT:
                qb.setTables(WORKOUT_TICKS_TABLE_NAME);
                break;

            case WORKOUT_TICKS_ITEM_URI_INT:
                qb.setTables(WORKOUT_TICKS_TABLE_NAME);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case DEBUG_LOGS_DIR_URI_INT:
                qb.setTables(DEBUG_LOGS_TABLE_NAME);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Make the query.
        result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);

        // Register to watch for URI changes.
        Context context = getContext();
        if(context != null) {
            // The cursor watches the URI it was queried with, so the notifyChange calls in insert,
            // update and delete can refresh it.
            result.setNotificationUri(context.getContentResolver(), uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName; // Table being updated.
        String idFilter; // If updating a specific item, this is the ID.
        String filter; // Combined ID filter and supplied selection param.
        // For item URIs the filter is the row id ANDed with the caller's selection in parentheses.
        // For example, id 7 with "State=?" gives "_id=7 AND (State=?)". Directory URIs pass the
        // selection through unchanged, and a null selection updates every row.
        int result;

        // Set table name and id filter.
        switch (URI_MATCHER.match(uri)) {
            case WORKOUTS_DIR_URI_INT:
                tableName = WORKOUTS_TABLE_NAME;
                idFilter = null;
                break;

            case WORKOUTS_ITEM_URI_INT:
                tableName = WORKOUTS_TABLE_NAME;
                idFilter = uri.getPathSegments().get(1);
                break;

            case WORKOUT_TICKS_DIR_URI_INT:
                tableName = WORKOUT_TICKS_TABLE_NAME;
                idFilter = null;
                break;

            case WORKOUT_TICKS_ITEM_URI_INT:
                tableName = WORKOUT_TICKS_TABLE_NAME;
                idFilter = uri.getPathSegments().get(1);
                break;

            case DEBUG_LOGS_DIR_URI_INT:
                tableName = DEBUG_LOGS_TABLE_NAME;
                idFilter = null;
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Build selection filter by combining the filter (if one on was present in the parameters)
        // with the filter based on the ID param (if specified).
        filter = idFilter != null ?
            "_id=" + idFilter + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "") :
            selection;

        // Perform the update, and then notify that the dataset has changed.
        result = db.update(tableName, values, filter, selectionArgs);
        // Sent for the URI as given, even when no rows changed.
        Context context = getContext();
        if(context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts into the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName;
        // Remains null if the insert fails.
        Uri result = null;

        // Set table name based on URI.
        switch(URI_MATCHER.match(uri)) {
            case WORKOUTS_DIR_URI_INT:
                tableName = WORKOUTS_TABLE_NAME;
                break;

            case WORKOUT_TICKS_DIR_URI_INT:
                tableName = WORKOUT_TICKS_TABLE_NAME;
                break;

            case DEBUG_LOGS_DIR_URI_INT:
                tableName = DEBUG_LOGS_TABLE_NAME;
                break;

            case WORKOUTS_ITEM_URI_INT:
            case WORKOUT_TICKS_ITEM_URI_INT:
                // Row ids come from autoincrement, so a caller cannot choose the row by inserting
                // at an item URI.
                throw new IllegalArgumentException("Inserting using a specific row is invalid. Uri is: " + uri);

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Perform the insert, and get the URI for the new item.
        long newId = db.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case nothing is notified and null
        // is returned.
        if(newId > -1) {
            result = ContentUris.withAppendedId(uri, newId);
            Context context = getContext();
            if(context != null) {
                context.getContentResolver().notifyChange(result, null);
            }
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes from the database.
        String tableName;
        String idFilter;

        // Set table name and id filter.
        switch (URI_MATCHER.match(uri)) {
            case WORKOUTS_DIR_URI_INT:
                tableName = WORKOUTS_TABLE_NAME;
                idFilter = null;
                break;

            case WORKOUTS_ITEM_URI_INT:
                tableName = WORKOUTS_TABLE_NAME;
                idFilter = uri.getPathSegments().get(1);
                break;

            case WORKOUT_TICKS_DIR_URI_INT:
                tableName = WORKOUT_TICKS_TABLE_NAME;
                idFilter = null;
                break;

            case WORKOUT_TICKS_ITEM_URI_INT:
                tableName = WORKOUT_TICKS_TABLE_NAME;
                idFilter = uri.getPathSegments().get(1);
                break;

            case DEBUG_LOGS_DIR_URI_INT:
                tableName = DEBUG_LOGS_TABLE_NAME;
                idFilter = null;
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Delete the row or rows.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same id-and-selection composition as in update.
        if(idFilter != null) {
            selection =
                "_id=" + idFilter + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }
        // A where clause of "1" deletes every row and still returns the count of deleted rows.
        int result = db.delete(tableName, selection == null ? "1" : selection, selectionArgs);

        // If deleting a workout, cascade the delete to delete all of the workout's ticks as well.
        if(tableName.equals(WORKOUTS_TABLE_NAME)) {
            // Removes the ticks whose WorkoutId matches the deleted id, or, deleting by selection,
            // the ticks of workouts that are gone. Tick deletions are not included in the
            // returned count.
            if(idFilter != null) {
                db.delete(WORKOUT_TICKS_TABLE_NAME, "WorkoutId=" + idFilter, null);
            } else {
                db.delete(WORKOUT_TICKS_TABLE_NAME, "WorkoutId NOT IN (SELECT _id FROM " + WORKOUTS_TABLE_NAME + ")", null);
            }
        }

        // Notify that a change has been made.
        Context context = getContext();
        if(context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    // Static initializer.
    static {
        // Create URI matcher and tell it to recognize all supported URIs.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // The static block runs at class load, so URI_MATCHER is ready before any provider method
        // runs.
        URI_MATCHER.addURI(
            WORKOUT_PROVIDER_AUTHORITY,
            WORKOUTS_TABLE_NAME,
            WORKOUTS_DIR_URI_INT);
        // Item paths with a non-numeric id resolve to NO_MATCH, which the switches reject as an
        // unknown Uri.
        URI_MATCHER.addURI(
            WORKOUT_PROVIDER_AUTHORITY,
            WORKOUTS_TABLE_NAME + "/#",
            WORKOUTS_ITEM_URI_INT);
        URI_MATCHER.addURI(
            WORKOUT_PROVIDER_AUTHORITY,
            WORKOUT_TICKS_TABLE_NAME,
            WORKOUT_TICKS_DIR_URI_INT);
        URI_MATCHER.addURI(
            WORKOUT_PROVIDER_AUTHORITY,
            WORKOUT_TICKS_TABLE_NAME + "/#",
            WORKOUT_TICKS_ITEM_URI_INT);
        URI_MATCHER.addURI(
            WORKOUT_PROVIDER_AUTHORITY,
            DEBUG_LOGS_TABLE_NAME,
            DEBUG_LOGS_DIR_URI_INT);
    }
}

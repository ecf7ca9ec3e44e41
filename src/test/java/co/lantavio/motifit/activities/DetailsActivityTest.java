/*
 * Tests the phone's workout details screen, reached the way a user reaches it. Each test inserts
 * one completed workout with 250 ticks through WorkoutContentProvider, opens MainActivity, picks
 * the history entry in the drawer and taps the first row. It then uses the toolbar menu and
 * dialogs and checks the effects in the provider or in the intents recorded on the shadow
 * activity. Waits for data loaded off the main looper go through Looping.waitFor; after each click
 * the main looper is idled.
 */
package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifit.fragments.HistoryFragment;
import co.lantavio.motifitshared.common.Utils;

import com.github.mikephil.charting.charts.LineChart;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The details screen, opened from the history list of the phone start, on a workout put in through
 * the app's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A paid (trial) user: graph, zone chart and notes tabs show the workout; Share and Export CSV hand out their intents. */
    @Test
    public void paidUserSeesTheTabsAndSharesAndExports() throws Exception {
        insertWorkout("Felt strong");
        DetailsActivity details = openFromHistory();
        // The type text is compared after trimming surrounding whitespace.
        assertEquals(app.getString(R.string.workout_type_running), text(details, R.id.txtWorkoutType).trim());
        // The chart built from the 250 inserted ticks is expected to have 25 x values.
        assertEquals(25, ((LineChart) details.findViewById(R.id.lastWorkoutChart)).getData().getXValCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.workoutSummaryGraph).getVisibility());
        // 3723 active seconds are 1 h 2 min 3 s, which the screen shows as 01:02:03.
        assertEquals("01:02:03", text(details, R.id.txtRedlineTime));
        // Page index 2 of the pager is the notes tab.
        showPage(details, 2);
        assertEquals("Felt strong", text(details, R.id.txtNotes));
        assertTrue(menu(details).findItem(R.id.action_share).isVisible());

        // Storage permission is granted before Share, so the action goes on to build its intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(details).performIdentifierAction(R.id.action_share, 0);
        // The started activity is a chooser; the actual send intent sits inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is formatted with the 412 kcal that the workout row stores.
        assertEquals(String.format(app.getString(R.string.details_share_workout), 412), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Registers a handler for ACTION_SEND with type message/rfc822, so the CSV export finds a
        // mail app to offer.
        installMailApp();
        menu(details).performIdentifierAction(R.id.action_export_to_csv, 0);
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The CSV is read from the path of the attachment URI.
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String content = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(content.startsWith("Workout "));
        // Splitting on "250," and subtracting 1 counts the occurrences: 250, one for each tick at
        // 250 bpm.
        assertEquals(250, content.split("250,").length - 1);
    }

    /** A new type from the list, then a custom name, and new notes: Save writes them and marks the workout for upload. */
    @Test
    public void saveWritesTypeAndNotesAndMarksForUpload() throws Exception {
        // The notes start empty, so the saved "Windy" can only have come from the edit below.
        int id = insertWorkout("");
        DetailsActivity details = openFromHistory();
        details.findViewById(R.id.txtWorkoutType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position WORKOUT_TYPES.length is the row just after every built-in type, which opens the
        // custom-name dialog.
        clickItem(WorkoutTypes.WORKOUT_TYPES.length);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText("Rowing");
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        showPage(details, 2);
        ((EditText) details.findViewById(R.id.txtNotes)).setText("Windy");

        menu(details).performIdentifierAction(R.id.action_save, 0);
        // Save asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, id),
                new String[]{"WorkoutType", "WorkoutNotes", "CloudUploadNeeded"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Rowing", row.getString(0));
        assertEquals("Windy", row.getString(1));
        // CloudUploadNeeded is 1 after a save.
        assertEquals(1, row.getInt(2));
        row.close();
    }

    /** Delete asks first; "no" keeps the workout, "yes" removes it and its ticks and closes the screen. */
    @Test
    public void deleteAsksThenRemovesTheWorkoutAndItsTicks() throws Exception {
        int id = insertWorkout("");
        DetailsActivity details = openFromHistory();
        menu(details).performIdentifierAction(R.id.action_delete, 0);
        // The first delete is declined, so exactly one row with the id remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(WorkoutContentProvider.WORKOUTS_URI, "_id=" + id));

        menu(details).performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(WorkoutContentProvider.WORKOUTS_URI, "_id=" + id));
        // Confirming removes the workout and every tick row with its WorkoutId.
        assertEquals(0, count(WorkoutContentProvider.WORKOUT_TICKS_URI, "WorkoutId=" + id));
        assertTrue(details.isFinishing());
    }

    /** Opened at the end of a workout, Back goes to the history screen in a new task; opened from history, Up just closes. */
    @Test
    public void backFromAFinishedWorkoutGoesToHistory() throws Exception {
        int id = insertWorkout("");
        Intent fromWorkout = new Intent(app, DetailsActivity.class);
        fromWorkout.putExtra("ARG_WORKOUT_ID", id);
        fromWorkout.putExtra("ARG_CAME_FROM_WORKOUT_ACTIVITY", true);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, fromWorkout).setup().get();
        details.onBackPressed();
        Intent main = shadowOf(details).getNextStartedActivity();
        // The whole flag set must match exactly, so any extra flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(details.isFinishing());
        MainActivity history = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity built from that intent shows HistoryFragment in its content container.
        assertTrue(history.getFragmentManager().findFragmentById(R.id.content_container) instanceof HistoryFragment);

        DetailsActivity fromHistory = openFromHistory();
        // Up (the home item) on a screen opened from history only finishes it.
        shadowOf(fromHistory).clickMenuItem(android.R.id.home);
        assertTrue(fromHistory.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /** Starts the phone app as a returning user, opens the history and taps its first row. */
    private DetailsActivity openFromHistory() throws Exception {
        // The stored version string makes the app treat the user as returning.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_workout_history, 0);
        // Drains the main looper so the history fragment is in place before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = main.findViewById(android.R.id.list);
        // The rows arrive after a load, so the wait lasts until the list has children.
        waitFor(() -> list.getChildCount() > 0);
        // Empties the queue of started activities, so the next one read is the one the row click
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Waits until the details screen has loaded its workout.
        waitFor(details::isWorkoutDataAvailable);
        return details;
    }

    /** A completed workout of the logged-out user with 250 heart-rate ticks at 250 bpm, as the service stores it. */
    private int insertWorkout(String notes) {
        ContentValues workout = new ContentValues();
        workout.put("AccountName", "");
        workout.put("State", "COMPLETED");
        // Both dates are written in the app's storage format.
        workout.put("StartDate", Utils.toStorageDateFormat(new Date()));
        workout.put("LastModifiedDate", Utils.toStorageDateFormat(new Date()));
        workout.put("WorkoutType", WorkoutTypes.RUNNING);
        workout.put("WorkoutNotes", notes);
        // 3723 seconds is the duration the first test reads as 01:02:03.
        workout.put("ActiveSeconds", 3723);
        workout.put("kCalBurned", 412);
        workout.put("AvgHeartRate", 250);
        workout.put("MaxHeartRate", 250);
        // The new row id is parsed from the URI the insert returns and cast to int.
        int id = (int) ContentUris.parseId(app.getContentResolver().insert(WorkoutContentProvider.WORKOUTS_URI, workout));
        // 250 ticks at 250 bpm; the first test's chart and CSV checks rest on this count.
        for (int i = 0; i < 250; i++) {
            ContentValues tick = new ContentValues();
            tick.put("WorkoutId", id);
            tick.put("CurHeartRate", 250);
            app.getContentResolver().insert(WorkoutContentProvider.WORKOUT_TICKS_URI, tick);
        }
        return id;
    }

    private void installMailApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Compose";
        // The resolver matches only ACTION_SEND with type message/rfc822, so any other share
        // intent still finds no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
    }

    private int count(Uri uri, String selection) {
        // The selection is a raw SQL condition, such as "_id=" followed by the id.
        Cursor cursor = app.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static void clickItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Acts on whichever alert dialog is newest. It passes the position as the item id and then
        // idles the main looper.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(DetailsActivity details) {
        // The menu is taken from the toolbar, so menu actions run through the toolbar's items.
        return ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
    }

    private static void showPage(DetailsActivity details, int page) {
        ((ViewPager) details.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

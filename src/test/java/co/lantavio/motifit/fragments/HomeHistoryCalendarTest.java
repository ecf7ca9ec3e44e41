/*
 * Drives MainActivity under Robolectric as a returning, logged-out user. It checks what the home,
 * history, calendar and help screens show for workouts written straight into the app's provider.
 * Each test starts main, switches screens through the navigation drawer's menu, and idles the main
 * looper so posted work runs. It then reads views or the intents the activity started. Calendar
 * cells are found by walking the view tree and reading a private background field by reflection.
 * Started intents queue up on the activity's shadow, so tests drain the queue before a tap whose
 * intent, or lack of one, they check.
 */
package co.lantavio.motifit.fragments;

import static co.lantavio.motifit.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.DetailsActivity;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.activities.MembershipActivity;
import co.lantavio.motifit.activities.WorkoutActivity;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Home, history and calendar, from the phone start, on workouts put in through the app's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeHistoryCalendarTest {

    /**
     * Shared by all helpers; inserts go through its content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Home: the welcome layout with no workout, then the last workout's values and graph. */
    @Test
    public void homeShowsWelcomeThenTheLastWorkout() throws Exception {
        final MainActivity main = startMain();
        final View welcome = main.findViewById(R.id.homeLayoutWelcome);
        // With no workout stored yet, the welcome layout must become visible.
        waitFor(() -> welcome.getVisibility() == View.VISIBLE);

        // The two workouts are three days and one day old, and home must show the newer one. Its
        // 3723 seconds read as 01:02:03 (3600 + 120 + 3).
        insertWorkout(daysAgo(3), 600, 100, 120, 150);
        insertWorkout(daysAgo(1), 3723, 412, 131, 171, samples(25, 140));
        selectDrawerItem(main, R.id.drawer_home);
        final View normal = main.findViewById(R.id.homeLayoutNormal);
        waitFor(() -> normal.getVisibility() == View.VISIBLE);
        assertEquals("01:02:03", text(main, R.id.txtDuration));
        assertEquals("412", text(main, R.id.txtCaloriesBurned));
        // Only the number before the parenthesis is checked for the average rate.
        assertTrue(text(main, R.id.txtAverageRate).startsWith("131 ("));
        assertEquals("171", text(main, R.id.txtMaxRate));
        // The chart for the newest workout, which has 25 ticks of 140, is expected to hold three X
        // values.
        assertEquals(3, ((LineChart) main.findViewById(R.id.lastWorkoutChart)).getData().getXValCount());
    }

    /** History: empty, its button starts a workout; then the user's completed workouts, newest first; a tap opens details. */
    @Test
    public void historyListsWorkoutsNewestFirstAndOpensDetails() throws Exception {
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.drawer_workout_history);
        final View empty = main.findViewById(R.id.layout_history_no_workouts);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_history_start_workout).performClick();
        // nextStarted drains queued intents until WorkoutActivity's appears, so the empty screen's
        // button must start it.
        assertNotNull(nextStarted(main, WorkoutActivity.class));

        insertWorkout(daysAgo(3), 600, 100, 120, 150);
        Date newestDate = daysAgo(1);
        // The id is kept so it can be compared with the extra that details is opened with.
        int newest = insertWorkout(newestDate, 3723, 412, 131, 171);
        // One ContentValues is reused. The first update sets a third workout to RUNNING. The
        // second adds COMPLETED and another account name to a fourth, so that row differs from the
        // listed ones only by account.
        ContentValues other = new ContentValues();
        other.put("State", "RUNNING");
        app.getContentResolver().update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI,
                insertWorkout(new Date(), 60, 5, 100, 110)), other, null, null);
        other.put("State", "COMPLETED");
        other.put("AccountName", "someone@example.com");
        app.getContentResolver().update(ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI,
                insertWorkout(new Date(), 60, 5, 100, 110)), other, null, null);
        final ListView list = main.findViewById(android.R.id.list);
        // Two rows show that the running workout and the other account's workout are left out.
        waitFor(() -> list.getChildCount() == 2 && list.getVisibility() == View.VISIBLE);

        // Row 0 is the workout from one day ago. Row 1 is the one from three days ago, whose max
        // rate is 150.
        View row = list.getChildAt(0);
        assertEquals(Utils.toLongDateFormatWithNameOfDay(newestDate),
                ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
        // The duration cell is the list title string followed by the formatted time.
        assertEquals(app.getString(R.string.title_duration_workout_list_item) + "01:02:03",
                ((TextView) row.findViewById(R.id.txtDuration)).getText().toString());
        assertEquals("412", ((TextView) row.findViewById(R.id.txtCaloriesBurned)).getText().toString());
        assertEquals("171", ((TextView) row.findViewById(R.id.txtMaxRate)).getText().toString());
        assertEquals("Running", ((TextView) row.findViewById(R.id.txtWorkoutType)).getText().toString());
        assertEquals("150", ((TextView) list.getChildAt(1).findViewById(R.id.txtMaxRate)).getText().toString());

        // A click on the first row must open details with the newest workout's id.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(newest, nextStarted(main, DetailsActivity.class).intent.getIntExtra("ARG_WORKOUT_ID", -1));
    }

    /** History: with the counter at 0 the feedback prompt shows; "like it" leads to the rating prompt; answers are kept. */
    @Test
    public void historyPromptsFollowTheCounterAndKeepTheAnswers() throws Exception {
        ((MotiFitApplication) app).getDataManager().setMembership(MembershipTypeAndroid.FREE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.drawer_workout_history);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // commit writes synchronously, so the next visit to history reads 0 and shows the feedback
        // prompt.
        prefs.edit().putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 0).commit();
        selectDrawerItem(main, R.id.drawer_workout_history);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt_feedback), shadowOf(feedback).getMessage().toString());
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before the preference and the latest dialog are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("PREFS_ANDROID_LIKED", false));

        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt_rate), shadowOf(rating).getMessage().toString());
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("PREFS_ANDROID_RATED", false));
        // getInt returns the default of 5 only when the key is missing, so reading -1 shows the
        // counter was written as -1.
        assertEquals(-1, prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 5));
    }

    /** Calendar: days with workouts in their zone's colour, in this month and after going back one; a tap opens details. */
    @Test
    public void calendarMarksWorkoutDaysAndOpensDetails() throws Exception {
        Calendar day = Calendar.getInstance();
        // The workouts go on days 10 and 20 of the current month at midday, and on day 20 of the
        // previous month. Day 15 is left empty.
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 12);
        // The workout with rates 60 and 80 is expected in the warm-up colour; the ones with 185
        // and 190 in the red-line colour.
        int easy = insertWorkout(day.getTime(), 600, 100, 60, 80);
        day.set(Calendar.DAY_OF_MONTH, 20);
        insertWorkout(day.getTime(), 600, 100, 185, 190);
        // Moving back one month from day 20 keeps the day at 20.
        day.add(Calendar.MONTH, -1);
        insertWorkout(day.getTime(), 600, 100, 185, 190);

        MainActivity main = startMain();
        selectDrawerItem(main, R.id.drawer_calendar);
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        Calendar now = Calendar.getInstance();
        // Waits until day 20 has a mark, since dayColour gives 0 while there is none.
        waitFor(() -> dayColour(calendar, now, 20) != 0);
        assertEquals(app.getResources().getColor(R.color.zoneRedLineColor), dayColour(calendar, now, 20));
        assertEquals(app.getResources().getColor(R.color.zoneWarmUpColor), dayColour(calendar, now, 10));
        assertEquals(0, dayColour(calendar, now, 15));

        // The empty loop drains intents queued before this point, so the null check after the day
        // 15 tap reflects that tap alone.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        dayView(calendar, now, 15).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        dayView(calendar, now, 10).performClick();
        assertEquals(easy, nextStarted(main, DetailsActivity.class).intent.getIntExtra("ARG_WORKOUT_ID", -1));

        // After moving to the previous month and idling, day 20 of that month must carry the
        // red-line mark.
        calendar.goToPrevious();
        shadowOf(Looper.getMainLooper()).idle();
        now.add(Calendar.MONTH, -1);
        assertEquals(app.getResources().getColor(R.color.zoneRedLineColor), dayColour(calendar, now, 20));
    }

    /** Help's buttons and the drawer's feedback and rate entries hand their intents to a browser, a mail app and the store. */
    @Test
    public void helpAndFeedbackEntriesBuildTheirIntents() throws Exception {
        // These are the three intents the app is expected to fire. Each gets a handler in the
        // shadow package manager so it resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_website_url)));
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        for (Intent intent : new Intent[]{web, mail, store}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "other.app";
            info.activityInfo.name = "other.app.Handler";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        MainActivity main = startMain();
        selectDrawerItem(main, R.id.drawer_help);
        // Drains intents left over from launch and from selecting help, so the next one read is
        // the button's.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }

        main.findViewById(R.id.btnHelpVisitWebsite).performClick();
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // matches the website VIEW intent.
        assertTrue(web.filterEquals(shadowOf(main).getNextStartedActivity()));
        main.findViewById(R.id.btnHelpSendFeedback).performClick();
        // The feedback button starts an intent whose EXTRA_INTENT holds the mail intent, the way a
        // chooser carries its target.
        Intent feedback = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Checks the first address and the subject formatted with the app name.
        assertEquals(app.getString(R.string.feedback_email_address), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.feedback_email_subject, app.getString(R.string.app_name)),
                feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        main.findViewById(R.id.btnHelpReportBug).performClick();
        Intent bug = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.bug_report_email_subject, app.getString(R.string.app_name)),
                bug.getStringExtra(Intent.EXTRA_SUBJECT));
        // The bug report body must include this fixed marker text.
        assertTrue(bug.getStringExtra(Intent.EXTRA_TEXT).contains("MA - enter"));

        selectDrawerItem(main, R.id.drawer_feedback);
        // The drawer's feedback entry also wraps a SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(main).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        selectDrawerItem(main, R.id.drawer_rate);
        // The rate entry starts the store intent for this package directly.
        assertTrue(store.filterEquals(shadowOf(main).getNextStartedActivity()));
    }

    /** The drawer's activity entries start their screens; Back from another screen returns home, Back at home leaves. */
    @Test
    public void drawerStartsScreensAndBackReturnsHome() throws Exception {
        MainActivity main = startMain();
        // nextStarted finds each target screen among the queued intents.
        selectDrawerItem(main, R.id.drawer_workout);
        assertNotNull(nextStarted(main, WorkoutActivity.class));
        selectDrawerItem(main, R.id.drawer_upgrade);
        assertNotNull(nextStarted(main, MembershipActivity.class));

        // From the calendar, Back puts home into the content container without finishing. A second
        // Back at home finishes main.
        selectDrawerItem(main, R.id.drawer_calendar);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /** The day cell of the given month and day that the calendar shows. */
    private static View dayView(View root, Calendar month, int dayOfMonth) throws Exception {
        // Depth-first search. A visible view whose class is named DayView, and whose date has the
        // given year, month and day, is returned. Otherwise children are searched in order, and
        // null comes back if nothing matches.
        if (root.getClass().getSimpleName().equals("DayView") && root.getVisibility() == View.VISIBLE) {
            // DayView is reached only through its class name, so getDate is looked up by
            // reflection and made accessible.
            Method getDate = root.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            CalendarDay date = (CalendarDay) getDate.invoke(root);
            // CalendarDay's month is compared directly with Calendar.MONTH, so both must number
            // months the same way.
            if (date.getYear() == month.get(Calendar.YEAR) && date.getMonth() == month.get(Calendar.MONTH)
                    && date.getDay() == dayOfMonth) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = dayView(((ViewGroup) root).getChildAt(i), month, dayOfMonth);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colour of the mark the calendar puts behind a day cell's number, or 0 when there is none. */
    private static int dayColour(View calendar, Calendar month, int dayOfMonth) throws Exception {
        // The cell for that month and day must be present in the view tree.
        View day = dayView(calendar, month, dayOfMonth);
        // customBackground is a private field of the cell, read by reflection.
        Field background = day.getClass().getDeclaredField("customBackground");
        background.setAccessible(true);
        Drawable mark = (Drawable) background.get(day);
        // A mark is an InsetDrawable wrapping a ShapeDrawable. Any other background counts as no
        // mark and gives 0.
        if (!(mark instanceof InsetDrawable)) {
            return 0;
        }
        return ((ShapeDrawable) ((InsetDrawable) mark).getDrawable()).getPaint().getColor();
    }

    /**
     * Returns count copies of bpm; for example, samples(25, 140) gives twenty-five ticks of 140.
     */
    private static List<Integer> samples(int count, int bpm) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(bpm);
        }
        return list;
    }

    private Date daysAgo(int days) {
        // 24L makes the product long. daysAgo(25) is 2,160,000,000 ms, which would overflow an
        // int.
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    private int insertWorkout(Date start, int seconds, int kcal, int avg, int max) {
        // With an empty sample list, no tick rows are written.
        return insertWorkout(start, seconds, kcal, avg, max, new ArrayList<Integer>());
    }

    /** A completed workout of the logged-out user with its heart-rate ticks, as the service stores it. */
    private int insertWorkout(Date start, int seconds, int kcal, int avg, int max, List<Integer> samples) {
        ContentValues workout = new ContentValues();
        workout.put("AccountName", "");
        workout.put("State", "COMPLETED");
        workout.put("StartDate", Utils.toStorageDateFormat(start));
        workout.put("LastModifiedDate", Utils.toStorageDateFormat(start));
        workout.put("WorkoutType", "Running");
        workout.put("ActiveSeconds", seconds);
        workout.put("kCalBurned", kcal);
        workout.put("AvgHeartRate", avg);
        workout.put("MaxHeartRate", max);
        // The id is narrowed to int because the tests compare it with the ARG_WORKOUT_ID int
        // extra.
        int id = (int) ContentUris.parseId(app.getContentResolver().insert(WorkoutContentProvider.WORKOUTS_URI, workout));
        // Ticks are inserted one at a time, after the workout, each carrying its id.
        for (int sample : samples) {
            ContentValues tick = new ContentValues();
            tick.put("WorkoutId", id);
            tick.put("CurHeartRate", sample);
            app.getContentResolver().insert(WorkoutContentProvider.WORKOUT_TICKS_URI, tick);
        }
        return id;
    }

    /** A returning user: the stored app version matches, so MainActivity shows its own screens. */
    private MainActivity startMain() {
        // commit writes synchronously, so the value is stored before MainActivity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work MainActivity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * performIdentifierAction triggers the menu item as a tap in the drawer would. Idling
     * afterwards lets the resulting screen change run.
     */
    private static void selectDrawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes started intents one by one until one targets the given class, and throws an
     * AssertionError when the queue runs out. Intents skipped on the way are no longer seen by
     * later calls.
     */
    public static ShadowActivity.IntentForResult nextStarted(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(target.getName())) {
                return started;
            }
        }
        throw new AssertionError(target.getSimpleName() + " was not started");
    }
}

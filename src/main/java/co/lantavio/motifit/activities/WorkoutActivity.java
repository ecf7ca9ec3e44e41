/*
 * Drives the live workout screen: buttons start, pause, resume and finish a workout through the
 * inherited hrmManager, and progress comes back by reading the workouts content provider. Each
 * onResume starts a WorkoutLookupTask on a background thread, which finds the newest RUNNING or
 * PAUSED workout row and stores its id and state. When a row is found, a CursorLoader watches that
 * row. Each load is packed into a Bundle and posted to WorkoutInfoHandler, which copies the values
 * into fields on the main thread, adds a zone sample once per update interval, and calls
 * endWorkout once the state reads COMPLETED. The zone history list is written both by the
 * background task and by the handler, so it is a synchronized list. Public getters expose the
 * latest values to the rest of the screen.
 */
package co.lantavio.motifit.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.adapter.LiveWorkoutPagerAdapter;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.data.WorkoutState;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifit.fragments.SensorDialogFragment;
import co.lantavio.motifit.fragments.UpgradeInfoDialog;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class WorkoutActivity extends BaseWorkoutActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorDialogFragment.SensorDialogListener {

    /**
     * FIND_EXISTING_ACTIVE_WORKOUT queries once and rebuilds the zone history from stored ticks.
     * STARTING_NEW_WORKOUT keeps querying for about three seconds, because the new row may not
     * exist yet when the lookup begins.
     */
    private enum LookupMode { FIND_EXISTING_ACTIVE_WORKOUT, STARTING_NEW_WORKOUT }
    /**
     * The task's result, handled on the main thread by onLookupResult. NEW_WORKOUT_START_FAILED
     * can only come from STARTING_NEW_WORKOUT, and NO_EXISTING_WORKOUT_FOUND only from
     * FIND_EXISTING_ACTIVE_WORKOUT.
     */
    private enum LookupResult { ACTIVE_WORKOUT_FOUND, NO_EXISTING_WORKOUT_FOUND, NEW_WORKOUT_START_FAILED }

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed activity alive;
     * onPause also clears its queue.
     */
    private static class WorkoutInfoHandler extends Handler {
        private final WeakReference<WorkoutActivity> activityRef;

        public WorkoutInfoHandler(WorkoutActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkoutActivity activity = activityRef.get();
            Bundle bundle = msg.getData();
            // If the activity has been collected or the message has no data, the message is
            // dropped.
            if (bundle != null && activity != null) {
                activity.currentHeartRate = bundle.getInt("WORKOUT_INFO_BUNDLE_CUR_HR");
                activity.averageHeartRate = bundle.getInt("WORKOUT_INFO_BUNDLE_AVG_HR");
                activity.peakHeartRate = bundle.getInt("WORKOUT_INFO_BUNDLE_MAX_HR");
                activity.calories = bundle.getInt("WORKOUT_INFO_BUNDLE_KCAL");
                try {
                    // The zone name comes from zoneCalculator in onWorkoutDataLoaded. valueOf
                    // throws NullPointerException for a null name and IllegalArgumentException for
                    // an unknown one, and both fall back to WARM_UP.
                    String zoneVal = bundle.getString("WORKOUT_INFO_BUNDLE_CUR_ZONE");
                    activity.currentZone = WorkoutZone.valueOf(zoneVal);
                } catch (NullPointerException | IllegalArgumentException ex) {
                    activity.currentZone = WorkoutZone.WARM_UP;
                }
                // Overwrites the five entries that onCreate put in with value 0, so
                // getZonePercents always has a value for each of these zones.
                activity.zonePercents.put(WorkoutZone.WARM_UP, bundle.getInt("WORKOUT_INFO_BUNDLE_PERCENT_WARM_UP"));
                activity.zonePercents.put(WorkoutZone.FITNESS, bundle.getInt("WORKOUT_INFO_BUNDLE_PERCENT_FITNESS"));
                activity.zonePercents.put(WorkoutZone.ENDURANCE, bundle.getInt("WORKOUT_INFO_BUNDLE_PERCENT_ENDURANCE"));
                activity.zonePercents.put(WorkoutZone.HARDCORE, bundle.getInt("WORKOUT_INFO_BUNDLE_PERCENT_HARDCORE"));
                activity.zonePercents.put(WorkoutZone.RED_LINE, bundle.getInt("WORKOUT_INFO_BUNDLE_PERCENT_RED_LINE"));
                // Samples are rate limited by shouldRecordSample, not by how often the loader
                // delivers rows, so the history spacing follows the graph update setting.
                if (activity.shouldRecordSample()) {
                    activity.addZoneSample(activity.currentZone);
                }
                // COMPLETED hands over to endWorkout, whose ending flag makes later deliveries of
                // the same finished row do nothing. The buttons are not refreshed on this path.
                if (activity.workoutState == WorkoutState.COMPLETED) {
                    activity.endWorkout();
                } else {
                    activity.updateButtons();
                }
            }
        }
    }

    private Button startOrPauseButton;
    private Button cancelOrDoneButton;
    private View workoutButtonsLayout;
    private View unlockButtonLayout;
    private ImageButton lockButton;
    private ImageButton unlockButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private String startButtonText;
    private String pauseButtonText;
    private String resumeButtonText;
    private String cancelButtonText;
    private String doneButtonText;
    /**
     * -1 means no active workout is known yet. initWorkoutLoader skips the loader until
     * WorkoutLookupTask sets a real id.
     */
    private int workoutId = -1;
    /**
     * The ViewPager position, saved to preferences by saveTab and restored by restoreTab when an
     * active workout is found.
     */
    private int selectedTab = 0;

    private WorkoutInfoHandler infoHandler;
    private LiveWorkoutPagerAdapter pagerAdapter;
    private int currentHeartRate;
    private int averageHeartRate;
    private int peakHeartRate;
    private int calories;
    private int activeSeconds;
    private long lastUpdateMillis;
    /**
     * Minimum gap in milliseconds between zone history samples, also used as the tick spacing when
     * the history is rebuilt.
     */
    private long updateIntervalMillis;
    private int maxHeartRate;
    private WorkoutState workoutState;
    /**
     * Set when Done is pressed. It keeps both workout buttons hidden while the manager finishes
     * the workout.
     */
    private boolean finishRequested;
    /**
     * One-shot guard, so endWorkout disconnects, counts and opens details only once per activity
     * instance.
     */
    private boolean ending;
    private int restingHeartRate;
    private HeartRateIntensityFormula intensityFormula = HeartRateIntensityFormula.PERCENT_OF_MHR;
    private MenuItem voiceMenuItem;
    /**
     * WorkoutZone ordinals, oldest first, capped at 100 entries. Written from the lookup's
     * background thread and from the main thread, so compound updates also lock the list itself.
     */
    private final List<Integer> zoneHistory = Collections.synchronizedList(new LinkedList<Integer>());
    private WorkoutZone currentZone;
    /**
     * Filled with every zone at 0 in onCreate, then overwritten by each handler message.
     */
    private Map<WorkoutZone, Integer> zonePercents;
    private WorkoutZoneCalculator zoneCalculator;
    private List<Integer> pendingSamples = new LinkedList<>();
    /**
     * Loaded from preferences in onCreate and written back by incrementWorkoutCounts. The trial
     * limit check and milestone tracking read them after the increment.
     */
    private int freeWorkoutCount;
    private int minLengthWorkoutCount;
    private Tracker tracker;
    private SharedPreferences prefs;
    private Snackbar connectionSnackbar;
    private CoordinatorLayout snackBarLayout;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onWorkoutDataLoaded(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout);
        tracker = ((MotiFitApplication) getApplication()).getTracker();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        minLengthWorkoutCount = prefs.getInt("PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS", 0);
        freeWorkoutCount = prefs.getInt("PREFS_TOTAL_NUM_FREE_WORKOUTS", 0);

        // The screen is kept on during the workout unless the user has chosen to allow screen
        // lock.
        if (!userSettings.isScreenLock()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        maxHeartRate = userSettings.getEffectiveMaxHeartRate();
        restingHeartRate = userSettings.getRestingHeartRate();
        intensityFormula = userSettings.getIntensityFormula();
        // Starts every zone at 0 so the percent map is complete before the first row arrives.
        zonePercents = new HashMap<>(WorkoutZone.values().length);
        for (WorkoutZone zone : WorkoutZone.values()) {
            zonePercents.put(zone, 0);
        }
        snackBarLayout = (CoordinatorLayout) findViewById(R.id.snackBarCoordinatorLayout);

        setupToolbar();

        // Converts the graph update setting from seconds to milliseconds, e.g. 5 becomes 5000.
        updateIntervalMillis = userSettings.getGraphUpdate() * 1000;

        Resources res = getResources();
        startButtonText = res.getString(R.string.btn_start_workout);
        pauseButtonText = res.getString(R.string.btn_pause_workout);
        resumeButtonText = res.getString(R.string.btn_resume_workout);
        cancelButtonText = res.getString(R.string.btn_cancel_workout);
        doneButtonText = res.getString(R.string.btn_done_workout);

        startOrPauseButton = (Button) findViewById(R.id.btnWorkoutStartOrPause);
        startOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartOrPauseClicked();
            }
        });
        // Both buttons stay hidden until updateButtons knows the workout state.
        startOrPauseButton.setVisibility(View.INVISIBLE);
        cancelOrDoneButton = (Button) findViewById(R.id.btnWorkoutCancelOrDone);
        cancelOrDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelOrDoneClicked();
            }
        });
        cancelOrDoneButton.setVisibility(View.INVISIBLE);

        workoutButtonsLayout = findViewById(R.id.layout_workout_buttons);
        unlockButtonLayout = findViewById(R.id.layout_unlock_button);
        lockButton = (ImageButton) findViewById(R.id.btnWorkoutLock);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockControls();
            }
        });
        unlockButton = (ImageButton) findViewById(R.id.btnWorkoutUnlock);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlockControls();
            }
        });

        pagerAdapter = new LiveWorkoutPagerAdapter(getFragmentManager(), userSettings.getEffectiveMaxHeartRate());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Each page change records the new tab and saves it at once. saveTab only keeps it while a
        // workout is running or paused.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                saveTab();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Only the first two tabs get icons, and setTabIcon ignores a missing tab or drawable.
        setTabIcon(tabLayout.getTabAt(0), res.getDrawable(R.drawable.main_tab_selector));
        setTabIcon(tabLayout.getTabAt(1), res.getDrawable(R.drawable.zone_tab_selector));

        // The handler and zone calculator must exist before onResume starts the lookup, because
        // the loader and the history rebuild both use them.
        infoHandler = new WorkoutInfoHandler(this);
        zoneCalculator = new WorkoutZoneCalculator(userSettings.getZoneStarts());
        showTrialInfoIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.i("WA - enter");

        // The history is cleared and then rebuilt by the FIND lookup's loadZoneSamples, so samples
        // are not duplicated after returning to the screen.
        zoneHistory.clear();
        updateButtons();
        // Asynchronous. Buttons stay hidden until onLookupResult calls updateButtons with the
        // found or default state.
        findActiveWorkout();
        updateVoiceIcon();

        if (tracker != null) {
            tracker.setScreenName("WorkoutActivity");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveTab();
        // Drops queued updates so the paused screen is not changed and the handler does not act on
        // stale data.
        infoHandler.removeCallbacksAndMessages(null);
        Timber.i("WA - exit");
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the parent screen, not back through the task stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            // Toggles the screen orientation. Any rotation other than 180 degrees (portrait, or
            // either landscape) switches to reverse portrait, and reverse portrait switches back
            // to portrait.
            case R.id.action_rotate:
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (rotation != Surface.ROTATION_180) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case R.id.action_voice_feedback:
                Timber.i("WA - setting feedback: %s", !userSettings.isVoiceFeedback());
                // Flips the voice setting, then pushes freshly built TTS settings to the manager
                // so a workout already running uses the new setting.
                userSettings.setVoiceFeedback(!userSettings.isVoiceFeedback());
                hrmManager.setTtsSettings(TtsSettings.fromSettings(userSettings, getResources()));
                updateVoiceIcon();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_workout, menu);
        // Assumes the voice toggle is the second item in menu_workout; changing the menu order
        // changes which item gets the icon.
        voiceMenuItem = menu.getItem(1);
        updateVoiceIcon();
        return true;
    }

    @Override
    public void onSensorSelected(String sensorId) {
        userSettings.setPreferredSensor(sensorId);
        userSettings.saveSettings();
        // After a sensor is picked, a running or paused workout is resumed only if the sensor is
        // already connected. With no workout in progress, the start flow goes on to the workout
        // type dialog.
        if (workoutState != null && (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED)) {
            if (hrmManager.isSensorConnected()) {
                hrmManager.resumeWorkout();
                refreshControls();
            }
        } else {
            showWorkoutTypeDialog();
        }
    }

    private void showTrialInfoIfNeeded() {
        // Shown at most once. The flag is saved before the dialog appears, so it stays set even if
        // the dialog is dismissed at once. The 3 matches the trial limit in showTrialLimitDialog.
        if (userSettings.getMembership() == MembershipTypeAndroid.TRIAL) {
            if (!prefs.getBoolean("PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT", true);
                editor.apply();
                AppHelper.showMessageDialog(getString(R.string.app_name), String.format(getString(R.string.trial_workout_information), 3), this);
            }
        }
    }

    private void setTabIcon(TabLayout.Tab tab, Drawable icon) {
        if (tab != null && icon != null) {
            tab.setIcon(icon);
        }
    }

    private void updateButtons() {
        // Buttons are hidden while the state is unknown and after Done, until the finished workout
        // hands over to endWorkout.
        if (workoutState == null || finishRequested) {
            startOrPauseButton.setVisibility(View.INVISIBLE);
            cancelOrDoneButton.setVisibility(View.INVISIBLE);
        } else {
            // Maps the state to labels: INACTIVE or COMPLETED shows Start/Cancel, RUNNING shows
            // Pause/Done, PAUSED shows Resume/Done. Any other state throws.
            if (workoutState == WorkoutState.INACTIVE || workoutState == WorkoutState.COMPLETED) {
                startOrPauseButton.setText(startButtonText);
                cancelOrDoneButton.setText(cancelButtonText);
            } else if (workoutState == WorkoutState.RUNNING) {
                startOrPauseButton.setText(pauseButtonText);
                cancelOrDoneButton.setText(doneButtonText);
            } else if (workoutState == WorkoutState.PAUSED) {
                startOrPauseButton.setText(resumeButtonText);
                cancelOrDoneButton.setText(doneButtonText);
            } else {
                throw new UnsupportedOperationException("Unknown WorkoutState: " + workoutState.toString());
            }
            startOrPauseButton.setVisibility(View.VISIBLE);
            cancelOrDoneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing happens before the lookup has set a state. Start and resume first pass
     * ensureSensorReady; pause needs no sensor check.
     */
    private void onStartOrPauseClicked() {
        if (workoutState != null) {
            if (workoutState == WorkoutState.INACTIVE) {
                Timber.i("WA - touched start");
                // If the sensor is not ready, the user sees a Bluetooth request or the sensor
                // dialog, and the flow carries on through onSensorSelected.
                if (ensureSensorReady()) {
                    showWorkoutTypeDialog();
                }
            } else if (workoutState == WorkoutState.RUNNING) {
                Timber.i("WA - touched pause");
                hrmManager.pauseWorkout();
                refreshControls();
            } else if (workoutState == WorkoutState.PAUSED) {
                Timber.i("WA - touched resume");
                if (ensureSensorReady()) {
                    hrmManager.resumeWorkout();
                    refreshControls();
                }
            }
        }
    }

    /**
     * Locking swaps the workout button bar for the single unlock button, so a stray touch cannot
     * pause or finish the workout.
     */
    private void lockControls() {
        workoutButtonsLayout.setVisibility(View.INVISIBLE);
        unlockButtonLayout.setVisibility(View.VISIBLE);
    }

    private void unlockControls() {
        workoutButtonsLayout.setVisibility(View.VISIBLE);
        unlockButtonLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the saved lock preference. It is called after each start, pause or resume so the
     * controls match that setting.
     */
    private void refreshControls() {
        if (userSettings.isWorkoutLocked()) {
            lockControls();
        } else {
            unlockControls();
        }
    }

    /**
     * Returns true only when Bluetooth is on and the manager reports a connected sensor. Otherwise
     * it starts the matching recovery step and returns false.
     */
    private boolean ensureSensorReady() {
        boolean connected = false;
        if (!Utils.isBluetoothEnabled(this)) {
            Timber.i("WA - BLE not enabled");
            requestBluetoothEnable();
        } else if (!hrmManager.isSensorConnected()) {
            Timber.i("WA - sensor not connected");
            showHrSensorDialog();
        } else {
            connected = true;
        }
        return connected;
    }

    private void showHrSensorDialog() {
        FragmentManager manager = getFragmentManager();
        SensorDialogFragment dialogFragment = SensorDialogFragment.newInstance(userSettings.getPreferredSensor());
        dialogFragment.show(manager, "HrSensorDialogFragment");
    }

    private void onCancelOrDoneClicked() {
        Timber.i("WA - cancel/done");
        if (workoutState != null) {
            // Cancel (no workout in progress) simply leaves the screen. Done asks the manager to
            // finish, and the COMPLETED state arrives later through the loader and handler.
            if (workoutState == WorkoutState.INACTIVE || workoutState == WorkoutState.COMPLETED) {
                NavUtils.navigateUpFromSameTask(this);
            } else if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
                Timber.i("WA - touched done");
                finishRequested = true;
                hrmManager.finishWorkout();
            }
        }
    }

    /**
     * Order matters: the counts are updated before the tracking calls and the trial dialog, so the
     * milestone and the remaining trial workouts see this workout.
     */
    private void endWorkout() {
        if (!ending) {
            ending = true;
            Timber.i("WA - ending, disconnecting.");
            hrmManager.disconnect();

            // Only workouts with at least 300 active seconds count toward the trial limit, the
            // free count and the feedback countdown.
            if (isWorkoutLongEnough()) {
                incrementWorkoutCounts();
            }

            trackWorkoutType();
            trackFreeWorkoutMilestone();
            trackGoogleFitWorkout();
            trackVoiceFeedbackWorkout();

            // A trial user who just finished a counted workout first sees the limit dialog, which
            // opens the details when dismissed. Everyone else goes straight to the details.
            if (userSettings.getMembership() == MembershipTypeAndroid.TRIAL && isWorkoutLongEnough()) {
                showTrialLimitDialog();
            } else {
                openDetails();
            }
        }
    }

    private void openDetails() {
        Intent intent = new Intent(WorkoutActivity.this, DetailsActivity.class);
        // The details screen gets the id found by the lookup, plus a flag saying it was opened
        // from this screen.
        intent.putExtra("ARG_WORKOUT_ID", workoutId);
        intent.putExtra("ARG_CAME_FROM_WORKOUT_ACTIVITY", true);
        startActivity(intent);
    }

    private void showTrialLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutActivity.this);
        builder.setTitle(R.string.app_name);
        // The limit is 3 counted workouts. The third one brings the count to 3, switches the
        // membership to FREE and sends the settings. After one workout, 3 - 1 = 2 workouts are
        // left.
        if (minLengthWorkoutCount >= 3) {
            userSettings.setMembership(MembershipTypeAndroid.FREE);
            sendUserSettings();
            Timber.d("Max trial workouts reached, switching user to free account.");
            builder.setMessage(String.format(getString(R.string.trial_no_workouts_left_reminder), 3));
        } else {
            int workoutsLeft = 3 - minLengthWorkoutCount;
            builder.setMessage(getResources().getQuantityString(R.plurals.trial_workouts_left_reminder, workoutsLeft, workoutsLeft));
        }
        // The OK button has no action of its own. Closing the dialog in any way runs the dismiss
        // listener, which opens the details.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                openDetails();
            }
        });
        builder.show();
    }

    private void incrementWorkoutCounts() {
        // The total always increases, while the free count only grows for FREE members.
        minLengthWorkoutCount++;
        if (userSettings.getMembership() == MembershipTypeAndroid.FREE) {
            freeWorkoutCount++;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS", minLengthWorkoutCount);
        editor.putInt("PREFS_TOTAL_NUM_FREE_WORKOUTS", freeWorkoutCount);

        // Counts down from a default of 5 and stops at 0, never going negative.
        int workoutsUntilFeedback = prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 5);
        if (workoutsUntilFeedback > 0) {
            workoutsUntilFeedback--;
            editor.putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", workoutsUntilFeedback);
        }
        editor.apply();
    }

    private boolean isWorkoutLongEnough() {
        // 300 seconds is five minutes of active, unpaused time as read from the workout row.
        return activeSeconds >= 300;
    }

    @Override
    public synchronized void onHrmConnected(String sensorName) {
        Timber.i("WA - connected to sensor: %s", sensorName);
        dismissConnectionSnackbar();
    }

    /**
     * The sensor callbacks are synchronized on the activity, so one does not run while another is
     * running.
     */
    @Override
    public synchronized void onHrmDisconnected(String sensorName) {
        // A lost connection while a workout is not INACTIVE or COMPLETED pauses it and shows an
        // indefinite snackbar. The user then has a way to reselect the sensor.
        if (workoutState != WorkoutState.INACTIVE && workoutState != WorkoutState.COMPLETED) {
            Timber.i("WA - lost connection to sensor: %s", sensorName);
            hrmManager.pauseWorkout();
            // Dismissing first clears the field, so showConnectionLostSnackbar builds a fresh
            // snackbar.
            dismissConnectionSnackbar();
            showConnectionLostSnackbar();
        }
    }

    @Override
    public void onScanComplete() {
        // do nothing
    }

    @Override
    public synchronized void onSensorDataReceived(HrmSensor hrmSensor) {
        dismissConnectionSnackbar();
    }

    /**
     * A workout has started in any known state but INACTIVE, runs only while RUNNING, is paused
     * only while PAUSED.
     */
    public boolean hasWorkoutStarted() {
        return workoutState != null && workoutState != WorkoutState.INACTIVE;
    }

    public boolean isWorkoutRunning() {
        return workoutState != null && workoutState == WorkoutState.RUNNING;
    }

    public boolean isWorkoutPaused() {
        return workoutState != null && workoutState == WorkoutState.PAUSED;
    }

    public boolean isFreeUser() {
        // No settings is treated the same as a FREE membership.
        return (userSettings == null || userSettings.getMembership() == MembershipTypeAndroid.FREE);
    }

    //---- Public methods ----//

    public boolean isShowIntensityInHalo() {
        return userSettings.isShowIntensityInHalo();
    }
    
    public boolean toggleShowIntensityInHalo() {
        boolean newSetting = !userSettings.isShowIntensityInHalo();
        userSettings.setShowIntensityInHalo(newSetting);
        return newSetting;
    }
    
    public boolean isShowIntensityInZoneChart() {
        return userSettings.isShowIntensityInZoneChart();
    }
    
    public boolean toggleShowIntensityInZoneChart() {
        boolean newSetting = !userSettings.isShowIntensityInZoneChart();
        userSettings.setShowIntensityInZoneChart(newSetting);
        return newSetting;
    }

    public int getCurrentIntensity() {
        // Uses the formula, max and resting heart rates read from settings in onCreate and the
        // latest current heart rate from the handler.
        return HeartRateIntensityFormula.calculateIntensity(intensityFormula, currentHeartRate, maxHeartRate, restingHeartRate);
    }

    public String getCurrentTime() {
        return DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    public String getElapsedTime() {
        // Formats activeSeconds through Utils.secondsToHHMMSS, e.g. 3725 seconds is 1 hour, 2
        // minutes and 5 seconds.
        return Utils.secondsToHHMMSS(getActiveSeconds());
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public Map<WorkoutZone, String> getZoneLabels() {
        return userSettings.getZoneLabels();
    }

    public int getActiveSeconds() {
        return activeSeconds;
    }

    public int getCurrentHeartRate() {
        return currentHeartRate;
    }

    public int getAverageHeartRate() {
        return averageHeartRate;
    }

    public int getPeakHeartRate() {
        return peakHeartRate;
    }

    public int getCalories() {
        return calories;
    }

    public WorkoutZone getCurrentZone() {
        return currentZone;
    }

    public List<Integer> getZoneHistory() {
        // Read-only copy, as the lookup may refill the list off the main thread.
        return Collections.unmodifiableList(new ArrayList<>(zoneHistory));
    }

    public Map<WorkoutZone, Integer> getZonePercents() {
        // An unmodifiable view, not a copy, so callers see later handler updates.
        return Collections.unmodifiableMap(zonePercents);
    }

    public String getSongTitle() {
        return "Lazaretto - Jack White";
    }

    private void startWorkout(String workoutType) {
        String latestSensor = hrmManager.getSensorName();
        // Stores the sensor the manager actually used, so later sessions default to that sensor.
        if (!userSettings.getPreferredSensor().equals(latestSensor)) {
            userSettings.setPreferredSensor(latestSensor);
            userSettings.saveSettings();
        }

        // A free user sees the upgrade dialog on every start, shown alongside the start itself.
        if (userSettings.getMembership() == MembershipTypeAndroid.FREE) {
            FragmentManager manager = getFragmentManager();
            UpgradeInfoDialog dialogFragment = UpgradeInfoDialog.newInstance();
            dialogFragment.show(manager, "UpgradeInfoDialogFragment");
        }

        // Passes a new UserSettings built from the current values, so the manager gets this
        // workout's profile, zones and formula.
        UserSettings settings = new UserSettings(userSettings.getUsername(), userSettings.isMale(),
                userSettings.getAge(), userSettings.getWeight(), userSettings.isUsingKilograms(),
                userSettings.getEffectiveMaxHeartRate(), userSettings.getRestingHeartRate(), userSettings.getKcalCorrection(),
                userSettings.getMembership(), userSettings.getZoneStarts(), userSettings.getZoneLabels(),
                userSettings.getIntensityFormula());
        TtsSettings ttsSettings = TtsSettings.fromSettings(userSettings, getResources());

        Timber.i("WA - start workout: %s", workoutType);
        hrmManager.startWorkout(workoutType, settings, ttsSettings);

        // Must follow the manager's start call: the lookup polls the provider for the row that the
        // start creates.
        startNewWorkout();
    }

    private void trackWorkoutType() {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(userSettings.getMembership().toString() + "Workout")
                    .build());
        }
    }

    private void trackGoogleFitWorkout() {
        if (AppHelper.isRealDevice() && userSettings.isGoogleFitEnabled() && tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("GoogleFitWorkouts")
                    .build());
        }
    }

    private void trackVoiceFeedbackWorkout() {
        if (userSettings.isVoiceFeedback() && tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("VoiceFeedbackWorkouts")
                    .build());
        }
    }

    private void trackFreeWorkoutMilestone() {
        String label = "";
        if (freeWorkoutCount == 20) {
            label = "FreeWorkout20";
        } else if (freeWorkoutCount == 100) {
            label = "FreeWorkout100";
        }
        if (!TextUtils.isEmpty(label) && tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(label)
                    .build());
        }
    }

    private void showWorkoutTypeDialog() {
        Timber.i("WA - showing workout type dialog");
        String[] types = WorkoutTypes.WORKOUT_TYPES;
        // One extra slot holds the custom entry after all predefined types, so customIndex equals
        // the number of types. With 6 types, position 6 is custom and 0 to 5 map straight to
        // WORKOUT_TYPES.
        CharSequence[] labels = new CharSequence[types.length + 1];
        int customIndex;
        Resources res = getResources();
        int i = 0;
        for (String type : types) {
            labels[i] = createLabelWithIcon(WorkoutTypes.getIcon(res, type),
                    WorkoutTypes.getLocalizedName(res, type));
            i++;
        }
        labels[i] = createLabelWithIcon(
                res.getDrawable(R.mipmap.ic_workout_type_basic_white_24dp),
                getString(R.string.workout_type_custom));
        customIndex = i;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_select_workout_type));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == customIndex) {
                    Timber.i("WA - selected workout type: custom");
                    showCustomWorkoutDialog();
                } else {
                    Timber.i("WA - selected workout type: %s",
                            WorkoutTypes.WORKOUT_TYPES[position]);
                    startWorkout(WorkoutTypes.WORKOUT_TYPES[position]);
                    refreshControls();
                }
            }
        });
        builder.show();
    }

    private void showCustomWorkoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_custom_workout);
        builder.setMessage(R.string.dialog_prompt_custom_workout);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any text the user typed, including an empty string, is passed through as the
                // workout type.
                String value = input.getText().toString();
                Timber.i("WA - entered workout type: %s", value);
                startWorkout(value);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Timber.i("WA - cancelled custom entry");
                dialog.cancel();
            }
        });

        builder.show();
    }

    private SpannableString createLabelWithIcon(Drawable drawable, String text) {
        SpannableString labelSpan;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // The three leading spaces give room for the icon: the ImageSpan replaces the first space,
        // and the other two leave a gap before the text.
        labelSpan = new SpannableString("   " + text);
        labelSpan.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return labelSpan;
    }

    private void initWorkoutLoader() {
        // Loader id 1 is the only one handled. initLoader reuses an existing loader with that id,
        // so calling it on each resume does not add loaders.
        if (workoutId != -1) {
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == 1) {
            String[] projection = new String[]{
                    "State",
                    "ActiveSeconds",
                    "CurHeartRate",
                    "AvgHeartRate",
                    "MaxHeartRate",
                    "kCalBurned",
                    "PctInWarmUp",
                    "PctInFitness",
                    "PctInEndurance",
                    "PctInHardcore",
                    "PctInRedLine"
            };
            // Sorting by incremental ID
            String selection = "_id='" + workoutId + "'";
            loader = new CursorLoader(this, WorkoutContentProvider.WORKOUTS_URI, projection,
                    selection, null, "_id");
        }
        return loader;
    }

    public void onWorkoutDataLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 1) {
            // Only the first row is read. An empty cursor changes nothing.
            if (data.moveToFirst()) {
                try {
                    // An unknown state name or a missing column (getColumnIndexOrThrow) throws
                    // IllegalArgumentException, which the catch logs and the whole update is
                    // skipped.
                    workoutState = WorkoutState.valueOf(data.getString(
                            data.getColumnIndexOrThrow("State")));
                    // State and active seconds are set directly here, while the other values go
                    // through the handler.
                    activeSeconds = data.getInt(data.getColumnIndexOrThrow(
                            "ActiveSeconds"));
                    int curHeartRate = data.getInt(data.getColumnIndexOrThrow(
                            "CurHeartRate"));
                    Bundle bundle = new Bundle();
                    bundle.putInt("WORKOUT_INFO_BUNDLE_CUR_HR", curHeartRate);
                    bundle.putInt("WORKOUT_INFO_BUNDLE_AVG_HR",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "AvgHeartRate")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_MAX_HR",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "MaxHeartRate")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_KCAL",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "kCalBurned")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_PERCENT_WARM_UP",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "PctInWarmUp")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_PERCENT_FITNESS",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "PctInFitness")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_PERCENT_ENDURANCE",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "PctInEndurance")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_PERCENT_HARDCORE",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "PctInHardcore")));
                    bundle.putInt("WORKOUT_INFO_BUNDLE_PERCENT_RED_LINE",
                            data.getInt(data.getColumnIndexOrThrow(
                                    "PctInRedLine")));
                    // The current zone is worked out from the current heart rate with the user's
                    // zone starts, not read from the row.
                    bundle.putString("WORKOUT_INFO_BUNDLE_CUR_ZONE",
                            zoneCalculator.getZoneForHr(curHeartRate).toString());

                    // Pass the bundle to the message sent to the UI code
                    Message fragMesg = Message.obtain();
                    fragMesg.setData(bundle);
                    infoHandler.sendMessage(fragMesg);
                } catch (IllegalArgumentException ex) {
                    Timber.i("WA - load finished, failed: %s", ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // do nothing
    }

    private boolean shouldRecordSample() {
        // Record a history sample once per update interval
        long currentMillis = System.currentTimeMillis();
        // Strictly greater than the interval. With 5000 ms, a call 5001 ms after the last sample
        // records one and resets the clock, while one at exactly 5000 ms does not. The first call
        // always records, because lastUpdateMillis starts at 0.
        if (currentMillis - lastUpdateMillis > updateIntervalMillis) {
            lastUpdateMillis = currentMillis;
            return true;
        }
        return false;
    }

    /**
     * An inner class running on a background thread. It writes workoutId, workoutState and
     * zoneHistory of the enclosing activity, and onLookupResult acts on them on the main thread.
     */
    private class WorkoutLookupTask extends AsyncTask<LookupMode, Void, LookupResult> {
        Cursor cursor;

        @Override
        protected LookupResult doInBackground(LookupMode... modes) {
            ContentResolver resolver = getContentResolver();
            String[] projection = {"_id", "State"};
            String selection = "State='" + WorkoutState.RUNNING.toString() + "' OR " +
                    "State='" + WorkoutState.PAUSED.toString() + "'";
            // For FIND_EXISTING_ACTIVE_WORKOUT the deadline is now, so the do-while body runs
            // once. For STARTING_NEW_WORKOUT it retries every 200 ms, about 15 tries in three
            // seconds.
            long timeoutAfterMillis = System.currentTimeMillis();
            if (modes[0] == LookupMode.STARTING_NEW_WORKOUT) {
                // When checking for a new active workout, try continuously for approximately
                // three seconds to lookup id of the newly started workout
                timeoutAfterMillis += 3000L;
            }
            // Reset first, so a failed or empty lookup leaves the screen in the INACTIVE state
            // with Start and Cancel shown.
            workoutState = WorkoutState.INACTIVE;
            do {
                cursor = resolver.query(WorkoutContentProvider.WORKOUTS_URI, projection,
                        selection, null, "_id DESC");
                // Sorted by _id descending, so the newest running or paused workout is used if
                // more than one exists.
                if (cursor != null && cursor.moveToNext()) {
                    try {
                        workoutId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        workoutState = WorkoutState.valueOf(cursor.getString(
                                cursor.getColumnIndexOrThrow("State")));
                        Timber.i("WA - found active workout id = %s, state = %s",
                                workoutId, workoutState.toString());
                        closeCursor();
                        if (modes[0] == LookupMode.FIND_EXISTING_ACTIVE_WORKOUT) {
                            loadZoneSamples();
                        }
                        return LookupResult.ACTIVE_WORKOUT_FOUND;
                    } catch (IllegalArgumentException ex) {
                        Timber.i("WA - failed to read workout data: %s",
                                ex.getMessage());
                        closeCursor();
                        // A bad row ends the retries at once and returns the mode's failure
                        // result.
                        break;
                    }
                } else {
                    closeCursor();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (System.currentTimeMillis() < timeoutAfterMillis);
            return (modes[0] == LookupMode.STARTING_NEW_WORKOUT) ?
                    LookupResult.NEW_WORKOUT_START_FAILED :
                    LookupResult.NO_EXISTING_WORKOUT_FOUND;
        }

        private void loadZoneSamples() {
            // Rebuild the zone history by re-mapping the stored heart rate samples to WorkoutZones.
            long seconds = updateIntervalMillis / 1000;
            if (seconds <= 0) {
                seconds = 1;
            }
            ContentResolver contentResolver = getContentResolver();
            String[] sampleProjection = {
                    "_id", "CurHeartRate"
            };
            String sampleSelection = "WorkoutId=" + workoutId +
                    " AND _id%" + seconds + "=0";
            zoneHistory.clear();

            cursor = contentResolver.query(WorkoutContentProvider.WORKOUT_TICKS_URI, sampleProjection,
                    sampleSelection, null, "_id");
            if (cursor != null) {
                // Sized to the row count, and the count check guards the array if more rows appear
                // while reading.
                WorkoutZone[] samples = new WorkoutZone[cursor.getCount()];
                int count = 0;
                try {
                    while (cursor.moveToNext()) {
                        int curHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow(
                                "CurHeartRate"));
                        if (count < samples.length) {
                            samples[count++] = zoneCalculator.getZoneForHr(curHeartRate);
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    Timber.i("WA - get workout zone samples failed: %s", ex.getMessage());
                }
                closeCursor();

                int maxSamples = 100;
                // Keeps only the newest 100 samples, the same cap addZoneSample applies: with 250
                // samples copying starts at index 150.
                int i = (count > maxSamples) ? (count - maxSamples) : 0;
                synchronized (zoneHistory) {
                    while (i < count) {
                        zoneHistory.add(samples[i++].ordinal());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(LookupResult result) {
            onLookupResult(result);
        }

        /**
         * Runs on the main thread after the background lookup. The state it set is shown first,
         * then a found workout restores its tab, starts the row loader and applies the lock
         * preference.
         */
        protected void onLookupResult(LookupResult result) {
            updateButtons();
            if (result == LookupResult.ACTIVE_WORKOUT_FOUND) {
                restoreTab();
                initWorkoutLoader();
                refreshControls();
            } else if (result == LookupResult.NEW_WORKOUT_START_FAILED) {
                // The manager is told to undo the start, since no row for the new workout appeared
                // within the timeout.
                hrmManager.abortWorkoutStart();
            }
        }

        /**
         * The cursor field is shared by both queries in this task, so each is closed before the
         * field is reused.
         */
        private void closeCursor() {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void findActiveWorkout() {
        new WorkoutLookupTask().execute(LookupMode.FIND_EXISTING_ACTIVE_WORKOUT);
    }

    private void startNewWorkout() {
        new WorkoutLookupTask().execute(LookupMode.STARTING_NEW_WORKOUT);
    }

    private void restoreTab() {
        int lastTabNum = prefs.getInt("PREFS_ACTIVE_WORKOUT_TAB_NUMBER", -1);
        // A saved position outside the adapter's range, including the -1 cleared value, leaves the
        // pager where it is.
        if (lastTabNum >= 0 && lastTabNum < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(lastTabNum, false);
        }
    }

    private void saveTab() {
        SharedPreferences.Editor editor = prefs.edit();
        // The tab is only kept for a workout in progress, so a new workout starts on the first
        // tab.
        if (isWorkoutRunning() || isWorkoutPaused()) {
            // A workout is running or paused, save current tab number
            editor.putInt("PREFS_ACTIVE_WORKOUT_TAB_NUMBER", selectedTab);
        } else {
            // No workout in progress, clear current tab number
            editor.putInt("PREFS_ACTIVE_WORKOUT_TAB_NUMBER", -1);
        }
        editor.apply();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void addZoneSample(WorkoutZone zone) {
        synchronized (zoneHistory) {
            // Drops the oldest sample before adding, keeping at most 100 entries, the same cap as
            // loadZoneSamples.
            if (zoneHistory.size() >= 100) {
                zoneHistory.remove(0);
            }
            zoneHistory.add(zone.ordinal());
        }
    }

    private void dismissConnectionSnackbar() {
        if (connectionSnackbar != null) {
            connectionSnackbar.dismiss();
            connectionSnackbar = null;
        }
    }

    private void showConnectionLostSnackbar() {
        // One snackbar is reused until dismissConnectionSnackbar clears it. It stays up and offers
        // the sensor dialog as its action.
        if (connectionSnackbar == null) {
            connectionSnackbar = Snackbar.make(snackBarLayout, R.string.notification_sensor_connection_lost, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_sensor_connection_lost, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showHrSensorDialog();
                        }
                    });
        }
        // Avoids showing the same snackbar again when repeated disconnect callbacks arrive.
        if (!connectionSnackbar.isShownOrQueued()) {
            connectionSnackbar.show();
        }
    }

    private void updateVoiceIcon() {
        // The menu item is null until onCreateOptionsMenu runs, so early calls from onResume
        // change nothing.
        if (voiceMenuItem != null) {
            if (userSettings.isVoiceFeedback()) {
                voiceMenuItem.setIcon(R.mipmap.ic_speaker_notes_white_24dp);
            } else {
                voiceMenuItem.setIcon(R.mipmap.ic_speaker_notes_off_white_24dp);
            }
        }
    }
}

/*
 * Shows one stored workout, loaded by the local ID in the intent, and lets the user change its
 * type, edit notes, save, delete, share a screenshot or email its heart rate samples as a CSV
 * file. onCreate builds a three-tab pager and starts the load. The loader calls back into
 * showWorkouts, which copies the summary into fields, fills the header views and refreshes
 * whichever tab fragments already exist. Saving compares the edited type and notes with the loaded
 * originals, writes any changes to the content provider, then uploads a snapshot to the cloud and
 * to Google Fit on worker threads guarded by atomic flags. Sharing and CSV export need
 * write-storage permission first, and the permission callback resumes whichever action asked for
 * it.
 */
package co.lantavio.motifit.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.adapter.DetailsPagerAdapter;
import co.lantavio.motifit.callback.HistoryListener;
import co.lantavio.motifit.cloud.AndroidWorkoutLog;
import co.lantavio.motifit.cloud.WorkoutCloudSync;
import co.lantavio.motifit.data.WorkoutDataMinimum;
import co.lantavio.motifit.data.WorkoutLoader;
import co.lantavio.motifit.data.WorkoutSummary;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.fragments.DetailsGraphFragment;
import co.lantavio.motifit.fragments.DetailsNotesFragment;
import co.lantavio.motifit.fragments.DetailsZoneChartFragment;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifit.helpers.GoogleFitSaver;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Implements HistoryListener so the workout loader can hand its query results straight to this
 * screen.
 */
public class DetailsActivity extends BaseWorkoutActivity
        implements HistoryListener {
    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult matches on them to
     * know whether CSV export or sharing should resume once storage access is granted.
     */
    private static final int STORAGE_PERMISSION_FOR_EXPORT_CSV = 112;
    private static final int STORAGE_PERMISSION_FOR_SHARE = 113;
    /**
     * Read from the intent. When true, back and up clear the task and open history, a successful
     * load uploads the workout at once, and an unedited save skips a second upload.
     */
    private boolean cameFromWorkout = false;

    // preset data that will not be changed
    private int workoutId = -1;
    /**
     * Compared in showWorkouts with the loaded summary's account; a result for any other account
     * is rejected.
     */
    private String accountName;
    Date startDate;
    private float userAge;
    private int userWeight;
    private boolean isMetric;

    // user changeable data (e.g.: workout type)
    String workoutType;
    /**
     * Values as loaded, kept apart from the editable ones; saveWorkout and saveToContentProvider
     * compare against them to detect edits.
     */
    String originalWorkoutType;
    private String notes;
    private String originalNotes;

    /**
     * Derived from avgHeartRate through the user's zone settings in showWorkouts, and passed into
     * every uploaded snapshot.
     */
    WorkoutZone zone;
    int activeSeconds, caloriesBurned, avgHeartRate, maxHeartRate;
    /**
     * Becomes true only when showWorkouts accepts exactly one matching result; saveWorkout does
     * nothing while it is false.
     */
    private boolean workoutDataAvailable;
    private String unknownDateText = "";

    private List<Integer> heartRateSamples;
    private String heartMonitor;
    /**
     * Starts as the loaded summary's value and is replaced by the ID a successful cloud upload
     * returns; the delete dialog uses it to remove the cloud copy.
     */
    private String cloudId;
    /**
     * Reset to the current time when saveWorkout finds edits, then stored and uploaded with them.
     */
    private Date lastModifiedDate;

    private Tracker tracker;
    private TextView dateView, workoutTypeView, durationView, caloriesView, avgRateView,
            maxRateView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DetailsPagerAdapter pagerAdapter;
    /**
     * These flags are touched by both the UI thread and the upload threads. The two in-progress
     * flags stop a second upload of the same kind starting while one runs; the pending flag
     * remembers a Google Fit save asked for before the client was connected.
     */
    private AtomicBoolean cloudSaveInProgress = new AtomicBoolean(false);
    private AtomicBoolean googleFitSaveInProgress = new AtomicBoolean(false);
    private AtomicBoolean pendingGoogleFitSave = new AtomicBoolean(false);

    /**
     * Per-zone values from the loaded summary; null until a workout is accepted.
     */
    Map<WorkoutZone, Integer> zonePercentages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("DTL - enter, looking for workout.");
        setContentView(R.layout.activity_details);
        Resources res = getResources();
        tracker = ((MotiFitApplication) getApplication()).getTracker();
        // Defaults to -1 when the extra is missing; the delete dialog acts only on IDs of 0 or
        // more.
        workoutId = getIntent().getIntExtra("ARG_WORKOUT_ID", -1);
        cameFromWorkout = getIntent().getBooleanExtra("ARG_CAME_FROM_WORKOUT_ACTIVITY", false);

        setupToolbar();
        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new DetailsPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // setTabIcon skips a null tab or icon, so a missing tab position leaves the tab without an
        // icon instead of failing.
        setTabIcon(tabLayout.getTabAt(0), res.getDrawable(R.drawable.main_tab_selector));
        setTabIcon(tabLayout.getTabAt(1), res.getDrawable(R.drawable.zone_tab_selector));
        setTabIcon(tabLayout.getTabAt(2), res.getDrawable(R.drawable.notes_tab_selector));

        // Cached so showWorkouts can display it when the summary has no start date.
        unknownDateText = getResources().getString(R.string.unknown_date);
        dateView = (TextView) findViewById(R.id.txtDate);
        // The header views are blanked here and stay empty until showWorkouts accepts a workout,
        // so a failed load leaves them blank.
        dateView.setText("");
        workoutTypeView = (TextView) findViewById(R.id.txtWorkoutType);
        workoutTypeView.setText("");
        workoutTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkoutTypeDialog();
            }
        });
        durationView = (TextView) findViewById(R.id.txtDuration);
        durationView.setText("");
        caloriesView = (TextView) findViewById(R.id.txtCaloriesBurned);
        caloriesView.setText("");
        avgRateView = (TextView) findViewById(R.id.txtAverageRate);
        avgRateView.setText("");
        maxRateView = (TextView) findViewById(R.id.txtMaxRate);
        maxRateView.setText("");
        // Must be set before the load starts, because showWorkouts compares every result against
        // it.
        accountName = userSettings.getUsername();
        // Passes this activity as the listener, so results come back through showWorkouts and
        // showWorkoutsMinimum.
        WorkoutLoader.loadWorkoutById(
                this,
                getContentResolver(),
                accountName,
                workoutId,
                new WorkoutZoneCalculator(userSettings.getZoneStarts())
        );
        // Reports the "HistoryFragment" screen name once at creation; onResume then reports
        // "DetailsActivity" each time the screen comes to the front.
        trackHistoryScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tracker != null) {
            tracker.setScreenName("DetailsActivity");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onBackPressed() {
        // Arriving from a workout, back goes to history in a fresh task instead of returning to
        // the workout screen.
        if (cameFromWorkout) {
            navigateToHistory();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);
        // Sharing is hidden for free members, and also when settings are missing, since isFreeUser
        // treats that as free.
        if (isFreeUser()) {
            menu.findItem(R.id.action_share).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow behaves the same as the back button.
            case android.R.id.home:
                if (cameFromWorkout) {
                    navigateToHistory();
                } else {
                    super.onBackPressed();
                }
                break;
            case R.id.action_save:
                // Saving does nothing until workout data has loaded.
                saveWorkout();
                break;
            case R.id.action_share:
                // With permission already held the share runs now; otherwise the answer arrives in
                // onRequestPermissionsResult under this request code, which then calls
                // shareWorkout.
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareWorkout();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_FOR_SHARE
                    );
                }
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_export_to_csv:
                // Membership is checked before permission, so free members get the upgrade message
                // and never a permission prompt for this action.
                if (isFreeUser()) {
                    AppHelper.showAppDialog(this, getString(R.string.upgrade_to_enable_csv_export_feature));
                } else {
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        exportCsv();
                    } else {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_PERMISSION_FOR_EXPORT_CSV
                        );
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_EXPORT_CSV:
                // Counts as granted only when exactly one result came back and it is
                // PERMISSION_GRANTED; an empty results array is treated as a denial.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportCsv();
                } else {
                    // A denial shows a dialog whose dismissal finishes this activity, so the user
                    // leaves the details screen.
                    showPermissionDeniedDialog(getString(R.string.export_to_csv_error_file_permissions));
                }
                break;
            case STORAGE_PERMISSION_FOR_SHARE:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareWorkout();
                } else {
                    showPermissionDeniedDialog(getString(R.string.share_error_file_permissions));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Uses the start date three times: for the email subject, the file header and the file name.
     * It writes heartRateSamples to a temporary CSV file and offers it to an email app with an
     * empty recipient and body. A failure while creating the file lands in the IOException branch.
     * A missing email app is reported through sendEmail returning false.
     */
    private void exportCsv() {
        trackEvent("ExportedWorkoutToCsv");
        String dateString = Utils.toFullDateAndTimeFormat(startDate);
        String emailSubject = String.format(getString(R.string.export_to_csv_email_subject), dateString);
        String headerText = String.format(getString(R.string.export_to_csv_file_header), dateString);
        String fileName = String.format(
                getString(R.string.export_to_csv_filename),
                Utils.toFilenameDateFormat(startDate)
        );

        try {
            boolean emailAppExists = AppHelper.sendEmail(
                    "",
                    emailSubject,
                    "",
                    Utils.createTempWorkoutCsvFile(fileName, headerText, heartRateSamples, this),
                    this
            );
            if (!emailAppExists) {
                AppHelper.showMessageDialog(
                        getString(R.string.error),
                        getString(R.string.error_no_email_application),
                        this
                );
            }
        } catch (IOException e) {
            Timber.i("DTL - failed to export csv: %s", e.getMessage());
            AppHelper.showMessageDialog(
                    getString(R.string.error),
                    getString(R.string.export_to_csv_error_saving),
                    this
            );
        }
    }

    private void showPermissionDeniedDialog(String message) {
        Timber.i("DTL - refused file permission.");
        // Pressing OK opens this app's system settings page so storage access can be granted
        // there. Any dismissal, including the one after OK, finishes this activity.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.error));
        dialog.setMessage(message);
        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Timber.i("DTL - no activity to set app permissions.");
                        }
                    }
                }
        );
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Clearing the task leaves MainActivity as the only activity, and the extra asks it to open
     * the history view. finish then closes this screen.
     */
    private void navigateToHistory() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ARG_GO_TO_HISTORY", true);
        startActivity(intent);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Both null checks are needed, because getTabAt returns null for a position the layout lacks
     * and getDrawable results are passed in unchecked.
     */
    private void setTabIcon(TabLayout.Tab tab, Drawable icon) {
        if ((tab != null) && (icon != null)) {
            tab.setIcon(icon);
        }
    }

    /**
     * Accepts the result only when exactly one summary came back and it belongs to the current
     * account. Null, empty, multiple or foreign results just log and leave workoutDataAvailable
     * false, so the header stays blank and saving does nothing.
     */
    @Override
    public void showWorkouts(List<WorkoutSummary> results) {
        Timber.d("handleWorkoutDataSearchResults()");
        workoutDataAvailable = false;
        if ((results == null) || (results.size() == 0)) {
            Timber.d("WorkoutFinder did not find a valid workout.");
        } else {
            if (results.size() > 1) {
                Timber.d("WorkoutFinder found more than 1 workout.");
            } else {
                WorkoutSummary summary = results.get(0);
                if (!accountName.equals(summary.accountName)) {
                    Timber.d("WorkoutFinder found a workout for a different account name: %s", summary.accountName);
                } else {
                    workoutDataAvailable = true;
                    cloudId = summary.cloudId;
                    lastModifiedDate = summary.lastModifiedDate;
                    // Both the original and editable copies start from the same loaded values;
                    // edits change only the editable ones.
                    originalNotes = summary.notes;
                    notes = summary.notes;
                    userAge = summary.userAge;
                    userWeight = summary.userWeight;
                    isMetric = summary.isMetric;
                    heartMonitor = summary.heartMonitor;
                    heartRateSamples = summary.heartRateSamples;
                    zonePercentages = summary.zonePercentages;
                    startDate = summary.startDate;
                    workoutType = summary.workoutType;
                    originalWorkoutType = summary.workoutType;
                    activeSeconds = summary.activeSeconds;
                    caloriesBurned = summary.caloriesBurned;
                    avgHeartRate = summary.avgHeartRate;
                    maxHeartRate = summary.maxHeartRate;
                    // Taken from the average rate, not from zonePercentages.
                    zone = userSettings.getZoneForHeartRate(avgHeartRate);
                    if (startDate != null) {
                        dateView.setText(Utils.toLongDateFormatWithNameOfDay(startDate));
                    } else {
                        dateView.setText(unknownDateText);
                    }
                    updateWorkoutTypeLabel();
                    durationView.setText(Utils.secondsToHHMMSS(activeSeconds));
                    caloriesView.setText(Integer.toString(caloriesBurned));
                    // Uses the user's chosen formula with the effective max and resting heart
                    // rate. For example, an average of 142 with an intensity of 75 displays "142
                    // (75%)".
                    int intensity = HeartRateIntensityFormula.calculateIntensity(userSettings.getIntensityFormula(),
                            avgHeartRate, userSettings.getEffectiveMaxHeartRate(), userSettings.getRestingHeartRate());
                    String avgRate = String.format("%s (%s%%)", avgHeartRate, intensity);
                    avgRateView.setText(avgRate);
                    maxRateView.setText(Integer.toString(maxHeartRate));

                    // The pager may not have created a fragment yet, in which case its getter
                    // returns null and that refresh is skipped. The others are told to redraw now
                    // that the fields are set.
                    DetailsGraphFragment graphFragment = pagerAdapter.getFirstFragment();
                    if (graphFragment != null) {
                        graphFragment.refreshGraph();
                    }
                    DetailsZoneChartFragment zoneChartFragment = pagerAdapter.getSecondFragment();
                    if (zoneChartFragment != null) {
                        zoneChartFragment.updateZoneChart();
                    }
                    DetailsNotesFragment notesFragment = pagerAdapter.getThirdFragment();
                    if (notesFragment != null) {
                        notesFragment.loadNotes();
                    }
                    // After a just-finished workout, the loaded data is uploaded at once. Google
                    // Fit may defer its part until the client connects.
                    if (cameFromWorkout) {
                        saveToCloud();
                        saveToGoogleFit();
                    }
                }
            }
        }
    }

    @Override
    public void showWorkoutsMinimum(List<WorkoutDataMinimum> results) {
        // N/A for this screen
    }

    /**
     * The accessors below give real data only after showWorkouts accepts a workout. Before that
     * the numbers are zero and the list, notes and percentage map are null.
     */
    public boolean isWorkoutDataAvailable() {
        return workoutDataAvailable;
    }

    public int getGraphFilterLevel() {
        return userSettings.getGraphFilter();
    }

    public List<Integer> getHeartRateSamples() {
        return heartRateSamples;
    }

    public int getUserMaxHeartRate() {
        return userSettings.getEffectiveMaxHeartRate();
    }

    public boolean isShowIntensityInZoneChart() {
        return userSettings.isShowIntensityInZoneChart();
    }

    /**
     * Same formula and inputs as the header label in showWorkouts, so the result matches the
     * percentage shown there.
     */
    public int getHeartRateIntensity() {
        return HeartRateIntensityFormula.calculateIntensity(userSettings.getIntensityFormula(),
                avgHeartRate, userSettings.getEffectiveMaxHeartRate(), userSettings.getRestingHeartRate());
    }

    public String getNotes() {
        return notes;
    }

    public int getActiveSeconds() {
        return activeSeconds;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    public int getAvgHeartRate() {
        return avgHeartRate;
    }

    public Map<WorkoutZone, Integer> getZonePercentages() {
        // Returns a read-only view, so callers cannot alter the loaded percentages through it.
        return Collections.unmodifiableMap(zonePercentages);
    }

    public Map<WorkoutZone, Integer> getZoneBoundaries() {
        return userSettings.getZoneStarts();
    }

    public Map<WorkoutZone, String> getZoneLabels() {
        return userSettings.getZoneLabels();
    }

    public boolean isCustomHrZonesEnabled() {
        return userSettings.isCustomHrZonesEnabled();
    }

    public boolean isFreeUser() {
        // Missing settings count as a free membership, which hides sharing and blocks CSV export.
        if (userSettings == null) {
            return true;
        } else {
            return userSettings.getMembership() == MembershipTypeAndroid.FREE;
        }
    }

    @Override
    protected void onGoogleFitConnected() {
        // getAndSet(false) reads and clears the pending flag in one step, so a deferred request is
        // retried once. A connection with nothing pending starts no save.
        if (pendingGoogleFitSave.getAndSet(false)) {
            Timber.i("DTL - Google Fit connected. Retrying save for workout. Local ID = %s", workoutId);
            saveToGoogleFit();
        }
    }

    private void showWorkoutTypeDialog() {
        // One entry per known type plus a final custom entry. With 5 known types, indexes 0 to 4
        // map to WORKOUT_TYPES[0] to WORKOUT_TYPES[4], and index 5 opens the free-text dialog.
        CharSequence[] items = new CharSequence[WorkoutTypes.WORKOUT_TYPES.length + 1];
        Resources res = getResources();
        int i = 0;
        for (String type : WorkoutTypes.WORKOUT_TYPES) {
            items[i] = buildIconLabel(WorkoutTypes.getIcon(res, type), WorkoutTypes.getLocalizedName(res, type));
            i++;
        }

        final int customWorkoutIndex = i;
        items[customWorkoutIndex] = buildIconLabel(
                res.getDrawable(R.mipmap.ic_workout_type_basic_white_24dp),
                getString(R.string.workout_type_custom)
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_select_workout_type));
        builder.setItems(
                items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (i == customWorkoutIndex) {
                            showCustomWorkoutDialog();
                        } else {
                            // Only the in-memory type and its label change; nothing is stored
                            // until the save action runs.
                            workoutType = WorkoutTypes.WORKOUT_TYPES[i];
                            updateWorkoutTypeLabel();
                        }
                    }
                }
        );
        builder.show();
    }

    /**
     * Whatever text is entered, even an empty string, becomes workoutType as typed; cancelling
     * leaves the type unchanged.
     */
    private void showCustomWorkoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_custom_workout);
        builder.setMessage(R.string.dialog_prompt_custom_workout);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        workoutType = input.getText().toString();
                        updateWorkoutTypeLabel();
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Builds a list label whose first character is drawn as the icon. Three spaces are prefixed
     * and the ImageSpan covers only index 0, so the first space is replaced by the icon and the
     * other two separate it from the text. Bounds are set to the intrinsic size so the span has a
     * size to draw at.
     */
    private SpannableString buildIconLabel(Drawable icon, String text) {
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        final String leadingSpaces = "   ";
        SpannableString label = new SpannableString(leadingSpaces + text);
        label.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /**
     * Redraws the header label with a pencil icon after the type name. The icon replaces the last
     * of three trailing spaces: a 7-character name becomes a 10-character label with the span over
     * positions 9 to 10. Tapping this view opens the type dialog.
     */
    private void updateWorkoutTypeLabel() {
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_mode_edit_white_18dp);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        final String trailingSpaces = "   ";
        String label = WorkoutTypes.getLocalizedName(getResources(), this.workoutType) + trailingSpaces;
        SpannableString spannable = new SpannableString(label);
        spannable.setSpan(
                span,
                label.length() - 1,
                label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        workoutTypeView.setText(spannable);
    }

    /**
     * The notes fragment holds the text being edited. It is copied into notes before saveWorkout
     * compares; if that fragment does not exist, notes keeps its loaded value.
     */
    private void updateNotesFromFragment() {
        DetailsNotesFragment notesFragment = pagerAdapter.getThirdFragment();
        if (notesFragment != null) {
            notes = notesFragment.getNotes();
        }
    }

    /**
     * Asks for confirmation, then deletes.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_delete);
        builder.setMessage(R.string.dialog_prompt_delete);

        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative ID makes Yes do nothing. Otherwise the screen always closes
                        // or navigates, whichever deletions ran.
                        if (workoutId >= 0) {
                            // The local row and cloud copy are removed only when no cloud upload
                            // is running. The Google Fit data is removed only on a real device
                            // with a connected client and no Fit save running.
                            if (!cloudSaveInProgress.get()) {
                                Timber.i("DTL - Deleting workout from cloud. Local ID = %s", workoutId);
                                getContentResolver().delete(
                                        ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId),
                                        null,
                                        null
                                );
                                ParseObject.createWithoutData(AndroidWorkoutLog.class, cloudId).deleteInBackground();
                            }
                            if (!googleFitSaveInProgress.get()) {
                                if (AppHelper.isRealDevice() && (fitClient != null) && fitClient.isConnected()) {
                                    Timber.i("DTL - Deleting workout from Google Fit. Local ID = %s", workoutId);
                                    deleteFromGoogleFit();
                                }
                            }
                            finishOrNavigate();
                        }
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        builder.show();
    }

    /**
     * Deletes heart rate and calorie data, and all sessions, in the window from the start time to
     * start plus activeSeconds. For 1800 active seconds the window ends 1,800,000 ms after the
     * start. The request is not awaited, and any exception is logged so deletion continues to the
     * navigation step.
     */
    private void deleteFromGoogleFit() {
        try {
            long fromTime = startDate.getTime();
            long toTime = fromTime + (activeSeconds * 1000);
            DataDeleteRequest request = new DataDeleteRequest.Builder()
                    .setTimeInterval(fromTime, toTime, TimeUnit.MILLISECONDS)
                    .addDataType(DataType.TYPE_HEART_RATE_BPM)
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .deleteAllSessions()
                    .build();
            Fitness.HistoryApi.deleteData(fitClient, request);
        } catch (Exception e) {
            Timber.i("DTL - Google Fit exception while deleting: %s", e.toString());
        }
    }

    /**
     * The title is switched to the app name only while the window is captured, then restored, so
     * the shared image carries the app name. The bitmap is inserted into MediaStore to get a URI
     * for the send intent; a null path means the insert failed and the share stops with a log
     * entry.
     */
    private void shareWorkout() {
        trackEvent("SharedWorkout");
        CharSequence currentTitle = getTitle();
        setTitle(getString(R.string.app_name));
        Bitmap bitmap = AppHelper.viewToBitmap(getWindow().getDecorView().getRootView());
        setTitle(currentTitle);

        String path = MediaStore.Images.Media.insertImage(
                getContentResolver(),
                bitmap,
                "MotiFIT Workout",
                null
        );
        if (path != null) {
            Uri image = Uri.parse(path);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    String.format(getString(R.string.details_share_workout), caloriesBurned));
            intent.putExtra(Intent.EXTRA_STREAM, image);
            startActivity(Intent.createChooser(intent, "Select"));
        } else {
            Timber.i("DTL - aborting share, failed to save image before sharing.");
        }
    }

    /**
     * Works in three steps: record edits locally, start uploads, then confirm and leave.
     */
    private void saveWorkout() {
        Timber.d("onSaveWorkoutClicked(), id = %s, cloudId = %s", workoutId, cloudId);
        if (!workoutDataAvailable) {
            Timber.d("- exiting, mWorkoutDataAvailable = false");
        } else {
            updateNotesFromFragment();
            // Edits are detected by plain string comparison, so retyping the same notes or picking
            // the same type counts as unchanged.
            boolean hasChanges = !originalNotes.equals(notes) || !workoutType.equals(originalWorkoutType);
            if (hasChanges) {
                // The timestamp is set before the content provider write, which stores it along
                // with the edits.
                lastModifiedDate = new Date();
                saveToContentProvider();
                Timber.d("- saving to content provider");
            }
            // Uploads run when something changed, or when the screen was not opened from a
            // just-finished workout. In that last case showWorkouts already started an upload, so
            // an unedited save skips another.
            if (hasChanges || !cameFromWorkout) {
                saveToCloud();
                saveToGoogleFit();
                Timber.d("- saving to cloud");
            }
            // The confirmation appears whatever was written. OK or cancelling the dialog both
            // leave through finishOrNavigate.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.dialog_info_workout_saved);
            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishOrNavigate();
                        }
                    }
            );
            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishOrNavigate();
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Skips quietly when the user is not logged in. getAndSet(true) tests and claims the flag in
     * one step, so two quick calls start only one upload.
     */
    private void saveToCloud() {
        Timber.i("DTL - saving working to cloud. Local ID = %s", workoutId);
        if (!userSettings.isLoggedIn()) {
            Timber.i("DTL - user is not logged in. Aborting cloud save.");
        } else if (cloudSaveInProgress.getAndSet(true)) {
            Timber.i("DTL - already saving to cloud.");
        } else {
            // The snapshot is built on the calling thread from current field values and marked for
            // upload; the worker thread uses only this snapshot.
            final WorkoutSummary summary = new WorkoutSummary(
                    workoutId,
                    cloudId,
                    true,
                    lastModifiedDate,
                    userAge,
                    userWeight,
                    isMetric,
                    startDate,
                    accountName,
                    activeSeconds,
                    avgHeartRate,
                    maxHeartRate,
                    caloriesBurned,
                    heartMonitor,
                    notes,
                    workoutType,
                    zone,
                    heartRateSamples,
                    null
            );

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            List<WorkoutSummary> data = Collections.singletonList(summary);
                            List<String> ids = WorkoutCloudSync.uploadLocalWorkouts(
                                    DetailsActivity.this,
                                    ParseUser.getCurrentUser(),
                                    userSettings.getMembership(),
                                    data,
                                    true
                            );
                            // A null or empty result leaves cloudId as it was. Otherwise the first
                            // returned ID replaces it, so later deletes and uploads target that
                            // record.
                            if ((ids == null) || (ids.size() == 0)) {
                                Timber.i("DTL - failed to save to cloud: local ID = %s", workoutId);
                            } else {
                                cloudId = ids.get(0);
                                Timber.i(
                                        "DTL - workout saved to cloud: local ID = %s, cloud ID = %s",
                                        workoutId,
                                        cloudId
                                );
                            }
                            // Cleared whether the upload succeeded or not, so a later save can try
                            // again.
                            cloudSaveInProgress.set(false);
                        }
                    }
            ).start();
        }
    }

    private void saveToGoogleFit() {
        Timber.i("DTL - saving working to Google Fit. Local ID = %s", workoutId);
        // Checks run in order. Disabled drops the request. A client that is null or not connected
        // defers it through pendingGoogleFitSave. A save already running drops it.
        if (!AppHelper.isRealDevice() || !userSettings.isGoogleFitEnabled()) {
            Timber.i("DTL - aborting save. Google Fit is not enabled.");
        } else if ((fitClient == null) || !fitClient.isConnected()) {
            // Google Fit isn't ready yet. Store the request and call it again when we're ready.
            pendingGoogleFitSave.set(true);
        } else if (googleFitSaveInProgress.getAndSet(true)) {
            Timber.i("DTL - already saving to Google Fit.");
        } else {
            // Built from the same fields as the cloud snapshot, including the cloudId known at
            // this moment.
            final WorkoutSummary summary = new WorkoutSummary(
                    workoutId,
                    cloudId,
                    true,
                    lastModifiedDate,
                    userAge,
                    userWeight,
                    isMetric,
                    startDate,
                    accountName,
                    activeSeconds,
                    avgHeartRate,
                    maxHeartRate,
                    caloriesBurned,
                    heartMonitor,
                    notes,
                    workoutType,
                    zone,
                    heartRateSamples,
                    null
            );
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            GoogleFitSaver.saveWorkouts(
                                    Collections.singletonList(summary),
                                    fitClient,
                                    getPackageName(),
                                    getResources()
                            );
                            // Cleared once saveWorkouts returns, allowing the next save to start.
                            googleFitSaveInProgress.set(false);
                        }
                    }
            ).start();
        }
    }

    /**
     * From a workout, this navigates up to the parent. Otherwise the activity simply finishes.
     */
    private void finishOrNavigate() {
        // Arriving from a workout, this goes up to the declared parent activity; otherwise it only
        // closes this screen and returns to the previous one.
        if (cameFromWorkout) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            finish();
        }
    }

    /**
     * Only changed columns are written, so an untouched field keeps its stored value.
     * CloudUploadNeeded is always set to 1 and LastModifiedDate is stored in the storage date
     * format. The update targets the row URI built from workoutId. Any row count other than 1 is
     * only logged; the user still sees the saved dialog.
     */
    private void saveToContentProvider() {
        // Save new values to the local content provider
        ContentValues values = new ContentValues();
        if (!originalNotes.equals(notes)) {
            values.put("WorkoutNotes", notes);
        }
        if (!workoutType.equals(originalWorkoutType)) {
            values.put("WorkoutType", workoutType);
        }
        values.put("CloudUploadNeeded", 1);
        values.put("LastModifiedDate", Utils.toStorageDateFormat(lastModifiedDate));
        int rows = getContentResolver().update(
                ContentUris.withAppendedId(WorkoutContentProvider.WORKOUTS_URI, workoutId),
                values,
                null,
                null
        );
        if (rows != 1) {
            Timber.i("DA save - problem when updating notes in DB.");
        }
    }

    public void trackHistoryScreen() {
        // Does nothing when the tracker could not be obtained.
        if (tracker != null) {
            tracker.setScreenName("HistoryFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sends an event with category "Action" and the given label as its action; without a tracker
     * the call does nothing.
     */
    public void trackEvent(String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(label).build());
        }
    }
}

package co.lantavio.motifit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.WorkoutCloudSync;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.data.WorkoutState;
import co.lantavio.motifit.fragments.CalendarFragment;
import co.lantavio.motifit.fragments.HelpFragment;
import co.lantavio.motifit.fragments.HistoryFragment;
import co.lantavio.motifit.fragments.HomeFragment;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifit.billing.BillingHelper;
import co.lantavio.motifit.billing.BillingInventory;
import co.lantavio.motifit.billing.BillingResult;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Main activity for the entire app.
 */
public class MainActivity extends BaseWorkoutActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Appended start then end after the assembled string in setupBilling. Reordering them changes
     * the key given to BillingHelper.
     */
    private final String encodedKeyStart = "YEF2YvFJriVpF7Zjf+9lehu5NqD8g/6WiAIGCPH4Y";
    private final String encodedKeyEnd = "PWDbKnYWuvKXAI1hbwnJU8O6WptqboG4g3DasZTzNwcHuvEOaBlYXCuyiDQggq";

    private SharedPreferences prefs;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBar actionBar;

    private BillingHelper billingHelper;
    private BillingHelper.InventoryListener inventoryListener;
    private Tracker analytics;
    MotiFitApplication application;


    private int workoutCount;
    private boolean homeSelected = false;
    private String accountName = null;
    private boolean appUpdated = false;
    /**
     * Keeps syncWithCloud to one background sync thread at a time.
     */
    private AtomicBoolean syncRunning = new AtomicBoolean(false);

    /**
     * Handles initial setup of layout, navigation drawer, toolbar, and action bar.
     *
     * @param savedInstanceState A Bundle containing the app's previous state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // True only when the flag read by getAnalyticsEnabled was set on this start. It drives the
        // ACL restriction and cloud sync after the UI is built.
        boolean freshStart;

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here and used only to label the account-created event.
        workoutCount = prefs.getInt("PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS", 0);
        application = (MotiFitApplication) getApplication();

        // MotiFitApplication.getAnalyticsEnabled() is set on initial application start, false on other activity starts
        if (application.isFreshStart()) {
            Timber.i("MA - App starting fresh.");
            freshStart = true;

            // Show onboarding screen if the app is run for the first time.
            String appVersion = prefs.getString("PREFS_APP_VERSION_STRING_APP", "");
            // An empty stored version means first run. The version is saved before onboarding
            // starts so the next launch is not treated as first run. finish() does not return
            // early, so the rest of onCreate still runs.
            if (appVersion.equals("")) {
                saveAppVersion();
                startActivity(new Intent(this, OnboardingActivity.class));
                finish();
            } else if (!appVersion.equals("1.3.5")) {
                // Any stored version other than "1.3.5" counts as an update, a lower one included.
                // appUpdated makes the next onResume show the what's-new dialog once.
                Timber.i("MA - App was updated to version: %s", "1.3.5");
                appUpdated = true;
                saveAppVersion();
            }

            // Warn when the debug Parse tables are in use
            if (application.isUsingDebugParseTables()) {
                AppHelper.showMessageDialog("Debug", "Using DEBUG Parse tables.", this);
            }

        } else {
            freshStart = false;
        }

        // Clear the flag so later starts of this activity skip the fresh start work
        application.setFreshStart(false);
        // The tracker may be null; the track methods check for that before use.
        analytics = application.getTracker();

        // In the emulator billingHelper stays null. onDestroy and request 107 both allow for that.
        if (!Utils.isRunningInEmulator()) {
            setupBilling();
        } else {
            Timber.d("App is running in the emulator. Service will create fake HRMs.");
        }

        // The layout must be set before the toolbar, drawer and header setup, which look up views
        // in it. navigationView must exist before the drawer actions below.
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupDrawer();
        setupNavHeaderListeners();
        relinkHrmService();

        /*
         * The first launch of this activity may have extras asking to open the workout history
         * or the workout screen.
         */
        if (savedInstanceState == null) {
            // Extras are handled only on first creation; after a recreate the fragment manager
            // restores the shown fragment. If both flags are set, history wins.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("ARG_GO_TO_HISTORY", false)) { // NOI18N
                openWorkoutHistory();
            } else if (extras != null && extras.getBoolean("ARG_GO_TO_WORKOUT", false)) { // NOI18N
                openWorkout();
            } else {
                // Default view is the Home Fragment
                goHome(false);
            }
        }

        if (freshStart) {
            // The sync runs on a background thread and only when a Parse user is logged in.
            userSettings.restrictAcls();
            syncWithCloud();
        }

        // Asked on every creation while fine location is not granted.
        if (!hasFineLocationPermission()) {
            requestFineLocationPermission();
        }
    }

    /**
     * Handles setup after the activity is started or pauses and returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Timber.i("MA - enter");

        updateNavHeader();
        sendUserSettings();

        if (appUpdated) {
            // Reset before showing so the dialog appears once per update, not on every resume.
            appUpdated = false;
            String dialogMsg = String.format(getString(R.string.pref_whats_new_title), "1.3.5");
            AppHelper.showMessageDialog(dialogMsg, getString(R.string.pref_whats_new_details), this);
        }

        // The check repeats on every resume until getDebugEnabled returns true. That happens when
        // the check passes or when no check activity exists.
        if (!application.isTtsDataChecked()) {
            checkTextToSpeech();
        }
    }

    /**
     * Handle the user leaving the activity on the way to another.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Timber.i("MA - exit");
    }

    /**
     * Handles the cleanup when this activity is finishing. Starts the BillingHelper cleanup process
     * if the BillingHelper has initialized.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field after dispose keeps a second call from disposing it again.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Handles navigation item selection for the left drawer.
     *
     * @param item The selected MenuItem.
     * @return boolean that determines if this view processed the event.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Tracks whether Home is shown, so back leaves the app only from Home.
        homeSelected = (item.getItemId() == R.id.drawer_home);

        // Highlight the selected item and close the drawer
        item.setChecked(true);
        drawerLayout.closeDrawers();

        // Updating the right Fragment or starting the selected Activity if needed
        showFragmentForItem(item);
        return true;
    }

    /**
     * Handles the back button pressed event and modifies it to go to the Home screen unless the
     * Home screen is displayed when pressed. If the Home screen is currently displayed, it closes
     * the app.
     */
    @Override
    public void onBackPressed() {
        // From any other screen, back returns to Home instead of leaving.
        if (!homeSelected) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the navigation drawer when the home icon is pressed.
     *
     * @param item The MenuItem
     * @return True if the event was handled, otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;

        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                eventHandled = true;
                break;
            default:
                eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    /**
     * Handles a return from another activity with a result.
     *
     * @param requestCode 105 for login, 106 for settings, 107 for in-app billing, 108 for the
     *                    text to speech check.
     * @param resultCode The result code returned by the activity.
     * @param data The returned data, if any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isNewUser;

        switch (requestCode) {
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    /*
                     * A flag indicates whether this is a new user or if a user is logging
                     * back in, which determines if we assign unclaimed workouts to the new user.
                     */
                    isNewUser = false;
                    if (data != null) {
                        isNewUser = data.getBooleanExtra("ARG_IS_NEW_USER", false);
                    }

                    handleLoginResult(isNewUser);

                    // Returning users sync their existing cloud data. New users have their local
                    // unclaimed workouts assigned in handleLoginResult, and the signup is tracked.
                    if (!isNewUser) {
                        syncWithCloud();
                    } else {
                        trackAccountCreated();
                    }

                } else {
                    // A cancelled login still reloads local data and returns to Home.
                    handleLoginResult(false);
                }
                break;
            case 106:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getBooleanExtra("ARG_GO_TO_LOG_IN", false)) {
                        // LoginActivity's result returns as request 105.
                        startLogin();
                    }
                } else {
                    // Any non-OK result from settings returns to Home.
                    showHome();
                }
                break;
            case 107:
                // Results are passed to the superclass when billing was never set up or the helper
                // did not consume them.
                if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 108:
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // True here marks the voice data as present and stops the check on later
                    // resumes.
                    application.setTtsDataChecked(true);
                    Timber.d("TTS check passed");
                } else {
                    Timber.i("MA - TTS asking user to install.");
                    // Left false so the check runs again on the next resume, after the install
                    // screen returns.
                    application.setTtsDataChecked(false);
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    try {
                        startActivity(installIntent);
                    } catch (ActivityNotFoundException e) {
                        Timber.i("MA - no activity to for voice data install.");
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles click for the navDrawer header view objects.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navDrawerEmail:
            case R.id.navDrawerProfileName:
                // Google Fit is disconnected before the login screen opens.
                disconnectGoogleFit();
                startLogin();
                break;
            default:
                Timber.w("Unexpected click event for view. ID = %s", view.getId());
                break;
        }
    }

    @Override
    protected void onGoogleFitConnected() {
        // The weight read waits until the Fit client reports a connection.
        readWeightFromGoogleFit();
    }

    @Override
    protected void onGoogleFitPermissionDenied() {
        // LENGTH_INDEFINITE keeps the message up until the user acts on it or it is replaced.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.navigation_view), R.string.pref_error_google_fit_permissions, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Timber.i("MA - no activity to set app permissions.");
                }
            }
        });

        snackbar.show();
    }

    /**
     * Starts the LoginActivity for a result.
     */
    public void startLogin() {
        Intent intent = new Intent(this, LoginActivity.class); // NOI18N
        // The result arrives in onActivityResult as request 105.
        startActivityForResult(intent, 105);
    }

    /**
     * Shows the home fragment.
     */
    public void showHome() {
        goHome(false);
    }

    /**
     * Shows the home fragment and, if asked, logs the current user out.
     */
    public void goHome(boolean logOut) {
        // performIdentifierAction goes through the same selection path as a tap. homeSelected, the
        // checked item, the fragment and the title all update as if the user chose Home.
        navigationView.getMenu().performIdentifierAction(R.id.drawer_home, 0);

        if (logOut)
        {
            // Logging out happens after Home is shown.
            logOutIfLoggedIn();
        }
    }

    /**
     * Show the workout history fragment without changing any activity selections.
     */
    public void openWorkoutHistory() {
        navigationView.getMenu().performIdentifierAction(R.id.drawer_workout_history, 0);
    }

    /**
     * Open the WorkoutActivity without changing any fragment selections.
     */
    public void openWorkout() {
        // drawer_workout only starts WorkoutActivity; the current fragment and title stay
        // unchanged.
        navigationView.getMenu().performIdentifierAction(R.id.drawer_workout, 0);
    }

    /**
     * Starts a new workout: opens the WorkoutActivity, which asks for Bluetooth and a sensor.
     */
    public void startWorkout() {
        openWorkout();
    }

    /**
     * Opens the settings activity where the user can see and change settings.
     */
    public void showSettings() {
        navigationView.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
    }

    /**
     * Opens the DetailsActivity for a workout.
     *
     * @param workoutId The ID for the workout to be displayed.
     */
    public void openDetails(int workoutId) {
        // Negative IDs are ignored and nothing opens.
        if (workoutId >= 0) {
            Intent intent = new Intent(this, DetailsActivity.class);
            intent.putExtra("ARG_WORKOUT_ID", workoutId);
            startActivity(intent);
        }
    }

    public UserDataManager getRepository() {
        return userSettings;
    }

    public int getFeedbackRequestCount() {
        // Defaults to 5 when unset. disableFeedbackRequest writes -1 to turn requests off.
        return prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 5);
    }

    public void resetFeedbackRequestCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 5);
        editor.apply();
    }

    public void disableFeedbackRequest() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", -1);
        editor.apply();
    }


    /**
     * Saves the application version number so on subsequent calls it can be determined if the app is
     * being run for the first time or if it has just be updated.
     */
    private void saveAppVersion() {
        SharedPreferences.Editor editor = prefs.edit();
        // Must match the literal compared in onCreate and the version shown in the what's-new
        // dialog in onResume; change all three together.
        editor.putString("PREFS_APP_VERSION_STRING_APP", "1.3.5");
        editor.apply();
    }

    /**
     * Log the current user out if already logged in.
     */
    private void logOutIfLoggedIn() {
        // accountName mirrors the username shown in the header, and empty means nobody is logged
        // in. handleLoginResult(false) then reloads data and returns to Home.
        if (!TextUtils.isEmpty(accountName)) {
            ParseUser.logOut();
            handleLoginResult(false);
        }
    }

    /**
     * Show the correct fragment for the selected item or starts the appropriate activity for the
     * item.
     *
     * @param item The selected item as a MenuItem.
     */
    private void showFragmentForItem(MenuItem item) {
        Fragment fragment = null;

        switch (item.getItemId()) {
            case R.id.drawer_home:
                fragment = HomeFragment.newInstance();
                break;
            case R.id.drawer_workout:
                startActivity(new Intent(this, WorkoutActivity.class));
                break;
            case R.id.drawer_workout_history:
                fragment = HistoryFragment.newInstance();
                break;
            case R.id.drawer_calendar:
                fragment = CalendarFragment.newInstance();
                break;
            case R.id.drawer_help:
                fragment = HelpFragment.newInstance();
                break;
            case R.id.drawer_settings:
                startActivityForResult(new Intent(this, UserSettingsActivity.class), 106);
                break;
            case R.id.drawer_upgrade:
                startActivity(new Intent(this, MembershipActivity.class));
                break;
            case R.id.drawer_feedback:
                trackEvent("FeedbackFromMenu");
                AppHelper.sendFeedbackEmail(this);
                break;
            case R.id.drawer_rate:
                trackEvent("RatedFromMenu");
                AppHelper.openMarketPage(this);
                break;
            // Unknown item IDs fall back to Help.
            default:
                fragment = HelpFragment.newInstance();
        }

        // Only fragment items replace the content and the title. Items that start an activity or
        // send feedback leave the current screen as it is.
        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();
            setTitleForItem(item);
        }
    }

    /**
     * Updates the title for the actionbar based on the passed in menu item.
     *
     * @param item The menu item.
     */
    private void setTitleForItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.drawer_home:
                actionBar.setTitle(R.string.app_name);
                break;
            case R.id.drawer_workout:
                actionBar.setTitle(R.string.title_workout);
                break;
            case R.id.drawer_workout_history:
                actionBar.setTitle(R.string.title_workout_history);
                break;
            case R.id.drawer_calendar:
                actionBar.setTitle(R.string.title_calendar);
                break;
            case R.id.drawer_help:
                actionBar.setTitle(R.string.title_help);
                break;
            case R.id.drawer_settings:
                actionBar.setTitle(R.string.title_settings);
                break;
            default:
                actionBar.setTitle(R.string.app_name);
        }
    }

    /**
     * Configures the toolbar and actionbar.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Actionbar dependencies
        actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the indicator is set only when a bar exists.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets up the navigation drawer.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Called whenever the user selects an item in the navigation drawer.
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Configures the listeners for the textviews in the header of the navDrawer.
     */
    private void setupNavHeaderListeners() {
        TextView nameTextView;
        TextView emailTextView;

        // Setup listeners on the textviews in the nav drawer header
        View header = navigationView.getHeaderView(0);
        nameTextView = (TextView) header.findViewById(R.id.navDrawerProfileName);
        emailTextView = (TextView) header.findViewById(R.id.navDrawerEmail);
        nameTextView.setOnClickListener(this);
        emailTextView.setOnClickListener(this);
    }

    /**
     * Handles the general flow after returning from the login activity. Determines if it's a new
     * user or if just logging in, reloads data, updates the UI, and adjusts the fragment, if
     * needed.
     *
     * @param isNewUser A boolean indicating if this is a new user or not.
     */
    private void handleLoginResult(boolean isNewUser) {

        Timber.i("MA - isNewUser = %s", isNewUser);

        // Reload all the cached data and update the UI
        userSettings.reloadLocalData();
        updateNavHeader();
        // The service is linked again because the logged in user may have changed.
        relinkHrmService();

        if (isNewUser) {
            // Claim unclaimed workouts and upload them
            assignUnclaimedWorkouts(userSettings.getUsername());
            // The dialog leads into settings once it is answered.
            showNewUserDialog();
        } else {
            // Display the home fragment so the user knows the log in was successful.
            goHome(false);
        }
    }

    /**
     * Updates the user name or email and photo in the navigation header, if changed, and updates the
     * visibility of the upgrade item in the nav drawer.
     */
    private void updateNavHeader() {
        Timber.i("MA - user = %s (%s)", userSettings.getUsername(), userSettings.getMembership());

        // The header is rebuilt only when the username changes. The upgrade item is refreshed only
        // inside this branch, so a membership change alone is picked up through the billing
        // listener instead.
        if (!userSettings.getUsername().equals(accountName)) {
            accountName = userSettings.getUsername();
            View header = navigationView.getHeaderView(0);
            TextView nameTextView = (TextView) header.findViewById(R.id.navDrawerProfileName);
            TextView emailTextView = (TextView) header.findViewById(R.id.navDrawerEmail);
            ImageView imgProfile = (ImageView) header.findViewById(R.id.imgNavDrawerUserPicture);
            Bitmap photo = userSettings.getPhoto();

            if (!TextUtils.isEmpty(userSettings.getUsername())) {
                nameTextView.setText(userSettings.getName());
                emailTextView.setText(userSettings.getUsername());
            } else {
                // No account has been set up yet so use the placeholder text
                nameTextView.setText(getString(R.string.title_nav_drawer_log_in_top_line));
                emailTextView.setText(getString(R.string.title_nav_drawer_log_in_bottom_line));
            }

            // Set the user photo
            if (photo != null) {
                imgProfile.setImageBitmap(photo);
            } else {
                imgProfile.setImageResource(R.mipmap.ic_motifit_512px);
            }

            // Update the Membership menu
            updateMembershipMenu();
        }
    }

    /**
     * Fetches the user data and syncs the workouts with the cloud on a background thread when a
     * user is logged in. Old debug log entries are purged in either case.
     */
    private void syncWithCloud() {
        final ParseUser currentUser;

        currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            // getAndSet checks and claims the flag in one atomic step. A second call while a sync
            // is running does nothing; it is not queued for later.
            if (!syncRunning.getAndSet(true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.i("MA - sync with cloud start");
                        UserDataManager.FetchResult fetchResult;
                        // Runs on the background thread; the fetch result decides whether workouts
                        // are synced.
                        fetchResult = userSettings.fetchUserDataFromServer(currentUser);

                        if (fetchResult == UserDataManager.FetchResult.OK) {
                            Timber.i("MA - is online");

                            // Wait a few seconds before syncing when Google Fit is enabled
                            if (AppHelper.isRealDevice() && userSettings.isGoogleFitEnabled()) {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            WorkoutCloudSync.syncAllUserWorkouts(MainActivity.this, currentUser, userSettings.getMembership(), userSettings.isMale(), AppHelper.isRealDevice() && userSettings.isGoogleFitEnabled(), fitClient, getPackageName(), new WorkoutZoneCalculator(userSettings.getZoneStarts()));
                        } else if (fetchResult == UserDataManager.FetchResult.INVALID_SESSION) {
                            // The dialog posts itself to the UI thread, so it is safe to call from
                            // here.
                            showInvalidSessionDialog();
                        }
                        // Old debug log entries are purged after an OK fetch or any other failure,
                        // but not on an invalid session.
                        if (fetchResult != UserDataManager.FetchResult.INVALID_SESSION) {
                            AppHelper.deleteOldDebugLogEntries(getContentResolver());
                        }

                        Timber.i("MA - sync with cloud end");
                        // Cleared only at the end of the run, so a new sync can start after this
                        // one finishes.
                        syncRunning.set(false);
                    }
                }).start();
            }
        } else {
            // With no logged in user, only the purge runs. This thread is not guarded by
            // syncRunning.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.deleteOldDebugLogEntries(getContentResolver());
                }
            }).start();
        }
    }

    private void showInvalidSessionDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Timber.i("MA - invalid session.");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.parse_invalid_session);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.action_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The stale session is dropped before the login screen opens.
                        ParseUser.logOut();
                        MainActivity.this.startLogin();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        Timber.i("MA - user declined login for invalid session.");
                        di.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Workouts recorded before an account was set up have an empty account name. This method assigns
     * the new account name to those completed workouts and marks the records in the local database
     * so they'll be uploaded to the cloud.
     *
     * @param userName The new account name for the user.
     */
    private void assignUnclaimedWorkouts(final String userName) {
        // An empty name would leave the rows unclaimed, so nothing runs.
        if (!TextUtils.isEmpty(userName)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Timber.d("assignUnclaimedWorkoutsToUser() for user: %s", userName);

                    int count;
                    ContentValues contentValues;
                    String where;

                    contentValues = new ContentValues();
                    contentValues.put("AccountName", userName);
                    // Marks each claimed row for upload on the next cloud sync.
                    contentValues.put("CloudUploadNeeded", 1);

                    where = "State='" + WorkoutState.COMPLETED.toString() + "' AND AccountName=''";
                    // Only completed workouts with an empty AccountName are claimed; workouts in
                    // any other state keep the empty name. The where clause is built from the enum
                    // value alone.
                    count = getContentResolver().update(WorkoutContentProvider.WORKOUTS_URI, contentValues, where, null);
                    Timber.i("MA - number of unclaimed workouts assigned = %s", count);
                }
            }).start();
        }
    }

    /**
     * Shows the new user information about the account settings, then opens the settings.
     */
    private void showNewUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.signup_new_user_settings_info_1)
                + "\n\n" + getString(R.string.signup_new_user_settings_info_2)
                + "\n\n" + getString(R.string.signup_new_user_settings_info_3));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // Closing the dialog opens the settings through the dismiss listener.
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showSettings();
            }
        });
        builder.show();
    }

    /**
     * Shows the upgrade item in the nav drawer only for trial and free memberships.
     */
    private void updateMembershipMenu() {
        // Posted to the UI thread so billing callbacks and updateNavHeader can both call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update if the settings or the drawer are not available.
                if (userSettings != null && navigationView != null) {
                    MembershipTypeAndroid membershipType = userSettings.getMembership();

                    if (membershipType == MembershipTypeAndroid.TRIAL || membershipType == MembershipTypeAndroid.FREE) {
                        navigationView.getMenu().findItem(R.id.drawer_upgrade).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.drawer_upgrade).setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Sets up in-app billing and, once set up, checks the purchases to update the user's
     * membership.
     */
    private void setupBilling() {
        // The public key is assembled from scrambled parts
        String base64EncodedPublicKey =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnVzsCBvBZ0n" +
                        getEncodedKey() +
                        "OmWZ3EMwa!oVPA4fmdRtihvg8q5/sba!0vnVgFeepxCd/ebLbvqlm".replace(pickReplaceTarget(1), pickReplacement(1)) +
                        "64ICi#TbQt/SAg5Rc#HUdXd0m5Spxfxl27pPkX4K0PBpf6Z54S".replace(pickReplaceTarget(2), pickReplacement(2));
        // Concatenation order matters: the assembled prefix first, then the start and end fields,
        // then the AppHelper part.
        String fullKey = base64EncodedPublicKey + encodedKeyStart + encodedKeyEnd + AppHelper.getPublicKey();

        inventoryListener = new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                if (result.isSuccess()) {
                    MembershipTypeAndroid savedMembership = userSettings.getMembership();

                    // Order matters here. Always want the Pro version checked first.
                    if (inventory.getPurchase(Utils.MOTIFIT_ANDROID_PRO_LIFETIME_SKU) != null) {
                        Timber.i("MA - IAP - check membership: PRO");
                        // The membership is written only when it changes.
                        if (savedMembership != MembershipTypeAndroid.PRO) {
                            userSettings.setMembership(MembershipTypeAndroid.PRO);
                        }
                    } else if (inventory.getPurchase(Utils.MOTIFIT_ANDROID_MONTHLY_SKU) != null || inventory.getPurchase(Utils.MOTIFIT_ANDROID_MONTHLY_2_SKU) != null) {
                        Timber.i("MA - IAP - check membership: MONTHLY");
                        if (savedMembership == MembershipTypeAndroid.PRO || savedMembership == MembershipTypeAndroid.MONTHLY) {
                            Timber.i("MA - IAP - already PRO");
                        } else {
                            userSettings.setMembership(MembershipTypeAndroid.MONTHLY);
                        }
                    } else if (inventory.getPurchase(Utils.MOTIFIT_ANDROID_YEARLY_SKU) != null) {
                        Timber.i("MA - IAP - check membership: YEARLY");
                        // A saved PRO is kept. Any other saved type, including MONTHLY, becomes
                        // YEARLY.
                        if (savedMembership == MembershipTypeAndroid.PRO || savedMembership == MembershipTypeAndroid.YEARLY) {
                            Timber.i("MA - IAP - already PRO");
                        } else {
                            userSettings.setMembership(MembershipTypeAndroid.YEARLY);
                        }
                    } else {
                        Timber.i("MA - IAP - check membership: none");
                        if (savedMembership == MembershipTypeAndroid.PRO || savedMembership == MembershipTypeAndroid.TRIAL) {
                            // Do nothing. Do not supersede a higher membership with free.
                        } else {
                            // A saved MONTHLY, YEARLY or FREE with no purchase found becomes FREE.
                            // PRO and TRIAL are left as they are.
                            userSettings.setMembership(MembershipTypeAndroid.FREE);
                        }
                    }
                    // The upgrade item is refreshed after every successful query. A failed query
                    // leaves the saved membership untouched.
                    updateMembershipMenu();
                } else {
                    Timber.i("MA - IAP - membership check failed.");
                }
            }
        };

        // The helper is kept to route request 107 results and to be disposed in onDestroy.
        billingHelper = new BillingHelper(this, fullKey);
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    Timber.d("In app billing setup succeeded.");
                    // Queries both one-time products and subscriptions in one call.
                    billingHelper.queryInventoryAsync(false, Utils.getProductSkus(), Utils.getSubscriptionSkus(), inventoryListener);
                } else {
                    Timber.i("MA - IAP setup failed: %s", result.getMessage());
                }
            }
        });
    }

    public String getEncodedKey() {
        String keyStart = "*74ly8+bRoi*Vxu8a+eun/b8W/fVZMXfWAjtHqonEpbypdqv0M".replace("*", "6");
        String keyEnd = "q_XbZTdn2FYmq5xl_sX0S_RNddQn1pLgVVIUq2OotIzx9DVswhbgi".replace("_", "c");
        return keyStart + keyEnd;
    }

    /**
     * Chunk 1 has its own pair, and any other number uses the second. Target and replacement must
     * be picked with the same chunk number.
     */
    public char pickReplaceTarget(int chunkNumber) {
        char target;
        switch (chunkNumber) {
            case 1:
                target = '!';
                break;
            default:
                target = '#';
                break;
        }
        return target;
    }

    public char pickReplacement(int chunkNumber) {
        char replacement;
        switch (chunkNumber) {
            case 1:
                replacement = '9';
                break;
            default:
                replacement = 'K';
                break;
        }
        return replacement;
    }

    public void trackHistoryScreen() {
        if (analytics != null) {
            analytics.setScreenName("HistoryFragment");
            analytics.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String action) {
        if (analytics != null) {
            analytics.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
        }
    }

    private void trackAccountCreated() {
        // The count read in onCreate is appended; for example, 3 gives
        // "CreatedAccount_workoutCount_3".
        String action = "CreatedAccount_workoutCount_" + workoutCount;
        trackEvent(action);
    }

    /**
     * Reads the latest weight from the past year of Google Fit data and saves it to the user
     * settings if it differs from the saved weight.
     */
    private void readWeightFromGoogleFit() {
        if (AppHelper.isRealDevice() && userSettings.isGoogleFitEnabled() && fitClient != null && fitClient.isConnected()) {
            // The window runs from one year before now up to now.
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            long endTime = now.getTimeInMillis();
            now.add(Calendar.YEAR, -1);
            long startTime = now.getTimeInMillis();

            try {
                DataReadRequest readRequest = new DataReadRequest.Builder()
                        .read(DataType.TYPE_WEIGHT)
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .setLimit(1)
                        .build();

                PendingResult<DataReadResult> task = Fitness.HistoryApi.readData(fitClient, readRequest);
                // With no task, nothing is read and the saved weight stays.
                if (task != null) {
                    task.setResultCallback(new ResultCallback<DataReadResult>() { // Async
                        @Override
                        public void onResult(DataReadResult dataReadResult) {
                            try {
                                DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_WEIGHT);

                                if (dataSet != null && dataSet.getDataPoints().size() > 0) {
                                    Timber.d("updateUserWeightFromGoogleFit() read data = %s", dataSet.toString());
                                    // Only the first point in the returned set is used.
                                    DataPoint point = dataSet.getDataPoints().get(0);
                                    double weight = point.getValue(Field.FIELD_WEIGHT).asFloat();
                                    // Converted to pounds unless the user uses kilograms, so the
                                    // comparison and the saved value are in the user's unit.
                                    if (!userSettings.isUsingKilograms()) {
                                        weight = Utils.kgToLbs(weight);
                                    }

                                    // Google Fit weight is accurate down to the gram (e.g. 0.001),
                                    // however, the app only shows up to two decimal places, so only
                                    // compare up to two decimal places and save that value if needed.
                                    double origWeight = userSettings.getWeight();
                                    origWeight = Math.floor(origWeight * 100) / 100;
                                    // Both values are truncated, not rounded. For example, 70.4567
                                    // and 70.459 both become 70.45, so they count as equal and
                                    // nothing is saved.
                                    weight = Math.floor(weight * 100) / 100;

                                    // Exact double comparison is done only after both sides are
                                    // truncated the same way.
                                    if (origWeight != weight) {
                                        userSettings.setWeight(weight);
                                        userSettings.saveSettings();
                                        Timber.d("- updating user weight from Google Fit data: %s", weight);
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions in the callback are logged and the saved weight is
                                // left unchanged.
                                Timber.i("MA - update weight from GF, onResult, exception: %s", e.toString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Timber.i("MA - update weight from GF, exception: %s", e.toString());
            }
        }
    }

    private void checkTextToSpeech() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            // The result returns in onActivityResult as request 108.
            startActivityForResult(checkIntent, 108);
        } catch (ActivityNotFoundException e) {
            Timber.i("Can't initialize TTS. Device OS missing activity for ACTIVITY_INTENT_ACTION.");
            // Without a check activity the flag is set true, so the missing activity is not
            // retried on every resume.
            application.setTtsDataChecked(true);
        }
    }
}

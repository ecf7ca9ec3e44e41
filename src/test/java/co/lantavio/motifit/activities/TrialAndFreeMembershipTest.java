package co.lantavio.motifit.activities;

import static co.lantavio.motifit.Looping.waitFor;
import static co.lantavio.motifit.Looping.waitForNoActiveWorkout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.billing.PaidBillingService;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.fragments.UpgradeInfoDialog;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

/**
 * The trial, the free membership's limits and the paid memberships, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialAndFreeMembershipTest {

    private final MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
    private final UserDataManager user = app.getDataManager();

    @After
    public void restoreStore() {
        InAppBillingServiceConnection.service = new InAppBillingServiceConnection.UnpaidService();
    }

    /** A new user is on trial, and the start's store check (no purchases) leaves the trial as it is. */
    @Test
    public void newUserIsOnTrialWithTheUpgradeItemShown() throws Exception {
        MainActivity main = startMain();

        assertEquals(MembershipTypeAndroid.TRIAL, user.getMembership());
        assertTrue(upgradeItem(main).isVisible());
    }

    /** The trial information shows at the first workout only. */
    @Test
    public void trialInfoShowsAtFirstWorkoutOnly() {
        Robolectric.buildActivity(WorkoutActivity.class).setup();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.trial_workout_information), 3), message(info));

        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(WorkoutActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Workouts of five minutes or more count down the trial; a shorter one does not. The third
     * counted one ends the trial, and the user is FREE.
     */
    @Test
    public void threeCountedWorkoutsEndTheTrial() throws Exception {
        assertEquals(null, finishWorkout(299));
        assertEquals("You have 2 trial workouts left.", finishWorkout(300));
        assertEquals("You have 1 trial workout left.", finishWorkout(600));
        assertEquals(MembershipTypeAndroid.TRIAL, user.getMembership());

        assertEquals(String.format(app.getString(R.string.trial_no_workouts_left_reminder), 3), finishWorkout(300));
        assertEquals(MembershipTypeAndroid.FREE, user.getMembership());
    }

    /** At the start a lapsed subscription is found unpaid: the user becomes FREE and is offered the upgrade. */
    @Test
    public void lapsedSubscriberBecomesFreeAtStart() throws Exception {
        user.setMembership(MembershipTypeAndroid.MONTHLY);
        MainActivity main = startMain();

        waitFor(() -> user.getMembership() == MembershipTypeAndroid.FREE);
        assertTrue(upgradeItem(main).isVisible());
    }

    /**
     * A free member starting a workout (the service's own sensors, as on an emulator) is told
     * what the free version leaves out, and the workout starts all the same.
     */
    @Test
    public void freeUserIsToldOfTheLimitsAtWorkoutStart() throws Exception {
        user.setMembership(MembershipTypeAndroid.FREE);
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        Robolectric.buildService(HrmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Button start = activity.findViewById(R.id.btnWorkoutStartOrPause);
        waitFor(() -> start.getVisibility() == View.VISIBLE);

        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sensorDialog = activity.getFragmentManager().findFragmentByTag("HrSensorDialogFragment").getView();
        ListView sensors = sensorDialog.findViewById(R.id.listViewSensors);
        waitFor(() -> sensors.getCount() > 1);
        sensors.performItemClick(sensors.getAdapter().getView(0, null, sensors), 0, 0);
        Button ok = sensorDialog.findViewById(R.id.btnSensorDialogOk);
        waitFor(ok::isEnabled);
        ok.performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        UpgradeInfoDialog upgrade = (UpgradeInfoDialog) activity.getFragmentManager().findFragmentByTag("UpgradeInfoDialogFragment");
        assertEquals(app.getString(R.string.upgrade_info_message), message(upgrade.getDialog()));
        waitFor(() -> start.getText().toString().equals(app.getString(R.string.btn_pause_workout)));
        // Ends the workout, so that the service's worker stops before the next test.
        activity.getHrmManager().finishWorkout();
        waitForNoActiveWorkout(app);
    }

    /** A free member's workout shows no heart rate graph and no zone times. */
    @Test
    public void freeWorkoutDisplaysAreReduced() throws Exception {
        user.setMembership(MembershipTypeAndroid.FREE);
        WorkoutActivity activity = openRunningWorkout();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.heartRateGraphFreeModeOverlay).getVisibility());
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.txtEnduranceTime)).getText().toString());
    }

    /** A free member is refused voice feedback: the switch stays off and the upgrade is offered. */
    @Test
    public void freeUserGetsNoVoiceFeedback() {
        user.setVoiceFeedback(true);
        user.setMembership(MembershipTypeAndroid.FREE);
        VoiceFeedbackSettingsActivity activity = Robolectric.buildActivity(VoiceFeedbackSettingsActivity.class).setup().get();
        CompoundButton toggle = activity.findViewById(R.id.switchVoiceFeedbackEnable);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(app.getString(R.string.upgrade_to_enable_feature), message(ShadowDialog.getLatestDialog()));
        // The next start loads the settings with voice feedback off.
        assertFalse(new UserDataManager(app).isVoiceFeedback());
    }

    /** A free member's workout details show no graph and offer no Share, and CSV export offers the upgrade. */
    @Test
    public void freeUserCannotShareOrExport() throws Exception {
        user.setMembership(MembershipTypeAndroid.FREE);
        DetailsActivity details = openDetails();
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutWorkoutSummaryUpgradePrompt).getVisibility());
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_share).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_export_to_csv, 0);
        assertEquals(app.getString(R.string.upgrade_to_enable_csv_export_feature), message(ShadowDialog.getLatestDialog()));
        assertEquals(null, shadowOf(details).getLastRequestedPermission());
    }

    /** A free member is refused the paid heart rate settings; what is stored stays as it was. */
    @Test
    public void freeUserIsRefusedPaidHeartRateSettings() {
        user.setMembership(MembershipTypeAndroid.FREE);
        HeartRateSettingsActivity activity = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get();
        int[] paid = {R.id.radioButtonMaxHeartRateFormulaB, R.id.radioButtonMaxHeartRateFormulaManual,
                R.id.radioButtonHeartRateIntensityFormulaKarvonen, R.id.radioButtonHeartRateZoneManual};
        int[] kept = {R.id.radioButtonMaxHeartRateFormulaA, R.id.radioButtonMaxHeartRateFormulaA,
                R.id.radioButtonHeartRateIntensityFormulaPercent, R.id.radioButtonHeartRateZoneAuto};
        for (int i = 0; i < paid.length; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            activity.findViewById(paid[i]).performClick();
            Dialog upgrade = ShadowDialog.getLatestDialog();
            assertNotSame(before, upgrade);
            assertEquals(app.getString(R.string.upgrade_to_enable_feature), message(upgrade));
            assertTrue(((RadioButton) activity.findViewById(kept[i])).isChecked());
        }
        assertEquals(MaxHeartRateFormula.A, user.getMaxHeartRateFormula());
        assertEquals(HeartRateIntensityFormula.PERCENT_OF_MHR, user.getIntensityFormula());
        assertFalse(user.isCustomHrZonesEnabled());
    }

    /**
     * A store that reports a paid product restores it at the start, and the membership gets the
     * paid features: PRO sees the graph and shares, MONTHLY sees the full workout, YEARLY sets a paid formula.
     */
    @Test
    public void paidStoreRestoresProMonthlyAndYearlyWithPaidFeatures() throws Exception {
        restoreAtStart(Utils.MOTIFIT_ANDROID_PRO_LIFETIME_SKU, MembershipTypeAndroid.PRO);
        DetailsActivity details = openDetails();
        assertEquals(View.INVISIBLE, details.findViewById(R.id.layoutWorkoutSummaryUpgradePrompt).getVisibility());
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_share).isVisible());

        restoreAtStart(Utils.MOTIFIT_ANDROID_MONTHLY_2_SKU, MembershipTypeAndroid.MONTHLY);
        WorkoutActivity workout = openRunningWorkout();
        assertEquals(View.INVISIBLE, workout.findViewById(R.id.heartRateGraphFreeModeOverlay).getVisibility());
        assertEquals("00:10:00", ((TextView) workout.findViewById(R.id.txtEnduranceTime)).getText().toString());

        restoreAtStart(Utils.MOTIFIT_ANDROID_YEARLY_SKU, MembershipTypeAndroid.YEARLY);
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get()
                .findViewById(R.id.radioButtonMaxHeartRateFormulaB).performClick();
        assertEquals(MaxHeartRateFormula.B, user.getMaxHeartRateFormula());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** A FREE user with the given purchase in the store starts the app, and the check restores it. */
    private void restoreAtStart(String sku, MembershipTypeAndroid restored) throws Exception {
        user.setMembership(MembershipTypeAndroid.FREE);
        InAppBillingServiceConnection.service = new PaidBillingService(sku);
        MainActivity main = startMain();
        waitFor(() -> !upgradeItem(main).isVisible());
        assertEquals(restored, user.getMembership());
    }

    /** A returning user starts the app; the store check at the start answers soon after. */
    private MainActivity startMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The store answers on a background thread, then on the main thread.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MenuItem upgradeItem(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.drawer_upgrade);
    }

    private int insertWorkout(String state, int activeSeconds) {
        ContentValues workout = new ContentValues();
        workout.put("AccountName", "");
        workout.put("State", state);
        workout.put("StartDate", Utils.toStorageDateFormat(new Date()));
        workout.put("LastModifiedDate", Utils.toStorageDateFormat(new Date()));
        workout.put("WorkoutType", "Running");
        workout.put("ActiveSeconds", activeSeconds);
        workout.put("PctInEndurance", 100);
        return (int) ContentUris.parseId(app.getContentResolver().insert(WorkoutContentProvider.WORKOUTS_URI, workout));
    }

    /** The workout screen attached to a running ten-minute workout. */
    private WorkoutActivity openRunningWorkout() throws Exception {
        insertWorkout("RUNNING", 600);
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        Button pause = activity.findViewById(R.id.btnWorkoutStartOrPause);
        TextView zoneTime = activity.findViewById(R.id.txtEnduranceTime);
        waitFor(() -> pause.getText().toString().equals(app.getString(R.string.btn_pause_workout))
                && activity.getActiveSeconds() == 600 && zoneTime.getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private DetailsActivity openDetails() throws Exception {
        Intent intent = new Intent(app, DetailsActivity.class);
        intent.putExtra("ARG_WORKOUT_ID", insertWorkout("COMPLETED", 600));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /**
     * Runs a workout on the workout screen as the HRM service records it, until the user taps
     * Done and the service stores it as completed after the given active seconds. Returns the
     * trial message shown then, or null when the details screen opened with none.
     */
    private String finishWorkout(int activeSeconds) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT", true).commit();
        int id = insertWorkout("RUNNING", activeSeconds);
        ActivityController<WorkoutActivity> controller = Robolectric.buildActivity(WorkoutActivity.class).setup();
        WorkoutActivity activity = controller.get();
        Button done = activity.findViewById(R.id.btnWorkoutCancelOrDone);
        waitFor(() -> done.getText().toString().equals(app.getString(R.string.btn_done_workout)));
        done.performClick();

        Dialog before = ShadowDialog.getLatestDialog();
        ContentValues completed = new ContentValues();
        completed.put("State", "COMPLETED");
        app.getContentResolver().update(WorkoutContentProvider.WORKOUTS_URI, completed, "_id=" + id, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != before || shadowOf(activity).peekNextStartedActivity() != null);

        String shown = null;
        if (ShadowDialog.getLatestDialog() != before) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            shown = message(dialog);
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("ARG_WORKOUT_ID", -1));
        controller.pause().stop().destroy();
        return shown;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

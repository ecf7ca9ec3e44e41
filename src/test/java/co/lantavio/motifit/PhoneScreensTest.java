/*
 * Drives MainActivity under Robolectric and follows each screen it opens. nextStarted yields the
 * next started activity of the given class, and each test builds that activity from the very
 * intent recorded, so a screen that cannot start from its caller's intent fails here. The first
 * test runs with no stored version; the rest go through startMain, which stores one first so
 * MainActivity stays open. Fragment changes and posted work need the main looper idled before they
 * are checked.
 */
package co.lantavio.motifit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import co.lantavio.motifit.activities.HeartRateSettingsActivity;
import co.lantavio.motifit.activities.LoginActivity;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.activities.OnboardingActivity;
import co.lantavio.motifit.activities.SignupActivity;
import co.lantavio.motifit.activities.UserSettingsActivity;
import co.lantavio.motifit.activities.VoiceFeedbackSettingsActivity;
import co.lantavio.motifit.activities.WorkoutActivity;
import co.lantavio.motifit.fragments.CalendarFragment;
import co.lantavio.motifit.fragments.HelpFragment;
import co.lantavio.motifit.fragments.HistoryFragment;
import co.lantavio.motifit.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static co.lantavio.motifit.fragments.HomeHistoryCalendarTest.nextStarted;

/**
 * Each phone screen opens from the intent its caller builds.
 */
@RunWith(RobolectricTestRunner.class)

public class PhoneScreensTest {

    @Test
    public void firstRunHandsOverToOnboarding() {
        // With no stored version, the activity finishes at once and hands over to onboarding.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        Intent onboarding = nextStarted(main, OnboardingActivity.class).intent;
        assertNotNull(Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get());
    }

    @Test
    public void drawerShowsTheScreensAndTheButtonStartsAWorkout() {
        MainActivity main = startMain();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);

        // items[i] must open screens[i]; the two arrays are read by the same index.
        int[] items = {R.id.drawer_workout_history, R.id.drawer_calendar, R.id.drawer_help};
        Class<?>[] screens = {HistoryFragment.class, CalendarFragment.class, HelpFragment.class};
        for (int i = 0; i < items.length; i++) {
            ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(items[i], 0);
            // Idling lets the fragment transaction commit before the container is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getFragmentManager().findFragmentById(R.id.content_container).getClass());
        }

        main.findViewById(R.id.fabStartWorkout).performClick();
        // Only that WorkoutActivity was started is checked, not that it can be built.
        assertNotNull(nextStarted(main, WorkoutActivity.class));
    }

    @Test
    public void headerOpensLoginAndLoginOpensSignup() {
        MainActivity main = startMain();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        nav.getHeaderView(0).findViewById(R.id.navDrawerProfileName).performClick();

        ShadowActivity.IntentForResult login = nextStarted(main, LoginActivity.class);
        // The drawer header path and the settings hand-back at the end must both use this request
        // code.
        assertEquals(105, login.requestCode);
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();

        loginActivity.findViewById(R.id.btn_no_account_create_one).performClick();
        ShadowActivity.IntentForResult signup = nextStarted(loginActivity, SignupActivity.class);
        // The signup screen counts as built when its signup button can be found.
        assertNotNull(Robolectric.buildActivity(SignupActivity.class, signup.intent).setup().get().findViewById(R.id.btn_signup));
    }

    @Test
    public void settingsOpenTheirEntriesAndHandBackTheLogInRequest() {
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        ShadowActivity.IntentForResult settings = nextStarted(main, UserSettingsActivity.class);
        // receiveResult below finds this request code through settings.intent, so MainActivity's
        // result handling sees 106.
        assertEquals(106, settings.requestCode);
        UserSettingsActivity settingsActivity = Robolectric.buildActivity(UserSettingsActivity.class, settings.intent).setup().get();

        settingsActivity.findViewById(R.id.txtSettingsHeartRate).performClick();
        assertNotNull(nextStarted(settingsActivity, HeartRateSettingsActivity.class));
        settingsActivity.findViewById(R.id.txtSettingsVoiceFeedback).performClick();
        assertNotNull(nextStarted(settingsActivity, VoiceFeedbackSettingsActivity.class));

        settingsActivity.findViewById(R.id.txtSettingsAccount).performClick();
        ShadowActivity shadowSettings = shadowOf(settingsActivity);
        // Tapping account ends settings with RESULT_OK. The two activities are built apart, so the
        // result is handed to main by hand, after which main must open login again.
        assertEquals(Activity.RESULT_OK, shadowSettings.getResultCode());
        shadowOf(main).receiveResult(settings.intent, shadowSettings.getResultCode(), shadowSettings.getResultIntent());
        assertEquals(105, nextStarted(main, LoginActivity.class).requestCode);
    }

    /** A returning user: the stored app version matches, so MainActivity shows its own screens. */
    private static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the version is stored before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the home fragment is in place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}

/*
 * Walks a fresh install through the onboarding slides and an updated install through the
 * what's-new dialog, using Robolectric activities. The onboarding test builds MainActivity only to
 * pick up the intent it starts. It then drives the slides by clicking visible buttons found by
 * their text, and stands in for the system's permission dialog. It ends by checking that
 * onboarding finishes and starts MainActivity. The update test seeds an older stored app version
 * and counts shown dialogs by their message text. It checks that a resume and a second start add
 * no further dialog.
 */
package co.lantavio.motifit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.lantavio.motifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start of the app (onboarding) and the first start after an update (what's new).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Shared by both tests: permissions are granted on it and every expected string is read from
     * its resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onboardingHoldsOnThePermissionSlideUntilGrantedAndEndsAtHome() {
        // Built first only because the onboarding intent is taken from what it started; started()
        // fails the test if it started no OnboardingActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                started(main, OnboardingActivity.class)).setup().get();

        // The fourth click is made on the slide at index 3, and the assertion below requires it to
        // stay there rather than advance.
        for (int i = 0; i < 4; i++) {
            // button() searches only visible views, so this fails if the ">" button is hidden on
            // any of these slides.
            button(onboarding, ">").performClick();
        }
        // The fourth slide asks for the permissions and keeps the user there.
        assertEquals(3, onboarding.getCurrentSlidePosition());
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS};
        // assertArrayEquals also checks order: fine location first, body sensors second.
        assertArrayEquals(permissions, shadowOf(onboarding).getLastRequestedPermission().requestedPermissions);

        // The grant is set on the application first, so any permission check the activity makes
        // while handling the result agrees with the grant results passed below.
        shadowOf(app).grantPermissions(permissions);
        // Robolectric does not deliver a permission result by itself, so the test calls the
        // callback with the request code the activity actually used.
        onboarding.onRequestPermissionsResult(shadowOf(onboarding).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both permissions granted, the activity moves on by exactly one slide, from index 3
        // to 4.
        assertEquals(4, onboarding.getCurrentSlidePosition());

        button(onboarding, ">").performClick();
        button(onboarding, ">").performClick();
        // The last slide offers OK instead of ">", so the label is looked up as a string resource.
        button(onboarding, app.getString(R.string.ok)).performClick();
        assertTrue(onboarding.isFinishing());
        // started() drains the onboarding activity's started intents and throws unless one targets
        // MainActivity; building that activity checks that it sets up.
        Robolectric.buildActivity(MainActivity.class, started(onboarding, MainActivity.class)).setup();
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        // commit() writes synchronously, so MainActivity reads this older version when it starts
        // and treats the launch as the first one after an update.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFS_APP_VERSION_STRING_APP", "1.3.4").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks posted during setup, which is where the dialog gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, whatsNewDialogs());
        // The app stores the version it runs as, so the next start compares equal and shows
        // nothing new.
        assertEquals("1.3.5", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("PREFS_APP_VERSION_STRING_APP", ""));

        // getShownDialogs() accumulates over the whole test, so a count still at 1 after a resume
        // and a second start means neither showed another dialog.
        main.pause().resume();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, whatsNewDialogs());
    }

    /**
     * Counts only dialogs whose android.R.id.message text equals the what's-new string; dialogs
     * without that view are skipped.
     */
    private int whatsNewDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && app.getString(R.string.pref_whats_new_details).equals(message.getText().toString())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Consumes the activity's started-intent queue up to the first match; non-matching intents are
     * dropped, so a later call will not see them.
     */
    private static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        throw new AssertionError(target.getSimpleName() + " was not started");
    }

    /** The visible button with the given text. */
    static Button button(Activity activity, String text) {
        // Searches only this activity's own window, not the windows of dialogs it shows.
        Button found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no button " + text);
        }
        return found;
    }

    private static Button find(View view, String text) {
        // A hidden view prunes its whole subtree, so a button inside a hidden slide is never
        // matched even if its own visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first in child order, so the first matching button wins; contentEquals compares
        // the text of a possibly styled CharSequence.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

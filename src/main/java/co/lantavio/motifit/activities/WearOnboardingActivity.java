/*
 * Shows the onboarding pages in a paged grid with a dot indicator and offers two public methods.
 * requestSensorPermission asks for body-sensor access when it is missing, and finishOnboarding
 * records completion and opens the main screen. WearMainActivity checks the saved flag on start,
 * so once the flag is written it stops redirecting here.
 */
package co.lantavio.motifit.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;

import co.lantavio.motifit.R;
import co.lantavio.motifit.adapter.WearOnboardingPagerAdapter;

import timber.log.Timber;

/**
 * Onboarding pages shown before the main activity.
 */
public class WearOnboardingActivity extends WearableActivity
{
    private GridViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        setAmbientEnabled();

        mPager = (GridViewPager) findViewById(R.id.onboardingPager);
        // The adapter builds pages with the activity's fragment manager; the indicator is attached
        // to the same pager so its dots follow the current page.
        mPager.setAdapter(new WearOnboardingPagerAdapter(getFragmentManager()));

        DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.onboardingPageIndicator);
        dotsPageIndicator.setPager(mPager);
    }

    /**
     * apply() saves asynchronously but updates the in-memory preferences at once, so
     * WearMainActivity reads true and does not send the user back here.
     */
    public void finishOnboarding()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREFS_ONBOARDING_DONE", true);
        editor.apply();

        startActivity(new Intent(this, WearMainActivity.class));
        finish();
    }

    /**
     * Does nothing when access is already granted, so repeated calls are harmless; the result
     * arrives in onRequestPermissionsResult with code 101.
     */
    public void requestSensorPermission()
    {
        if (!hasBodySensorPermission())
        {
            requestBodySensorPermission();
        }
    }

    private boolean hasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBodySensorPermission()
    {
        return hasPermission(Manifest.permission.BODY_SENSORS);
    }

    private void requestBodySensorPermission()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BODY_SENSORS},
                101);
    }

    /**
     * Either outcome leaves onboarding running; a denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // body sensor permission request
            case 101:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                }
                else
                {
                    Timber.d("- Body sensor permission DENIED.");
                }
                return;
            }
        }
    }
}

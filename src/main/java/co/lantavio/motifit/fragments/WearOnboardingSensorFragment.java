/*
 * Inflates the permission page and passes its button press to the hosting activity, which makes
 * the request. The page itself never hears the result.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.WearOnboardingActivity;

/**
 * First-run page that asks for the body sensor permission, so the watch can report heart rate.
 */
public class WearOnboardingSensorFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_onboarding_sensor, container, false);
        // The click handler casts getActivity on each tap, so this page works only inside
        // WearOnboardingActivity; any other host throws ClassCastException when the button is
        // pressed.
        CircularButton allowButton = (CircularButton) view.findViewById(R.id.btnOnboardingAllowSensor);
        allowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((WearOnboardingActivity) getActivity()).requestSensorPermission();
            }
        });
        return view;
    }
}

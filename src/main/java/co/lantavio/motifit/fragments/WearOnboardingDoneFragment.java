/*
 * Inflates the closing onboarding page and hands its button press to the hosting activity, which
 * does the work of finishing. The page holds no state of its own.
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
 * Last first-run page: its button ends onboarding and opens the watch's main screen.
 */
public class WearOnboardingDoneFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_onboarding_done, container, false);
        // The click handler casts getActivity on each tap, so the page works only inside
        // WearOnboardingActivity; any other host throws ClassCastException when the button is
        // pressed.
        CircularButton doneButton = (CircularButton) view.findViewById(R.id.btnOnboardingDone);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((WearOnboardingActivity) getActivity()).finishOnboarding();
            }
        });
        return view;
    }
}

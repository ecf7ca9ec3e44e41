/*
 * Builds a page whose pause and resume buttons forward to the workout activity, then keeps their
 * enabled state in step with the latest workout data on each update. The round-screen flag travels
 * in the fragment arguments, so it survives the system re-creating the fragment. The view is
 * inflated and both buttons wired before the first onDataUpdated call, which reads workoutActivity
 * as set in onAttach.
 */
package co.lantavio.motifit.fragments;

import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;

/**
 * Watch workout page that pauses and resumes the workout on the phone. Only the button that fits
 * the workout's state is enabled.
 */
public class WearControlsFragment extends WearWorkoutPageFragment
{
    private CircularButton pauseButton;
    private CircularButton resumeButton;

    public static WearControlsFragment newInstance(boolean isRound)
    {
        WearControlsFragment fragment = new WearControlsFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_IS_ROUND", isRound);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_controls, container, false);
        // Keeps the buttons and labels inside the circle of a round screen.
        if (getArguments() != null && getArguments().getBoolean("ARG_IS_ROUND"))
        {
            // Converts 24 dp to pixels: a density of 2.0 gives 48 px on each side, and the cast
            // truncates any fraction.
            int inset = (int) (24 * getResources().getDisplayMetrics().density);
            view.setPadding(inset, inset, inset, inset);
        }

        pauseButton = (CircularButton) view.findViewById(R.id.btnWearPause);
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                workoutActivity.sendPause();
            }
        });
        resumeButton = (CircularButton) view.findViewById(R.id.btnWearResume);
        resumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                workoutActivity.sendResume();
            }
        });
        // Sets the buttons at once instead of waiting until the page is resumed and hears its
        // first update.
        onDataUpdated(false);
        return view;
    }

    @Override
    public void onDataUpdated(boolean isAmbient)
    {
        WorkoutDataWearMessage data = workoutActivity.getWorkoutData();
        // With no data yet, both buttons are off: paused is false, so resume is disabled, and
        // pause needs data.
        boolean paused = data != null && data.IsPaused;
        pauseButton.setEnabled(data != null && !paused);
        resumeButton.setEnabled(paused);
    }
}

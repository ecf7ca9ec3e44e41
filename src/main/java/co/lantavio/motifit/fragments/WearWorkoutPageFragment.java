package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.Fragment;

import co.lantavio.motifit.activities.WearWorkoutActivity;
import co.lantavio.motifit.callback.WorkoutDataListener;

/**
 * A page of the watch workout screen: it hears of each data update while it is resumed.
 */
public abstract class WearWorkoutPageFragment extends Fragment implements WorkoutDataListener
{
    protected WearWorkoutActivity workoutActivity;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        workoutActivity = (WearWorkoutActivity) activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        workoutActivity.addListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        workoutActivity.removeListener(this);
    }
}

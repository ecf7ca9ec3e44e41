package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.WearWorkoutActivity;
import co.lantavio.motifit.callback.WorkoutDataListener;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.customviews.HeartRateHaloView;

/**
 * Watch workout page with the heart rate halo. A tap turns the intensity display on or off.
 */
public class WearHaloFragment extends Fragment implements WorkoutDataListener
{
    private WearWorkoutActivity workoutActivity;
    private HeartRateHaloView haloView;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        workoutActivity = (WearWorkoutActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_halo, container, false);

        UserSettings settings = workoutActivity.getUserSettings();
        haloView = (HeartRateHaloView) view.findViewById(R.id.wearHaloView);
        haloView.useWatchLayout();
        haloView.setRingStartHeartRate(settings.MaxHeartRate / 2);
        haloView.setRingEndHeartRate(settings.MaxHeartRate);
        haloView.setWorkoutZoneNames(workoutActivity.getWorkoutZoneNames());
        haloView.setShowIntensity(workoutActivity.isShowIntensityHalo());
        haloView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                haloView.setShowIntensity(workoutActivity.toggleIntensityHalo());
                haloView.invalidate();
            }
        });
        return view;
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

    @Override
    public void onDataUpdated(boolean isAmbient)
    {
        haloView.setAmbientMode(isAmbient);
        WorkoutDataWearMessage data = workoutActivity.getWorkoutData();
        if (data != null)
        {
            haloView.setWorkoutData(!data.IsPaused, data.CurHeartRate, data.AvgHeartRate, data.MaxHeartRate,
                    data.CalsBurned, data.CurrentZone, data.ActiveSeconds,
                    workoutActivity.getUserSettings().Membership == MembershipTypeAndroid.FREE,
                    data.IntensityPercent);
        }
        else
        {
            haloView.invalidate();
        }
    }
}

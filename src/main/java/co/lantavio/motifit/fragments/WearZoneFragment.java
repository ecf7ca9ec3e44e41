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
import co.lantavio.motifitshared.customviews.HeartRateZoneView;

/**
 * Watch workout page with the time spent in each heart rate zone. A tap turns the intensity
 * display on or off.
 */
public class WearZoneFragment extends Fragment implements WorkoutDataListener
{
    private WearWorkoutActivity workoutActivity;
    private HeartRateZoneView zoneView;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        workoutActivity = (WearWorkoutActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_zone, container, false);

        zoneView = (HeartRateZoneView) view.findViewById(R.id.wearZoneView);
        zoneView.setShowIntensity(workoutActivity.isShowIntensityZone());
        zoneView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                zoneView.setShowIntensity(workoutActivity.toggleIntensityZone());
                zoneView.invalidate();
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
        zoneView.setAmbientMode(isAmbient);
        WorkoutDataWearMessage data = workoutActivity.getWorkoutData();
        if (data != null)
        {
            UserSettings settings = workoutActivity.getUserSettings();
            zoneView.setWorkoutData(!data.IsPaused, data.CurHeartRate, data.CalsBurned, data.CurrentZone,
                    data.PercentTimeInZone, settings.Membership == MembershipTypeAndroid.FREE, true,
                    settings.MaxHeartRate, data.IntensityPercent);
        }
        else
        {
            zoneView.invalidate();
        }
    }
}

/*
 * Sets up the halo once from the user's settings, with the zone names and the saved intensity
 * choice, then feeds it ambient mode and the latest data on each update. Free members are flagged
 * to the view. A tap flips the choice held by the activity, so it outlives the page being
 * re-created.
 */
package co.lantavio.motifit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.customviews.HeartRateHaloView;

/**
 * Watch workout page with the heart rate halo. A tap turns the intensity display on or off.
 */
public class WearHaloFragment extends WearWorkoutPageFragment
{
    private HeartRateHaloView haloView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wear_page_halo, container, false);

        UserSettings settings = workoutActivity.getUserSettings();
        haloView = (HeartRateHaloView) view.findViewById(R.id.wearHaloView);
        haloView.useWatchLayout();
        // The ring spans half the max heart rate up to the max, by integer division: 191 gives 95
        // to 191.
        haloView.setRingStartHeartRate(settings.MaxHeartRate / 2);
        haloView.setRingEndHeartRate(settings.MaxHeartRate);
        haloView.setWorkoutZoneNames(workoutActivity.getWorkoutZoneNames());
        haloView.setShowIntensity(workoutActivity.isShowIntensityHalo());
        haloView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggleIntensityHalo returns the new setting, which is applied and redrawn at
                // once rather than waiting for the next update.
                haloView.setShowIntensity(workoutActivity.toggleIntensityHalo());
                haloView.invalidate();
            }
        });
        return view;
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
            // Without data only a redraw is asked for, so the ambient mode set above still shows.
            haloView.invalidate();
        }
    }
}

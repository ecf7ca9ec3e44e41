/*
 * Draws the share of workout time in each heart rate zone, taking the activity's latest data on
 * each update and keeping the intensity choice in the activity. onCreateView passes no data to the
 * view, so the first data reaches it only with the first update after the page is resumed.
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
import co.lantavio.motifitshared.customviews.HeartRateZoneView;

/**
 * Watch workout page with the time spent in each heart rate zone. A tap turns the intensity
 * display on or off.
 */
public class WearZoneFragment extends WearWorkoutPageFragment
{
    private HeartRateZoneView zoneView;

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
                // toggleIntensityZone returns the new setting; it is held by the activity apart
                // from the halo page's setting.
                zoneView.setShowIntensity(workoutActivity.toggleIntensityZone());
                zoneView.invalidate();
            }
        });
        return view;
    }

    @Override
    public void onDataUpdated(boolean isAmbient)
    {
        zoneView.setAmbientMode(isAmbient);
        WorkoutDataWearMessage data = workoutActivity.getWorkoutData();
        if (data != null)
        {
            UserSettings settings = workoutActivity.getUserSettings();
            // Besides the zone data, the view gets the free-member flag, a fixed true flag and the
            // user's max heart rate from the settings.
            zoneView.setWorkoutData(!data.IsPaused, data.CurHeartRate, data.CalsBurned, data.CurrentZone,
                    data.PercentTimeInZone, settings.Membership == MembershipTypeAndroid.FREE, true,
                    settings.MaxHeartRate, data.IntensityPercent);
        }
        else
        {
            // Without data only a redraw is asked for, so the ambient mode set above still takes
            // effect.
            zoneView.invalidate();
        }
    }
}

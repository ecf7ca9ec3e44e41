/*
 * Draws the time-in-zone chart and per-zone times for a workout on the details screen. The
 * HeartRateZoneView and the ZoneTimeView presenter are both bound to the inflated layout in
 * onCreateView. The activity reference only arrives in onActivityCreated. updateZoneChart then
 * pulls every figure from the activity, on each resume or when called directly. It does nothing
 * until the activity reports workout data.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.DetailsActivity;
import co.lantavio.motifit.view.ZoneTimeView;
import co.lantavio.motifitshared.customviews.HeartRateZoneView;

public class DetailsZoneChartFragment extends Fragment {

    private DetailsActivity detailsActivity;

    private HeartRateZoneView zoneView;

    /**
     * Helper that fills in the zone time views, built from the same inflated layout as zoneView.
     */
    private ZoneTimeView zonePresenter;

    //region Lifecycle

    public static DetailsZoneChartFragment newInstance() {
        DetailsZoneChartFragment fragment = new DetailsZoneChartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_details_zone_chart, container, false);

        zoneView = (HeartRateZoneView)view.findViewById(R.id.workoutZoneView);
        zonePresenter = new ZoneTimeView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateZoneChart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        detailsActivity = (DetailsActivity) getActivity();
    }

    //endregion

    //region Public methods

    public void updateZoneChart() {
        // A null activity means onActivityCreated has not run yet, so the call is skipped rather
        // than failing.
        if (detailsActivity != null && detailsActivity.isWorkoutDataAvailable()) {

            zoneView.setShowIntensity(detailsActivity.isShowIntensityInZoneChart());

            zoneView
                    .setWorkoutData(false,
                            detailsActivity.getAvgHeartRate(),
                            detailsActivity.getCaloriesBurned(),
                            null,
                            detailsActivity.getZonePercentages(),
                            detailsActivity.isFreeUser(),
                            false,
                            detailsActivity.getUserMaxHeartRate(),
                            detailsActivity.getHeartRateIntensity());

            // redraw zone stats
            if (detailsActivity.isFreeUser()) {
                // Free users pass 0 in place of the workout's active seconds; other users pass the
                // real total alongside the same zone percentages.
                zonePresenter.setZoneTimes(detailsActivity.getZonePercentages(), 0);
            } else {
                zonePresenter.setZoneTimes(detailsActivity.getZonePercentages(), detailsActivity.getActiveSeconds());
            }
        }
    }

    //endregion
}

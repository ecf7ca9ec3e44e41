/*
 * Shows a workout's heart-rate graph on the details screen, or an upgrade prompt in its place for
 * free users. onActivityCreated chooses which of the two views is visible. For users who are not
 * free, it also builds a LastWorkoutView from the activity's zone and heart-rate settings.
 * refreshGraph then hands that presenter the activity's samples and filter level. It runs on each
 * resume and is public, so it can be called again.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.DetailsActivity;
import co.lantavio.motifit.view.LastWorkoutView;

public class DetailsGraphFragment extends Fragment {

    // views
    private View graphView;
    private View upgradePromptView;

    private LastWorkoutView graphPresenter;

    private DetailsActivity detailsActivity;

    //region Lifecycle

    public static DetailsGraphFragment newInstance() {
        DetailsGraphFragment fragment = new DetailsGraphFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_details_graph, container, false);

        // graph
        graphView = view.findViewById(R.id.workoutSummaryGraph);

        // graph upgrade prompt view
        upgradePromptView = view.findViewById(R.id.layoutWorkoutSummaryUpgradePrompt);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshGraph();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        detailsActivity = (DetailsActivity) getActivity();

        // Free users never get a graphPresenter, so refreshGraph does nothing for them.
        if (detailsActivity.isFreeUser())
        {
            // INVISIBLE rather than GONE keeps the graph's space in the layout, so the prompt
            // takes its place without the layout reflowing.
            graphView.setVisibility(View.INVISIBLE);
            upgradePromptView.setVisibility(View.VISIBLE);
        }

        else
        {
            graphView.setVisibility(View.VISIBLE);
            upgradePromptView.setVisibility(View.INVISIBLE);

            // load heart rate graph
            graphPresenter = new LastWorkoutView(
                    graphView,
                    detailsActivity.getResources(),
                    detailsActivity.getZoneBoundaries(),
                    detailsActivity.getZoneLabels(),
                    detailsActivity.isCustomHrZonesEnabled(),
                    detailsActivity.getUserMaxHeartRate());
        }
    }

    //endregion

    //region Public methods

    public void refreshGraph() {
        // Each check covers one case: a call before onActivityCreated, a call before the activity
        // has workout data, or a free user with no presenter.
        if (detailsActivity != null
                && detailsActivity.isWorkoutDataAvailable()
                && graphPresenter != null) {
            graphPresenter.showWorkout(detailsActivity.getUserMaxHeartRate(),
                    detailsActivity.getHeartRateSamples(),
                    detailsActivity.getGraphFilterLevel());
        }
    }

    //endregion
}

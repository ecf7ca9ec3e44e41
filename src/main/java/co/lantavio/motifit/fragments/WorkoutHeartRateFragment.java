/*
 * Live heart rate page of a workout: a halo ring and a bar graph with clock, duration and song
 * text, refreshed once a second from WorkoutActivity. maxHeartRate from the arguments sets the
 * ring's range and the graph's ceiling. onAttach stores the host before onCreateView reads its
 * display settings. onResume starts a Runnable that reposts itself on handler, and onPause removes
 * it.
 */
package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.WorkoutActivity;
import co.lantavio.motifit.customviews.HeartRateBarGraphView;
import co.lantavio.motifitshared.customviews.HeartRateHaloView;

public class WorkoutHeartRateFragment extends Fragment
{
	private HeartRateHaloView haloView;
	private HeartRateBarGraphView barGraph;
	private TextView timeText;
	private TextView durationText;
	private TextView currentSongText;

	private Handler handler;

	private WorkoutActivity workoutActivity;
	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int maxHeartRate = 0;

	public WorkoutHeartRateFragment()
	{
	}

	public static WorkoutHeartRateFragment newInstance(int maxHeartRate)
	{
		WorkoutHeartRateFragment fragment = new WorkoutHeartRateFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_USER_MAX_HEART_RATE", maxHeartRate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			maxHeartRate = getArguments().getInt("ARG_USER_MAX_HEART_RATE");
		}

		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_workout_main, container, false);

		haloView = (HeartRateHaloView) view.findViewById(R.id.workoutRing);
		// Integer division: a max of 190 gives a ring from 95 to 190, and a max of 191 also starts
		// at 95.
		haloView.setRingStartHeartRate(maxHeartRate / 2); // 50%
		haloView.setRingEndHeartRate(maxHeartRate);
		haloView.setWorkoutZoneNames(workoutActivity.getZoneLabels());
		haloView.setShowIntensity(workoutActivity.isShowIntensityInHalo());

		haloView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Taps have effect only while hasWorkoutStarted returns true. The halo then shows what
				// toggleShowIntensityInHalo returns.
				if (workoutActivity.hasWorkoutStarted())
				{
					haloView.setShowIntensity(workoutActivity.toggleShowIntensityInHalo());
				}
			}
		});

		barGraph = (HeartRateBarGraphView) view.findViewById(R.id.workoutBarGraph);
		barGraph.setMaxDisplayableHeartRate(maxHeartRate);

		currentSongText = (TextView) view.findViewById(R.id.txtWorkoutCurrentSong);
		durationText = (TextView) view.findViewById(R.id.txtWorkoutDuration);
		timeText = (TextView) view.findViewById(R.id.txtWorkoutTime);

		TextView freeModeOverlay = (TextView) view.findViewById(R.id.heartRateGraphFreeModeOverlay);
		// The overlay is shown only for free users.
		if (workoutActivity.isFreeUser())
		{
			freeModeOverlay.setVisibility(View.VISIBLE);
		}
		else
		{
			freeModeOverlay.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		workoutActivity = (WorkoutActivity) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		workoutActivity = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A zero delay runs the first update on the next pass of the main loop.
		handler.postDelayed(createUpdateTask(), 0);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing every callback also removes the self-reposted update task, which stops the loop
		// until onResume.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * While hasWorkoutStarted returns true, each run pushes elapsed time, song title and heart
	 * rate data into the halo and bar graph. Otherwise it freezes them. It then reposts itself.
	 */
	private Runnable createUpdateTask()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				timeText.setText(workoutActivity.getCurrentTime());

				if (workoutActivity != null && workoutActivity.hasWorkoutStarted())
				{
					durationText.setText(workoutActivity.getElapsedTime());
					currentSongText.setText(workoutActivity.getSongTitle());

					haloView.setWorkoutData(workoutActivity.isWorkoutRunning(),
							workoutActivity.getCurrentHeartRate(),
							workoutActivity.getAverageHeartRate(),
							workoutActivity.getPeakHeartRate(),
							workoutActivity.getCalories(),
							workoutActivity.getCurrentZone(),
							-1, workoutActivity.isFreeUser(),
							workoutActivity.getCurrentIntensity());

					// The bar graph gets the running flag, average and peak rates and the zone
					// history.
					barGraph.setHeartRateData(workoutActivity.isWorkoutRunning(),
							workoutActivity.getAverageHeartRate(),
							workoutActivity.getPeakHeartRate(),
							workoutActivity.getZoneHistory(),
							workoutActivity.isFreeUser());
				}
				else
				{
					// Workout not running, pause the views
					barGraph.setFrozen(true);
					haloView.pauseAnimations(true);
				}

				// Run the task again in one second
				handler.postDelayed(this, 1000);
			}
		};
	}
}

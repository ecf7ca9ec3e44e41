/*
 * Zone chart page of a workout: a HeartRateZoneView, per-zone times in ZoneTimeView, and clock,
 * duration and song text, refreshed once a second from WorkoutActivity. onAttach stores the host
 * before onCreateView reads its chart setting. onResume starts a self-reposting Runnable on
 * handler, and onPause removes it to stop the refresh.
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
import co.lantavio.motifit.view.ZoneTimeView;
import co.lantavio.motifitshared.customviews.HeartRateZoneView;

public class WorkoutZoneFragment extends Fragment
{
	private HeartRateZoneView zoneView;
	private ZoneTimeView zoneTimeView;
	private TextView timeText;
	private TextView durationText;
	private TextView currentSongText;

	private Handler handler;
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private WorkoutActivity workoutActivity;

	public WorkoutZoneFragment()
	{
	}

	public static WorkoutZoneFragment newInstance()
	{
		WorkoutZoneFragment fragment = new WorkoutZoneFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_workout_zone_chart, container, false);

		zoneView = (HeartRateZoneView) view.findViewById(R.id.workoutZoneView);
		// The initial intensity display comes from the host's stored zone-chart setting.
		zoneView.setShowIntensity(workoutActivity.isShowIntensityInZoneChart());

		zoneView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Intensity toggles only while hasWorkoutStarted returns true. The view shows what
				// toggleShowIntensityInZoneChart returns.
				if (workoutActivity.hasWorkoutStarted())
				{
					zoneView.setShowIntensity(workoutActivity.toggleShowIntensityInZoneChart());
				}
			}
		});

		currentSongText = (TextView) view.findViewById(R.id.txtWorkoutCurrentSong);
		durationText = (TextView) view.findViewById(R.id.txtWorkoutDuration);
		timeText = (TextView) view.findViewById(R.id.txtWorkoutTime);

		// Wraps the inflated view and takes zone percents with active seconds on each update.
		zoneTimeView = new ZoneTimeView(view);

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
		// Removes the self-reposted update task and so stops the one-second loop.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * While hasWorkoutStarted returns true, each run pushes duration, song, zone percents and
	 * heart rate into the views. Otherwise it pauses the zone view's animations. It then reposts
	 * itself.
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

					// The max heart rate is read from the activity on every update, not from
					// fragment arguments.
					zoneView.setWorkoutData(workoutActivity.isWorkoutRunning(),
							workoutActivity.getCurrentHeartRate(),
							workoutActivity.getCalories(),
							workoutActivity.getCurrentZone(),
							workoutActivity.getZonePercents(),
							workoutActivity.isFreeUser(), false,
							workoutActivity.getMaxHeartRate(), workoutActivity.getCurrentIntensity());

					// While isFreeUser returns true, zone times get 0 in place of the
					// active seconds.
					if (workoutActivity.isFreeUser())
					{
						zoneTimeView.setZoneTimes(workoutActivity.getZonePercents(), 0);
					}
					else
					{
						zoneTimeView.setZoneTimes(workoutActivity.getZonePercents(), workoutActivity.getActiveSeconds());
					}
				}
				else
				{
					// Workout not running, pause the views
					zoneView.pauseAnimations(true);
				}

				// Run the task again in one second
				handler.postDelayed(this, 1000);
			}
		};
	}

}

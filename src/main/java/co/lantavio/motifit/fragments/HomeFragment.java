/*
 * Shows a summary of the user's latest workout on the home screen, or a welcome layout when there
 * is none. onCreateView inflates the layout, blanks the text fields and hides both layouts.
 * onActivityCreated then takes the repository from MainActivity, builds the graph helper from its
 * zone settings, loads the picture and wires the start button. It then asks WorkoutLoader for the
 * latest workout, with this fragment as the HistoryListener. The loader's showWorkouts callback
 * chooses the visible layout and fills the fields from the first summary.
 */
package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.callback.HistoryListener;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.data.WorkoutDataMinimum;
import co.lantavio.motifit.data.WorkoutLoader;
import co.lantavio.motifit.data.WorkoutSummary;
import co.lantavio.motifit.view.LastWorkoutView;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;
import timber.log.Timber;

import java.util.List;

public class HomeFragment extends Fragment implements HistoryListener
{
	/**
	 * Built in onActivityCreated from the repository's zone settings, so showWorkouts checks it
	 * for null before drawing.
	 */
	private LastWorkoutView summaryGraph;

	private TextView dateText;
	private TextView durationText;
	private TextView caloriesText;
	private TextView averageRateText;
	private TextView maxRateText;

	/**
	 * The two layouts are shown one at a time by showContent and showEmptyState.
	 */
	private View normalLayout;
	private View welcomeLayout;
	private View summaryGraphView;

	private ImageView userPicture;

	private MainActivity mainActivity;
	private FloatingActionButton startWorkoutButton;
	private UserDataManager userProfile;

	/**
	 * Read from resources in onCreateView and shown when the latest workout has no start date.
	 */
	private String unknownDateText = "";

	public HomeFragment()
	{
	}

	public static HomeFragment newInstance()
	{
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		normalLayout = view.findViewById(R.id.homeLayoutNormal);
		welcomeLayout = view.findViewById(R.id.homeLayoutWelcome);
		// Both stay hidden until showWorkouts decides between the workout summary and the welcome
		// screen.
		normalLayout.setVisibility(View.INVISIBLE);
		welcomeLayout.setVisibility(View.INVISIBLE);

		dateText = (TextView) view.findViewById(R.id.txtDate);
		dateText.setText("");
		durationText = (TextView) view.findViewById(R.id.txtDuration);
		durationText.setText("");
		caloriesText = (TextView) view.findViewById(R.id.txtCaloriesBurned);
		caloriesText.setText("");
		averageRateText = (TextView) view.findViewById(R.id.txtAverageRate);
		averageRateText.setText("");
		maxRateText = (TextView) view.findViewById(R.id.txtMaxRate);
		maxRateText.setText("");
		userPicture = (ImageView) view.findViewById(R.id.imgHomeScreenUserPicture);
		summaryGraphView = view.findViewById(R.id.workoutSummaryGraph);

		unknownDateText = getResources().getString(R.string.unknown_date);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mainActivity = (MainActivity) getActivity();
		userProfile = mainActivity.getRepository();

		// Zone starts, labels, the custom-zone flag and the effective max heart rate are read once
		// here, so later profile changes need a new fragment to show up in the graph.
		summaryGraph = new LastWorkoutView(summaryGraphView, getResources(), userProfile.getZoneStarts(),
				userProfile.getZoneLabels(), userProfile.isCustomHrZonesEnabled(), userProfile.getEffectiveMaxHeartRate());
		loadUserPicture();

		setupStartButton();
		// Must run after userProfile is set, because it reads the username and zone starts.
		loadWorkouts();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * Results come back asynchronously through the HistoryListener callbacks on this fragment. The
	 * zone calculator is built from the same zone starts as the graph.
	 */
	private void loadWorkouts()
	{
		WorkoutLoader.loadLatestWorkout(this, getActivity().getContentResolver(),
				userProfile.getUsername(),
				new WorkoutZoneCalculator(userProfile.getZoneStarts()));
	}

	@Override
	public void showWorkouts(List<WorkoutSummary> workouts)
	{
		// A null or empty list means no workout and switches to the welcome layout.
		if (workouts != null && workouts.size() != 0)
		{
			showContent();
			// Only the first entry is displayed; any others are ignored.
			WorkoutSummary lastWorkout = workouts.get(0);

			// A workout from another account is skipped. The normal layout is already visible at
			// this point, so the fields keep their earlier text, which is blank on a first load.
			if (!userProfile.getUsername().equals(lastWorkout.accountName))
			{
				Timber.d("WorkoutFinder found a workout for a different account name: %s", lastWorkout.accountName);
				return;
			}

			if (lastWorkout.startDate != null)
			{
				dateText.setText(Utils.toLongDateFormatWithNameOfDay(lastWorkout.startDate));
			}
			else
			{
				dateText.setText(unknownDateText);
			}

			durationText.setText(Utils.secondsToHHMMSS(lastWorkout.activeSeconds));
			caloriesText.setText(Integer.toString(lastWorkout.caloriesBurned));

			// The percentage comes from the user's chosen formula, using the average rate, the
			// effective max rate and the resting rate.
			int percentIntensity = HeartRateIntensityFormula.calculateIntensity(userProfile.getIntensityFormula(),
					lastWorkout.avgHeartRate, userProfile.getEffectiveMaxHeartRate(), userProfile.getRestingHeartRate());
			// For example, an average of 142 with an intensity of 75 becomes "142 (75%)"; the "%%"
			// yields the literal percent sign.
			String avgString = String.format("%s (%s%%)", lastWorkout.avgHeartRate, percentIntensity);
			averageRateText.setText(avgString);

			maxRateText.setText(Integer.toString(lastWorkout.maxHeartRate));

			if (summaryGraph != null)
			{
				summaryGraph.showWorkout(userProfile.getEffectiveMaxHeartRate(), lastWorkout.heartRateSamples,
						userProfile.getGraphFilter());
			}
		}
		else
		{
			Timber.d("WorkoutFinder did not find a valid workout.");
			showEmptyState();
		}
	}

	/**
	 * Left empty, so the home screen ignores minimal workout data.
	 */
	@Override
	public void showWorkoutsMinimum(List<WorkoutDataMinimum> workouts)
	{
	}

	private void showEmptyState()
	{
		normalLayout.setVisibility(View.INVISIBLE);
		welcomeLayout.setVisibility(View.VISIBLE);
	}

	private void showContent()
	{
		normalLayout.setVisibility(View.VISIBLE);
		welcomeLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * The button belongs to the activity's layout, not the fragment's view, so it is looked up
	 * through mainActivity. Taps go to MainActivity.startWorkout.
	 */
	private void setupStartButton()
	{
		startWorkoutButton = (FloatingActionButton) mainActivity.findViewById(R.id.fabStartWorkout);
		startWorkoutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mainActivity.startWorkout();
			}
		});
	}

	/**
	 * Falls back to the app's launcher image when the repository has no photo.
	 */
	private void loadUserPicture()
	{
		Bitmap userPictureBmp = userProfile.getPhoto();
		if (userPictureBmp != null)
		{
			userPicture.setImageBitmap(userPictureBmp);
		}
		else
		{
			userPicture.setImageResource(R.mipmap.ic_motifit_512px);
		}
	}
}

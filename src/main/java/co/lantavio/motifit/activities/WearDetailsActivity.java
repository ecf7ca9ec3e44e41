/*
 * Shows a summary of one finished workout on the watch: duration, workout type, average zone,
 * average and maximum heart rate, and calories. onCreate reads the workout data and zone name from
 * the launching intent, binds the views, and sets the OK button to close the screen.
 * showWorkoutDetails then fills and styles the views. It runs again on each ambient enter and
 * exit, so the colours match the current mode. getZoneColor maps the average zone to a colour
 * resource for the interactive style.
 */
package co.lantavio.motifit.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.CircularButton;
import android.view.View;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.common.WorkoutZone;

import timber.log.Timber;

public class WearDetailsActivity extends WearableActivity
{
    /**
     * These references are bound once in onCreate and reused by every showWorkoutDetails call, so
     * that method must only run after binding.
     */
    private TextView durationView;
    private TextView workoutTypeView;
    private TextView avgZoneView;
    private TextView avgHrView;
    private TextView maxHrView;
    private TextView caloriesView;
    private TextView titleTopView;
    private TextView titleBottomView;

    /**
     * Deserialised from the intent. showWorkoutDetails reads its fields without a null check, so
     * the launching intent must carry ARG_WORKOUT_DETAILS.
     */
    private WorkoutDataWearMessage workoutData;
    /**
     * The zone's display name is supplied by the caller rather than derived here, while the zone
     * colour comes from workoutData.AverageZone.
     */
    private String avgZoneName;
    /**
     * Resolved once in onCreate so the interactive branch can restore the title colours after
     * ambient mode turned them white.
     */
    private int primaryColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the activity visible in ambient mode, which is what makes onEnterAmbient and
        // onExitAmbient fire.
        setAmbientEnabled();

        workoutData = (WorkoutDataWearMessage) getIntent().getSerializableExtra("ARG_WORKOUT_DETAILS");
        avgZoneName = getIntent().getStringExtra("ARG_WORKOUT_AVG_ZONE_NAME");
        Timber.d("onCreate() - mWorkoutData = %s", workoutData);

        setContentView(R.layout.activity_wear_details);
        primaryColor = getResources().getColor(R.color.primary);

        titleTopView = (TextView) findViewById(R.id.txtDetailsTitleTop);
        titleBottomView = (TextView) findViewById(R.id.txtDetailsTitleBottom);
        workoutTypeView = (TextView) findViewById(R.id.txtDetailsWorkoutType);
        durationView = (TextView) findViewById(R.id.txtDetailsDurationValue);
        avgZoneView = (TextView) findViewById(R.id.txtDetailsAvgZoneValue);
        avgHrView = (TextView) findViewById(R.id.txtDetailsAvgHrValue);
        maxHrView = (TextView) findViewById(R.id.txtDetailsMaxHrValue);
        caloriesView = (TextView) findViewById(R.id.txtDetailsCaloriesValue);

        CircularButton btnOk = (CircularButton) findViewById(R.id.btnDetailsOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Timber.d("OK button clicked. Exiting.");
                finish();
            }
        });

        // Runs after every view is bound; on first display, isAmbient() picks the initial style.
        showWorkoutDetails();
    }

    /**
     * Fills and restyles the views again after this callback, so the colours and anti-aliasing
     * follow the current value of isAmbient().
     */
    @Override
    public void onEnterAmbient(Bundle bundle) {
        super.onEnterAmbient(bundle);
        showWorkoutDetails();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        showWorkoutDetails();
    }

    /**
     * Fills every value view, then chooses a style from isAmbient(). When true, titles and zone are white
     * and anti-aliasing is off; otherwise they use the primary and zone colours with anti-aliasing
     * on. Both branches set the same properties, so switching back and forth leaves no stale
     * style.
     */
    private void showWorkoutDetails()
    {
        // Duration is formatted from ActiveSeconds by Utils.secondsToHHMMSS, while the three
        // numeric values are shown as plain integers.
        durationView.setText(Utils.secondsToHHMMSS(workoutData.ActiveSeconds));
        workoutTypeView.setText(workoutData.WorkoutType);
        avgZoneView.setText(avgZoneName);
        avgHrView.setText(Integer.toString(workoutData.AvgHeartRate));
        maxHrView.setText(Integer.toString(workoutData.MaxHeartRate));
        caloriesView.setText(Integer.toString(workoutData.CalsBurned));

        if (isAmbient())
        {
            titleTopView.setTextColor(Color.WHITE);
            titleBottomView.setTextColor(Color.WHITE);
            avgZoneView.setTextColor(Color.WHITE);
            durationView.getPaint().setAntiAlias(false);
            workoutTypeView.getPaint().setAntiAlias(false);
            avgZoneView.getPaint().setAntiAlias(false);
            avgHrView.getPaint().setAntiAlias(false);
            maxHrView.getPaint().setAntiAlias(false);
            caloriesView.getPaint().setAntiAlias(false);
        }
        else
        {
            titleTopView.setTextColor(primaryColor);
            titleBottomView.setTextColor(primaryColor);
            // Only the average zone gets a colour that depends on the data; a zone without its own
            // case falls back to the warm-up colour in getZoneColor.
            avgZoneView.setTextColor(getZoneColor(workoutData.AverageZone));
            durationView.getPaint().setAntiAlias(true);
            workoutTypeView.getPaint().setAntiAlias(true);
            avgZoneView.getPaint().setAntiAlias(true);
            avgHrView.getPaint().setAntiAlias(true);
            maxHrView.getPaint().setAntiAlias(true);
            caloriesView.getPaint().setAntiAlias(true);
        }
    }

    /**
     * Looks up the colour resource for one zone. zone must not be null, because a switch on a null
     * enum reference throws NullPointerException.
     */
    private int getZoneColor(WorkoutZone zone)
    {
        int color;
        switch (zone)
        {
            case WARM_UP:
                color = getResources().getColor(R.color.zoneWarmUpColor);
                break;

            case FITNESS:
                color = getResources().getColor(R.color.zoneFitnessColor);
                break;

            case ENDURANCE:
                color = getResources().getColor(R.color.zoneEnduranceColor);
                break;

            case HARDCORE:
                color = getResources().getColor(R.color.zoneHardCoreColor);
                break;

            case RED_LINE:
                color = getResources().getColor(R.color.zoneRedLineColor);
                break;

            // Any zone value without its own case gets the warm-up colour, the same as WARM_UP.
            default:
                color = getResources().getColor(R.color.zoneWarmUpColor);
                break;
        }

        return color;
    }
}

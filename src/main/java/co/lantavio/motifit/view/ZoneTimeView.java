/*
 * Shows how long a workout spent in each of five heart-rate zones by turning each zone's
 * percentage of the total duration into formatted time text. The constructor looks up the five
 * text views once, and setZoneTimes can then be called repeatedly to refresh them.
 */
package co.lantavio.motifit.view;

import android.view.View;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;

import java.util.Map;

public class ZoneTimeView {
    private final View view;
    private TextView warmUpTimeView;
    private TextView fitnessTimeView;
    private TextView enduranceTimeView;
    private TextView hardcoreTimeView;
    private TextView redlineTimeView;

    public ZoneTimeView(View view) {
        this.view = view;

        // Zone time text
        warmUpTimeView = (TextView) this.view.findViewById(R.id.txtWarmupTime);
        fitnessTimeView = (TextView) this.view.findViewById(R.id.txtFitnessTime);
        enduranceTimeView = (TextView) this.view.findViewById(R.id.txtEnduranceTime);
        hardcoreTimeView = (TextView) this.view.findViewById(R.id.txtHardcoreTime);
        redlineTimeView = (TextView) this.view.findViewById(R.id.txtRedlineTime);
    }

    /**
     * Each map value is read as a percentage from 0 to 100. All five
     * zones must be present or unboxing fails.
     */
    public void setZoneTimes(Map<WorkoutZone, Integer> zonePercentages, int totalTimeSeconds) {
        // Each Integer is unboxed into setZoneTime's int parameter, which is where a missing zone
        // fails.
        setZoneTime(warmUpTimeView, zonePercentages.get(WorkoutZone.WARM_UP), totalTimeSeconds);
        setZoneTime(fitnessTimeView, zonePercentages.get(WorkoutZone.FITNESS), totalTimeSeconds);
        setZoneTime(enduranceTimeView, zonePercentages.get(WorkoutZone.ENDURANCE), totalTimeSeconds);
        setZoneTime(hardcoreTimeView, zonePercentages.get(WorkoutZone.HARDCORE), totalTimeSeconds);
        setZoneTime(redlineTimeView, zonePercentages.get(WorkoutZone.RED_LINE), totalTimeSeconds);
    }

    private void setZoneTime(TextView timeView, int percentage, int totalTime) {
        // The percentage times the total, truncated toward zero: 25% of 3600 gives 900 seconds,
        // and 33% of 10 gives 3.3, shown as 3.
        int seconds = (int) ((percentage / 100f) * totalTime);
        timeView.setText(Utils.secondsToHHMMSS(seconds));
    }
}

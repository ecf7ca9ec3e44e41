/*
 * Turns each cursor row of a saved workout into one history list row. Values are read by column
 * name: type, notes, start date, active seconds, calories, and average and max heart rate. The
 * average heart rate is also turned into an intensity percent and a zone icon, using the formula,
 * calculator and heart-rate limits passed to the constructor. If any read or lookup throws,
 * binding stops at that step and the failure is only logged.
 */
package co.lantavio.motifit.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.data.WorkoutTypes;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import java.text.ParseException;

import timber.log.Timber;

/**
 * Custom adapter used to display history list items with their saved data
 * restored from cursor rows.
 */
public class HistoryListAdapter extends CursorAdapter {

    /**
     * These are fixed for the adapter's lifetime. Rows shown after the user's heart-rate settings
     * change still use the old values until a new adapter is made.
     */
    private final WorkoutZoneCalculator zoneCalculator;
    private final HeartRateIntensityFormula intensityFormula;
    private final int maxHeartRate;
    private final int restingHeartRate;

    public HistoryListAdapter(Context context, Cursor cursor,
                              WorkoutZoneCalculator zoneCalculator,
                              HeartRateIntensityFormula intensityFormula,
                              int maxHeartRate, int restingHeartRate) {
        // Flags of 0 turn on neither auto-requery nor content-observer registration, so new data
        // shows only when a new cursor is supplied.
        super(context, cursor, 0);
        this.zoneCalculator = zoneCalculator;
        this.intensityFormula = intensityFormula;
        this.maxHeartRate = maxHeartRate;
        this.restingHeartRate = restingHeartRate;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false attaches nothing to the parent; it only lets the inflater use the parent's
        // layout params. The list adds the row itself.
        return LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Resources resources = context.getResources();

        // One try block covers the whole row. A missing column makes getColumnIndexOrThrow throw,
        // which skips every later field. A recycled view can then keep text and icons from the row
        // it showed before.
        try {
                String workoutType = cursor.getString(cursor.getColumnIndexOrThrow("WorkoutType"));

                // Set icon for workout type
                ImageView imageWorkout = (ImageView) view.findViewById(R.id.imageViewWorkoutType);
                imageWorkout.setImageDrawable(WorkoutTypes.getIcon(resources, workoutType));

                // Workout Type
                TextView txtWorkoutType = (TextView) view.findViewById(R.id.txtWorkoutType);
                txtWorkoutType.setText(WorkoutTypes.getLocalizedName(resources, workoutType));

                // Workout notes icon, faded when there are no notes
                String notes = cursor.getString(cursor.getColumnIndexOrThrow("WorkoutNotes"));
                ImageView imageNoteIcon = (ImageView) view.findViewById(R.id.imageViewNote);
                // A row with no notes, whether the column is null or an empty string, shows the
                // note icon at 20% opacity rather than hiding it.
                if(notes == null || notes.isEmpty()) {
                    imageNoteIcon.setAlpha(0.2f);
                } else if (imageNoteIcon != null) {
                    imageNoteIcon.setAlpha(1.0f);
                }

                // Workout Date
                String strStartDate = cursor.getString(cursor.getColumnIndexOrThrow("StartDate"));
                TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
                try {
                    // The stored date string is parsed and then reformatted with the day name. If
                    // it cannot be parsed, a fixed "unknown date" string is shown instead, and the
                    // rest of the row still binds.
                    txtDate.setText(Utils.toLongDateFormatWithNameOfDay(Utils.fromStorageDateFormat(strStartDate)));
                } catch (ParseException e) {
                    txtDate.setText(context.getString(R.string.unknown_date));
                }

                // Workout duration
                int iActiveSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("ActiveSeconds"));
                TextView txtDuration = (TextView) view.findViewById(R.id.txtDuration);
                // The localized duration title is put directly in front of the formatted active
                // seconds, with no separator added here.
                txtDuration.setText(context.getResources().getString(R.string.title_duration_workout_list_item) +
                        Utils.secondsToHHMMSS(iActiveSeconds));

                // Calories
                TextView txtCalories = (TextView) view.findViewById(R.id.txtCaloriesBurned);
                txtCalories.setText(Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("kCalBurned"))));

                // Heart rate average and its intensity percent
                int averageHeartRate = cursor.getInt(cursor.getColumnIndexOrThrow("AvgHeartRate"));
                // Intensity is computed from the average heart rate, not the max, using the chosen
                // formula and the user's max and resting rates.
                int iHeartRateIntensity = HeartRateIntensityFormula.calculateIntensity(intensityFormula,
                        averageHeartRate, maxHeartRate, restingHeartRate);
                // The doubled %% prints a literal percent sign. For example, an average of 150
                // with an intensity of 75 shows as "150 (75%)".
                String strValue = String.format("%s (%s%%)", averageHeartRate, iHeartRateIntensity);
                TextView txtAverageRate = (TextView) view.findViewById(R.id.txtAverageRate);
                txtAverageRate.setText(strValue);

                // Get highest recorded heart rate
                TextView txtMaxRate = (TextView) view.findViewById(R.id.txtMaxRate);
                txtMaxRate.setText(Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("MaxHeartRate"))));

                // The zone icon also comes from the average heart rate, so it matches the
                // intensity figure rather than the max shown beside it.
                WorkoutZone zone = zoneCalculator.getZoneForHr(averageHeartRate);
                ImageView imageZone = (ImageView) view.findViewById(R.id.imageViewWorkoutZone);
                setZoneImage(zone, imageZone);
        }
        catch(Exception ex) {
            Timber.w("Failed to read data from cursor: %s", ex.getMessage());
        }
    }

    /**
     * Set zone image for given workout zone list item
     * @param zone workout zone enum
     * @param imageView ImageView
     */
    private void setZoneImage(WorkoutZone zone, ImageView imageView) {
        // A null zone makes this switch throw; the exception reaches the catch in bindView and is
        // logged. A zone not listed here leaves the image as it was before.
        switch(zone) {
            case WARM_UP:
                imageView.setImageResource(R.mipmap.ic_workout_zone_warmup_36dp);
                break;
            case FITNESS:
                imageView.setImageResource(R.mipmap.ic_workout_zone_fitness_36dp);
                break;
            case ENDURANCE:
                imageView.setImageResource(R.mipmap.ic_workout_zone_endurance_36dp);
                break;
            case HARDCORE:
                imageView.setImageResource(R.mipmap.ic_workout_zone_hardcore_36dp);
                break;
            case RED_LINE:
                imageView.setImageResource(R.mipmap.ic_workout_zone_redline_36dp);
                break;
        }
    }

}

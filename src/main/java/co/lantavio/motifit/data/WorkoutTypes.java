/*
 * Maps stored workout type strings to a display label, an activity name and an icon. Each method
 * switches on the same six constants. getLocalizedName and getActivityName compare
 * case-insensitively by uppercasing the input, while getIcon compares the string exactly.
 * WORKOUT_TYPES holds the six constants in one array for callers that iterate them.
 */
package co.lantavio.motifit.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import co.lantavio.motifit.R;

public class WorkoutTypes {

    public static final String BASIC = "BASIC";
    public static final String CARDIO = "CARDIO";
    public static final String CYCLING = "CYCLING";
    public static final String RUNNING = "RUNNING";
    public static final String WALKING = "WALKING";
    public static final String WEIGHT_LIFTING = "WEIGHT_LIFTING";

    public static final String[] WORKOUT_TYPES = {
            BASIC,
            CARDIO,
            CYCLING,
            RUNNING,
            WALKING,
            WEIGHT_LIFTING
    };

    /**
     * Returns the localized label for a known type and otherwise the input unchanged. For example,
     * "running" uppercases to RUNNING and yields the running string, while "yoga" is returned as
     * is. Null or empty input, or a null Resources, also returns the argument untouched.
     */
    public static String getLocalizedName(Resources res, String workoutType) {
        if (!TextUtils.isEmpty(workoutType) && res != null) {
            switch (workoutType.toUpperCase()) {
                case BASIC:
                    workoutType = res.getString(R.string.workout_type_basic);
                    break;
                case CARDIO:
                    workoutType = res.getString(R.string.workout_type_cardio);
                    break;
                case CYCLING:
                    workoutType = res.getString(R.string.workout_type_cycling);
                    break;
                case RUNNING:
                    workoutType = res.getString(R.string.workout_type_running);
                    break;
                case WALKING:
                    workoutType = res.getString(R.string.workout_type_walking);
                    break;
                case WEIGHT_LIFTING:
                    workoutType = res.getString(R.string.workout_type_weight_lifting);
                    break;
            }
        }

        return workoutType;
    }

    /**
     * Returns an activity name for the given workout type
     */
    public static String getActivityName(String workoutType) {
        // BASIC, CARDIO, any unknown type and empty or null input all give "aerobics", so the
        // result is never null.
        if (!TextUtils.isEmpty(workoutType)) {
            switch (workoutType.toUpperCase()) {
                case BASIC:
                    return "aerobics";
                case CARDIO:
                    return "aerobics";
                case CYCLING:
                    return "biking";
                case RUNNING:
                    return "running";
                case WALKING:
                    return "walking";
                case WEIGHT_LIFTING:
                    return "weightlifting";
            }
        }

        return "aerobics";
    }

    public static Drawable getIcon(Resources res, String workoutType) {
        Drawable icon = null;
        if (!TextUtils.isEmpty(workoutType) && res != null) {
            // There is no uppercasing here, so only the exact upper-case constants match, and
            // "running" falls to the default and gets the basic icon. The result is null only when
            // the type is empty or null or res is null.
            switch (workoutType) {
                case BASIC:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_basic_white_24dp);
                    break;
                case CARDIO:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_cardio_white_24dp);
                    break;
                case CYCLING:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_cycling_white_24dp);
                    break;
                case RUNNING:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_running_white_24dp);
                    break;
                case WALKING:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_walking_white_24dp);
                    break;
                case WEIGHT_LIFTING:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_weight_lifting_white_24dp);
                    break;
                default:
                    icon = res.getDrawable(R.mipmap.ic_workout_type_basic_white_24dp);
            }
        }

        return icon;
    }
}

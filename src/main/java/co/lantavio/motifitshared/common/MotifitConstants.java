/*
 * Holds the fixed values that the phone and watch code share: slash-prefixed message paths, a
 * capability name, numeric defaults and limits, preference keys, debug flags, fixed screenshot
 * figures and analytics labels. The class is final and has only static fields, so no logic runs
 * here. The strings matter as exact text, because a path or key is matched by its value, not by
 * the constant's name. Most fields are final, but a few ints are plain static fields that can be
 * reassigned at runtime.
 */
package co.lantavio.motifitshared.common;

/**
 * Turns off the IDE's unused-declaration warning for the whole class, so a constant with no
 * references raises no warning.
 */
@SuppressWarnings("UnusedDeclaration")
public final class MotifitConstants {

    // path used for communication between wear and mobile apps
    public static final String MOBILE_TO_WEAR_SYNC_PATH = "/co.lantavio.motifit.MOBILE_TO_WEAR";


    /**
     * Each message path is a slash, then "co.lantavio.motifit.", then the constant's own name, so
     * two paths differ exactly when their names differ; keep that form when adding one.
     */
    public static final String MESSAGE_PATH_TO_PHONE_START_MOBILE_APP = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_START_MOBILE_APP";

    public static final String MESSAGE_PATH_TO_PHONE_PAUSE = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_PAUSE";

    public static final String MESSAGE_PATH_TO_PHONE_RESUME = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_RESUME";

    public static final String MESSAGE_PATH_TO_PHONE_STOP = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_STOP";


    // Messages and values sent from the phone to the watch
    public static final String MESSAGE_PATH_TO_WATCH_WORKOUT_STARTED = "/co.lantavio.motifit.MESSAGE_PATH_TO_WATCH_WORKOUT_STARTED";


    /**
     * The direction shows only in the name and the text, TO_WATCH here versus TO_PHONE above; no
     * other field marks which side sends a path.
     */
    public static final String MESSAGE_PATH_TO_WATCH_HRM_START_REPORTING = "/co.lantavio.motifit.MESSAGE_PATH_TO_WATCH_HRM_START_REPORTING";


    /**
     * The YES and NO values differ only in their last word, so code that tells them apart must
     * compare the whole string.
     */
    public static final String MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_YES = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_YES";

    public static final String MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_NO = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_NO";

    public static final String MESSAGE_PATH_TO_PHONE_WATCH_HRM_UPDATE = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_UPDATE";

    /**
     * Shaped like a message path, with a leading slash and the shared prefix, unlike the PREFS_
     * keys further down, which have no slash.
     */
    public static final String USER_SETTINGS_KEY = "/co.lantavio.motifit.USER_SETTINGS";


    // Messages sent from the watch to the phone
    public static final String MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST";


    // Messages and values sent from the phone to the watch
    public static final String MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_REQUEST = "/co.lantavio.motifit.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_REQUEST";


    // Messages sent from the watch to the phone
    public static final String MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_UPDATE = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_UPDATE";

    // Messages and values sent from the phone to the watch
    public static final String MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE = "/co.lantavio.motifit.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE";


    public static final String MESSAGE_PATH_TO_WATCH_HRM_REQUEST = "/co.lantavio.motifit.MESSAGE_PATH_TO_WATCH_HRM_REQUEST";


    // Messages sent from the watch to the phone
    public static final String MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG";

    // Analytics Messages sent from the watch to the phone
    public static final String MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS = "/co.lantavio.motifit.MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS";


    /**
     * Unlike the paths above, the capability name has no leading slash and is lower case with
     * underscores.
     */
    public static final String WORKOUT_CONTROL_CAPABILITY_NAME = "motifit_workout_control";

    // Default rate for bar graph updates
    public static final int DEFAULT_BAR_GRAPH_UPDATE_RATE = 30;

    public static final int DEFAULT_GRAPH_FILTER_LEVEL = 10;
    /**
     * With these defaults, the gap from resting to maximum heart rate is 170 - 70 = 100 beats per
     * minute.
     */
    public static final int DEFAULT_USER_RESTING_HEART_RATE = 70;

    public static final int DEFAULT_USER_MAX_HEART_RATE = 170;

    // range of allowed kcals correction
    public static final double MIN_KCAL_CORRECTION = 0.01;
    /**
     * The default of 1.0 below lies inside this range of 0.01 to 2.0, and the 0.01 floor keeps the
     * lower bound above zero.
     */
    public static final double MAX_KCAL_CORRECTION = 2.0;

    // default kcals value
    public static final double DEFAULT_KCAL_CORRECTION = 1.0;

    // Set to true to force a fake HRM connection for testing
    public static final boolean FORCE_FAKE_HRM_FOR_TESTING = false;

    /**
     * This flag and FORCE_FAKE_HRM_FOR_TESTING above are final compile-time false values, so the
     * compiler can drop code under an if that tests them, and turning one on needs a rebuild.
     */
    public static final boolean ENABLE_WORKOUT_GUI_DEBUG_FOR_WEAR_1 = false;


    // Shared preferences keys
    public static final String PREFS_PREFERRED_SENSOR_KEY = "PREFS_PREFERRED_SENSOR";
    /**
     * Most keys hold their constant name without the _KEY suffix; for example,
     * PREFS_SCREEN_LOCK_ENABLED_KEY holds "PREFS_SCREEN_LOCK_ENABLED". The stored text identifies
     * an entry, so renaming a constant changes nothing stored, but editing a value points at a
     * different entry.
     */
    public static final String PREFS_SCREEN_LOCK_ENABLED_KEY = "PREFS_SCREEN_LOCK_ENABLED";
    public static final String PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT_KEY =
            "PREFS_TRIAL_INFO_SHOWN_AT_FIRST_WORKOUT";
    public static final String PREFS_WATCH_ACCOUNT_KEY = "PREFS_WATCH_ACCOUNT";
    public static final String PREFS_WATCH_AGE_KEY = "PREFS_WATCH_AGE";
    /**
     * Here and on the next line, the value equals the full constant name with _KEY included, and
     * that exact text is what an entry is stored under.
     */
    public static final String PREFS_WATCH_SHOW_INTENSITY_HALO_KEY = "PREFS_WATCH_SHOW_INTENSITY_HALO_KEY";
    public static final String PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY = "PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY";
    public static final String PREFS_RESTING_HEART_RATE_KEY = "PREFS_RESTING_HEART_RATE";
    public static final String PREFS_MAX_HEART_RATE_KEY = "PREFS_MAX_HEART_RATE";
    public static final String PREFS_DATE_OF_BIRTH_KEY = "PREFS_DATE_OF_BIRTH";
    public static final String PREFS_IS_MALE_KEY = "PREFS_IS_MALE";
    public static final String PREFS_IS_METRIC_KEY = "PREFS_IS_METRIC";
    public static final String PREFS_WEIGHT_KEY = "PREFS_WEIGHT";
    public static final String PREFS_ONBOARDING_DONE_KEY = "PREFS_ONBOARDING_DONE";

    public static final String PREFS_BAR_GRAPH_UPDATE_RATE_KEY = "PREFS_BAR_GRAPH_UPDATE_RATE";
    public static final String PREFS_GRAPH_FILTER_LEVEL_KEY = "PREFS_GRAPH_FILTER_LEVEL";
    public static final String PREFS_KCAL_CORRECTION_KEY = "PREFS_KCAL_CORRECTION";
    public static final String PREFS_AUTO_LOCK_ENABLED_KEY = "PREFS_AUTO_LOCK_ENABLED";
    public static final String PREFS_ACTIVE_WORKOUT_TAB_NUMBER_KEY = "PREFS_ACTIVE_WORKOUT_TAB_NUMBER";
    public static final String PREFS_HR_INTENSITY_FORMULA_KEY = "PREFS_HR_INTENSITY_FORMULA";
    public static final String PREFS_MAX_HR_FORMULA_KEY = "PREFS_MAX_HR_FORMULA";
    public static final String PREFS_MANUAL_MAX_HEART_RATE_KEY = "PREFS_MANUAL_MAX_HEART_RATE";

    // Keys used for custom heart rate zones
    public static final String PREFS_CUSTOM_HR_ZONES_ENABLED_KEY = "PREFS_CUSTOM_HR_ZONES_ENABLED";
    /**
     * There are five zones, numbered 1 to 5, and each has a START key and a NAME key; adding a
     * zone means adding both.
     */
    public static final String PREFS_CUSTOM_HR_ZONE1_START_KEY = "PREFS_CUSTOM_HR_ZONE1_START";
    public static final String PREFS_CUSTOM_HR_ZONE1_NAME_KEY = "PREFS_CUSTOM_HR_ZONE1_NAME";
    public static final String PREFS_CUSTOM_HR_ZONE2_START_KEY = "PREFS_CUSTOM_HR_ZONE2_START";
    public static final String PREFS_CUSTOM_HR_ZONE2_NAME_KEY = "PREFS_CUSTOM_HR_ZONE2_NAME";
    public static final String PREFS_CUSTOM_HR_ZONE3_START_KEY = "PREFS_CUSTOM_HR_ZONE3_START";
    public static final String PREFS_CUSTOM_HR_ZONE3_NAME_KEY = "PREFS_CUSTOM_HR_ZONE3_NAME";
    public static final String PREFS_CUSTOM_HR_ZONE4_START_KEY = "PREFS_CUSTOM_HR_ZONE4_START";
    public static final String PREFS_CUSTOM_HR_ZONE4_NAME_KEY = "PREFS_CUSTOM_HR_ZONE4_NAME";
    public static final String PREFS_CUSTOM_HR_ZONE5_START_KEY = "PREFS_CUSTOM_HR_ZONE5_START";
    public static final String PREFS_CUSTOM_HR_ZONE5_NAME_KEY = "PREFS_CUSTOM_HR_ZONE5_NAME";

    /**
     * Named without the _KEY suffix, but valued in the same PREFS_ form as the keys above.
     */
    public static final String PREFS_USER_HAS_NEVER_SET_CUSTOM_ZONES = "PREFS_USER_HAS_NEVER_SET_CUSTOM_ZONES";

    /**
     * These two keys are different strings from PREFS_WATCH_SHOW_INTENSITY_HALO_KEY and
     * PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY, so they name separate entries.
     */
    public static final String PREFS_SHOW_INTENSITY_IN_ZONE_CHART = "PREFS_SHOW_INTENSITY_IN_ZONE_CHART";
    public static final String PREFS_SHOW_INTENSITY_IN_HALO = "PREFS_SHOW_INTENSITY_IN_HALO";


    public static final String PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST_KEY =
            "PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST";

    public static final String PREFS_ANDROID_GAVE_FEEDBACK_KEY = "PREFS_ANDROID_GAVE_FEEDBACK";

    public static final String PREFS_ANDROID_LIKED_KEY = "PREFS_ANDROID_LIKED";

    public static final String PREFS_ANDROID_RATED_KEY = "PREFS_ANDROID_RATED";

    public static final String PREFS_ANDROID_REPORTED_PROBLEM_KEY = "PREFS_ANDROID_REPORTED_PROBLEM";

    public static final String PREFS_TOTAL_NUM_FREE_WORKOUTS_KEY =
            "PREFS_TOTAL_NUM_FREE_WORKOUTS";

    public static final String PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS_KEY =
            "PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS";


    // membership settings
    public static final String PREFS_MEMBERSHIP_ORDER_ID_KEY = "PREFS_MEMBERSHIP_ORDER_ID";
    public static final String PREFS_MEMBERSHIP_MOTIFIT_ANDROID_KEY = "PREFS_MEMBERSHIP_MOTIFIT_ANDROID";
    /**
     * The value ends in _APP rather than matching the constant name; lookups use this exact text.
     */
    public static final String PREFS_APP_VERSION_STRING_KEY = "PREFS_APP_VERSION_STRING_APP";


    // Text to speech settings
    public static final String PREFS_TTS_STATS_IS_ENABLED_KEY = "PREFS_TTS_STATS_IS_ENABLED";
    /**
     * One key per metric name: duration, calories, heart rate, its average and maximum, and zone.
     */
    public static final String PREFS_TTS_METRICS_DURATION_KEY = "PREFS_TTS_METRICS_DURATION";
    public static final String PREFS_TTS_METRICS_CALORIES_KEY = "PREFS_TTS_METRICS_CALORIES";
    public static final String PREFS_TTS_METRICS_HEART_RATE_KEY = "PREFS_TTS_METRICS_HEART_RATE";
    public static final String PREFS_TTS_METRICS_HEART_RATE_AVG_KEY = "PREFS_TTS_METRICS_HEART_RATE_AVG";
    public static final String PREFS_TTS_METRICS_HEART_RATE_MAX_KEY = "PREFS_TTS_METRICS_HEART_RATE_MAX";
    public static final String PREFS_TTS_METRICS_HEART_RATE_ZONE_KEY = "PREFS_TTS_METRICS_HEART_RATE_ZONE";

    public static final String PREFS_TTS_FEEDBACK_VOLUME_KEY = "PREFS_TTS_FEEDBACK_VOLUME";
    /**
     * The minutes trigger has two keys, one for whether it is on and one for its minutes value.
     */
    public static final String PREFS_TTS_TRIGGER_MINUTES_ENABLED_KEY = "PREFS_TTS_TRIGGER_MINUTES_ENABLED";
    public static final String PREFS_TTS_TRIGGER_MINUTES_KEY = "PREFS_TTS_TRIGGER_MINUTES";
    public static final String PREFS_TTS_TRIGGER_HR_ZONE_CHANGE_KEY = "PREFS_TTS_TRIGGER_HR_ZONE_CHANGE";


    // Config of miscellaneous settings
    public static final String PREFS_GOOGLE_FIT_ENABLED_KEY = "PREFS_GOOGLE_FIT_ENABLED";


    // Duration of the workout graph draw animation
    public static int WORKOUT_GRAPH_DRAW_ANIMATION_TIME_MS = 500;

    // Set to true to force the workout GUI for screenshots
    public static final boolean FORCE_GUI_FOR_WORKOUT_SCREENSHOTS = false;

    // app defaults for a new user
    public static int DEFAULT_USER_WEIGHT_IN_POUNDS = 150;
    /**
     * Unlike the constants around them, this field, DEFAULT_USER_WEIGHT_IN_POUNDS and
     * WORKOUT_GRAPH_DRAW_ANIMATION_TIME_MS are not final, so they are not compile-time constants
     * and any code can reassign them at runtime.
     */
    public static int DEFAULT_USER_AGE = 20;

    // values shown in workout screenshots
    public static final String WORKOUT_SCREENSHOT_TIME = "6:45 PM";
    public static final int WORKOUT_SCREENSHOT_KCAL = 394;
    public static final int WORKOUT_SCREENSHOT_CUR_HR = 132;
    /**
     * The average of 129 sits above neither the current 132 nor the maximum 154, so the three
     * figures agree with each other.
     */
    public static final int WORKOUT_SCREENSHOT_AVG_HR = 129;
    public static final int WORKOUT_SCREENSHOT_MAX_HR = 154;
    /**
     * 1966 seconds is 32 minutes 46 seconds.
     */
    public static final int WORKOUT_SCREENSHOT_SECONDS = 1966;
    /**
     * The five zone percentages sum to 100: 10 + 18 + 32 + 24 + 16.
     */
    public static final int WORKOUT_SCREENSHOT_PERCENT_WARM_UP = 10;
    public static final int WORKOUT_SCREENSHOT_PERCENT_FITNESS = 18;
    public static final int WORKOUT_SCREENSHOT_PERCENT_ENDURANCE = 32;
    public static final int WORKOUT_SCREENSHOT_PERCENT_HARDCORE = 24;
    public static final int WORKOUT_SCREENSHOT_PERCENT_RED_LINE = 16;
    /**
     * ENDURANCE is also the zone with the largest share, 32 percent.
     */
    public static final WorkoutZone WORKOUT_SCREENSHOT_CUR_ZONE = WorkoutZone.ENDURANCE;


    // Google analytics key values
    public static final String GA_WORKOUT_MEMBERSHIP = "Workout";

    public static final String GA_LIKED_FROM_PROMPT = "LikedFromPrompt";
    public static final String GA_FEEDBACK_FROM_PROMPT = "FeedbackFromPrompt";
    public static final String GA_CANCELLED_FEEDBACK_PROMPT = "CancelledFeedbackPrompt";
    public static final String GA_RATED_FROM_PROMPT = "RatedFromPrompt";

    public static final String GA_FEEDBACK_FROM_MENU = "FeedbackFromMenu";
    public static final String GA_RATED_FROM_MENU = "RatedFromMenu";


    /**
     * The 20 and 100 labels come as a pair, and the pair is repeated with a WatchMon prefix
     * further down.
     */
    public static final String GA_FREE_WORKOUTS_20 = "FreeWorkout20";
    public static final String GA_FREE_WORKOUTS_100 = "FreeWorkout100";

    /**
     * These values end in an underscore and read as prefixes for a suffix to be appended; for
     * example, "CreatedAccount_workoutCount_" + 5 gives "CreatedAccount_workoutCount_5".
     */
    public static final String GA_CREATED_ACCOUNT = "CreatedAccount_workoutCount_";
    public static final String GA_UPGRADED_ACCOUNT = "UpgradedAccount_workoutCount_";
    public static final String GA_UPGRADED_ACCOUNT_MONTHLY = "UpgradedAccountMonthly_workoutCount_";
    public static final String GA_UPGRADED_ACCOUNT_YEARLY = "UpgradedAccountYearly_workoutCount_";


    /**
     * WatchName_, WatchHasHrm_ and WorkoutUsedWatchHrm_ also end in an underscore, in the same
     * prefix form.
     */
    public static final String GA_WATCH_NAME = "WatchName_";
    public static final String GA_WATCH_MON_FREE_WORKOUTS_20 = "WatchMonFreeWorkout20";
    public static final String GA_WATCH_MON_FREE_WORKOUTS_100 = "WatchMonFreeWorkout100";
    public static final String GA_WATCH_MON_WORKOUT = "WatchMonWorkout";

    public static final String GA_WATCH_HAS_HRM = "WatchHasHrm_";
    public static final String GA_WORKOUT_USED_WATCH_SENSOR = "WorkoutUsedWatchHrm_";

    public static final String GA_SHARED_WORKOUT = "SharedWorkout";
    public static final String GA_VOICE_FEEDBACK_WORKOUT = "VoiceFeedbackWorkouts";
    public static final String GA_GOOGLE_FIT_WORKOUT = "GoogleFitWorkouts";
    public static final String GA_EXPORTED_WORKOUT_TO_CSV = "ExportedWorkoutToCsv";
}

/*
 * Holds a fixed snapshot of spoken-feedback settings together with the localized phrases to speak.
 * fromSettings reads each toggle and value from a UserDataManager and each phrase from Android
 * string resources, then passes them through the full constructor, which clamps volume and trigger
 * minutes into range. The no-argument constructor gives an all-off snapshot with empty phrases.
 * Every field is public and final, so a snapshot never changes once built and a new one must be
 * made to pick up changed settings; being Serializable, it can be written out and restored whole.
 */
package co.lantavio.motifit.data;

import android.content.res.Resources;

import co.lantavio.motifit.R;

import java.io.Serializable;

/**
 * Stores the TTS settings.
 */
public class TtsSettings implements Serializable {

    /**
     * Master switch; when it is false the other fields are still filled in.
     */
    public final boolean statsEnabled;
    /**
     * Always between 0.0 and 1.0 once constructed.
     */
    public final double feedbackVolume;
    public final boolean triggerHrZoneChange;
    public final boolean triggerMinutesEnabled;
    /**
     * Always between 1 and 30 once constructed, and 5 from the no-argument constructor.
     */
    public final int triggerMinutes;

    public final boolean metricsCalories;
    public final boolean metricsDuration;
    public final boolean metricsHeartRate;
    public final boolean metricsHeartRateAvg;
    public final boolean metricsHeartRateMax;
    public final boolean metricsHeartRateZone;

    /**
     * Phrases for workout events, read once from resources, so a locale change needs a new
     * snapshot.
     */
    public final String startText;
    public final String pauseText;
    public final String completeText;

    /**
     * Calories and duration each have a plain and a Single phrase; nothing here chooses between
     * them.
     */
    public final String caloriesText;
    public final String caloriesTextSingle;
    public final String durationText;
    public final String durationTextSingle;
    public final String heartRateText;
    public final String heartRateAvgText;
    public final String heartRateMaxText;

    /**
     * One phrase for each of the five heart rate zones, then the phrase for a lost sensor
     * connection.
     */
    public final String heartRateZoneWarmUpText;
    public final String heartRateZoneFitnessText;
    public final String heartRateZoneEnduranceText;
    public final String heartRateZoneHardcoreText;
    public final String heartRateZoneRedLineText;
    public final String sensorConnectionLostText;

    /**
     * All 27 arguments are positional and 16 of them are Strings, so swapping two phrases still
     * compiles and goes unnoticed; keep this list in the constructor's order. Values pass the
     * constructor's checks, so an out-of-range volume from settings becomes 1.0 and out-of-range
     * minutes become 5.
     */
    public static TtsSettings fromSettings(UserDataManager settings, Resources resources) {
        return new TtsSettings(
                settings.isVoiceFeedback(),
                settings.getVolume(),
                settings.isVoiceTriggerHrZoneChange(),
                settings.isVoiceTriggerMinutesEnabled(),
                settings.getVoiceTriggerMinutes(),
                settings.isVoiceMetricsCalories(),
                settings.isVoiceMetricsDuration(),
                settings.isVoiceMetricsHeartRate(),
                settings.isVoiceMetricsHeartRateAvg(),
                settings.isVoiceMetricsHeartRateMax(),
                settings.isVoiceMetricsHeartRateZone(),
                resources.getString(R.string.voice_feedback_workout_start),
                resources.getString(R.string.voice_feedback_workout_pause),
                resources.getString(R.string.voice_feedback_workout_complete),
                resources.getString(R.string.voice_feedback_calories),
                resources.getString(R.string.voice_feedback_calories_single),
                resources.getString(R.string.voice_feedback_duration),
                resources.getString(R.string.voice_feedback_duration_single),
                resources.getString(R.string.voice_feedback_heart_rate),
                resources.getString(R.string.voice_feedback_heart_rate_avg),
                resources.getString(R.string.voice_feedback_heart_rate_max),
                resources.getString(R.string.voice_feedback_heart_rate_zone_warmup),
                resources.getString(R.string.voice_feedback_heart_rate_zone_fitness),
                resources.getString(R.string.voice_feedback_heart_rate_zone_endurance),
                resources.getString(R.string.voice_feedback_heart_rate_zone_hardcore),
                resources.getString(R.string.voice_feedback_heart_rate_zone_red_line),
                resources.getString(R.string.voice_feedback_sensor_connection_lost)
        );
    }

    /**
     * Gives a neutral snapshot with speaking disabled, volume 0.0, every trigger and metric off
     * and empty phrases; triggerMinutes is 5 so it still fits the 1 to 30 range the other
     * constructor keeps.
     */
    public TtsSettings() {
        this.statsEnabled = false;
        this.feedbackVolume = 0.0;
        this.triggerHrZoneChange = false;
        this.triggerMinutesEnabled = false;
        this.triggerMinutes = 5;
        this.metricsCalories = false;
        this.metricsDuration = false;
        this.metricsHeartRate = false;
        this.metricsHeartRateAvg = false;
        this.metricsHeartRateMax = false;
        this.metricsHeartRateZone = false;
        this.startText = "";
        this.pauseText = "";
        this.completeText = "";
        this.caloriesText = "";
        this.caloriesTextSingle = "";
        this.durationText = "";
        this.durationTextSingle = "";
        this.heartRateText = "";
        this.heartRateAvgText = "";
        this.heartRateMaxText = "";
        this.heartRateZoneWarmUpText = "";
        this.heartRateZoneFitnessText = "";
        this.heartRateZoneEnduranceText = "";
        this.heartRateZoneHardcoreText = "";
        this.heartRateZoneRedLineText = "";
        this.sensorConnectionLostText = "";
    }

    /**
     * Only volume and trigger minutes are checked; every other argument is copied unchanged.
     */
    public TtsSettings(boolean statsEnabled, double feedbackVolume, boolean triggerHrZoneChange, boolean triggerMinutesEnabled, int triggerMinutes, boolean metricsCalories, boolean metricsDuration, boolean metricsHeartRate, boolean metricsHeartRateAvg, boolean metricsHeartRateMax, boolean metricsHeartRateZone, String startText, String pauseText, String completeText, String caloriesText, String caloriesTextSingle, String durationText, String durationTextSingle, String heartRateText, String heartRateAvgText, String heartRateMaxText, String heartRateZoneWarmUpText, String heartRateZoneFitnessText, String heartRateZoneEnduranceText, String heartRateZoneHardcoreText, String heartRateZoneRedLineText, String sensorConnectionLostText) {
        this.statsEnabled = statsEnabled;
        // NaN fails both comparisons and so takes the fallback; 1.5 and -0.2 each become 1.0,
        // while 0.25 is kept. Unlike setVoiceFeedbackVolume, which keeps the old value,
        // out-of-range input here is replaced by full volume.
        if (feedbackVolume >= 0.0 && feedbackVolume <= 1.0){
            this.feedbackVolume = feedbackVolume;
        } else {
            this.feedbackVolume = 1.0;
        }
        this.triggerHrZoneChange = triggerHrZoneChange;
        this.triggerMinutesEnabled = triggerMinutesEnabled;
        // Values outside 1 to 30 fall back to 5, so both 0 and 45 give 5. This is the same range
        // setVoiceTriggerMinutes enforces before storing.
        if (triggerMinutes >= 1 && triggerMinutes <= 30){
            this.triggerMinutes = triggerMinutes;
        } else {
            this.triggerMinutes = 5;
        }
        this.metricsCalories = metricsCalories;
        this.metricsDuration = metricsDuration;
        this.metricsHeartRate = metricsHeartRate;
        this.metricsHeartRateAvg = metricsHeartRateAvg;
        this.metricsHeartRateMax = metricsHeartRateMax;
        this.metricsHeartRateZone = metricsHeartRateZone;
        // Phrases are stored as given, so a null argument stays null.
        this.startText = startText;
        this.pauseText = pauseText;
        this.completeText = completeText;
        this.caloriesText = caloriesText;
        this.caloriesTextSingle = caloriesTextSingle;
        this.durationText = durationText;
        this.durationTextSingle = durationTextSingle;
        this.heartRateText = heartRateText;
        this.heartRateAvgText = heartRateAvgText;
        this.heartRateMaxText = heartRateMaxText;
        this.heartRateZoneWarmUpText = heartRateZoneWarmUpText;
        this.heartRateZoneFitnessText = heartRateZoneFitnessText;
        this.heartRateZoneEnduranceText = heartRateZoneEnduranceText;
        this.heartRateZoneHardcoreText = heartRateZoneHardcoreText;
        this.heartRateZoneRedLineText = heartRateZoneRedLineText;
        this.sensorConnectionLostText = sensorConnectionLostText;
    }

    @Override
    public String toString() {
        // Labels are capitalised and differ from the field names, so statsEnabled prints as
        // StatsIsEnabled; phrases appear in single quotes, and a null phrase prints as 'null'.
        return "TtsSettings{" +
                "StatsIsEnabled=" + statsEnabled +
                ", FeedbackVolume=" + feedbackVolume +
                ", TriggerHrZoneChange=" + triggerHrZoneChange +
                ", TriggerMinutesEnabled=" + triggerMinutesEnabled +
                ", TriggerMinutes=" + triggerMinutes +
                ", MetricsCalories=" + metricsCalories +
                ", MetricsDuration=" + metricsDuration +
                ", MetricsHeartRate=" + metricsHeartRate +
                ", MetricsHeartRateAvg=" + metricsHeartRateAvg +
                ", MetricsHeartRateMax=" + metricsHeartRateMax +
                ", MetricsHeartRateZone=" + metricsHeartRateZone +
                ", StartText='" + startText + '\'' +
                ", PauseText='" + pauseText + '\'' +
                ", CompleteText='" + completeText + '\'' +
                ", CaloriesText='" + caloriesText + '\'' +
                ", CaloriesTextSingle='" + caloriesTextSingle + '\'' +
                ", DurationText='" + durationText + '\'' +
                ", DurationTextSingle='" + durationTextSingle + '\'' +
                ", HeartRateText='" + heartRateText + '\'' +
                ", HeartRateAvgText='" + heartRateAvgText + '\'' +
                ", HeartRateMaxText='" + heartRateMaxText + '\'' +
                ", HeartRateZoneWarmUpText='" + heartRateZoneWarmUpText + '\'' +
                ", HeartRateZoneFitnessText='" + heartRateZoneFitnessText + '\'' +
                ", HeartRateZoneEnduranceText='" + heartRateZoneEnduranceText + '\'' +
                ", HeartRateZoneHardcoreText='" + heartRateZoneHardcoreText + '\'' +
                ", HeartRateZoneRedLineText='" + heartRateZoneRedLineText + '\'' +
                '}';
    }
}

/*
 * Stores the user's profile and app settings as separate key-value pairs in an injected
 * SharedPreferences store, as the UserSettings implementation. Setters that store anything open an
 * editor, put one value and call apply, which updates the in-memory map at once and writes to disk
 * in the background, so a getter called right after already sees the new value. Each getter passes
 * its own fallback, so an unset key yields that default rather than an error. Enums and dates are
 * turned into ints or strings on the way in and parsed back on the way out, and two setters
 * range-check before writing.
 */
package co.lantavio.motifit.data;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import co.lantavio.motifit.settings.UserSettings;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.Utils;

import com.parse.ParseFile;

import java.text.ParseException;
import java.util.Date;

/**
 * Profile backed by a single SharedPreferences file. Each setter writes one key and exactly one
 * getter reads that same key. A key's default lives only in its getter.
 */
public class PreferencesSettings implements UserSettings {
    /**
     * Single store behind every key in this class; it is supplied by the caller, so the caller
     * decides which preferences file backs the profile.
     */
    private final SharedPreferences preferences;

    /**
     * Keeps the given instance without checking it; every accessor dereferences it, so a null here
     * only shows up as a NullPointerException on first use.
     */
    public PreferencesSettings(SharedPreferences preferences){
        this.preferences = preferences;
    }



    /**
     * Profile fields with no key here: saveSettings, setProfileName and setPhoto do nothing,
     * getProfileName returns an empty string and getPhotoBitmap returns null.
     */
    @Override
    public void saveSettings() {
        // Just passing
    }

    @Override
    public void setProfileName(String fullName) {
        // Just passing
    }

    @Override
    public String getProfileName() {
        return "";
    }

    @Override
    public void setPhoto(ParseFile photo) {
        // Just passing
    }

    @Override
    public Bitmap getPhotoBitmap() {
        return null;
    }

    @Override
    public void setGoogleFitEnabled(boolean googleFitEnabled) {
        // Each storing setter follows this edit, put, apply sequence; apply queues the disk write
        // and returns no success flag, so a failed write cannot be seen from here.
        SharedPreferences.Editor editor = preferences.edit();
        // This key is read back by isGoogleFitEnabled, which defaults to false.
        editor.putBoolean("PREFS_GOOGLE_FIT_ENABLED", googleFitEnabled);
        editor.apply();
    }

    @Override
    public boolean isGoogleFitEnabled() {
        return preferences.getBoolean("PREFS_GOOGLE_FIT_ENABLED", false);
    }

    @Override
    public void setPreferredSensor(String preferredSensor) {
        // Read back by getPreferredSensor, which returns an empty string when
        // the key was never written.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_PREFERRED_SENSOR", preferredSensor);
        editor.apply();
    }

    @Override
    public String getPreferredSensor() {
        return preferences.getString("PREFS_PREFERRED_SENSOR", "");
    }

    @Override
    public void setMembershipType(MembershipTypeAndroid membershipType) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the enum's toString form, so a null membershipType throws a NullPointerException
        // before anything is written, and getMembershipType can only map back strings that
        // fromString accepts.
        editor.putString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", membershipType.toString());
        editor.apply();
    }

    @Override
    public MembershipTypeAndroid getMembershipType() {
        // An unset key hands an empty string to MembershipTypeAndroid.fromString, so what an unset
        // membership becomes is decided there.
        return MembershipTypeAndroid.fromString(
                preferences.getString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", ""));
    }

    @Override
    public void setMembershipOrderId(String motifitAndroidMembershipOrderId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_MEMBERSHIP_ORDER_ID", motifitAndroidMembershipOrderId);
        editor.apply();
    }

    /**
     * Returns an empty string when no order id was stored; Editor.putString with null removes the
     * key, so storing null also leads back to the empty string.
     */
    public String getMembershipOrderId() {
        return preferences.getString("PREFS_MEMBERSHIP_ORDER_ID", "");
    }

    @Override
    public void setMale(boolean isMale) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_IS_MALE", isMale);
        editor.apply();
    }

    @Override
    public boolean isMale() {
        // Reads the key written by setMale and defaults to true when it was never set.
        return preferences.getBoolean("PREFS_IS_MALE", true);
    }

    @Override
    public void setBirthday(Date dateOfBirth) {
        SharedPreferences.Editor editor = preferences.edit();
        // Kept as text produced by Utils.toStorageDateFormat; getBirthday parses it with
        // Utils.fromStorageDateFormat, so the two formats must stay in step.
        editor.putString("PREFS_DATE_OF_BIRTH", Utils.toStorageDateFormat(dateOfBirth));
        editor.apply();
    }

    @Override
    public Date getBirthday() {
        java.util.Date date;
        try {
            // When no birthday was saved, the empty string goes to the parser; the fallback below
            // runs for any value that throws ParseException.
            String value = preferences.getString("PREFS_DATE_OF_BIRTH", "");
            date = Utils.fromStorageDateFormat(value);
        } catch (ParseException e) {
            // The fallback is the current moment moved back by MotifitConstants.DEFAULT_USER_AGE
            // years, keeping today's month, day and time, so the default birthday follows the
            // clock: the same call a year later returns a date one year later.
            date = new Date();
            date.setYear(date.getYear() - MotifitConstants.DEFAULT_USER_AGE);
        }
        return date;
    }

    @Override
    public void setWeight(double totalWeight) {
        SharedPreferences.Editor editor = preferences.edit();
        // Narrowed to float and widened back to double by getWeight, so 70.1 reads back as
        // 70.09999847412109. Switching this key to putInt or putString would make getFloat throw
        // ClassCastException on values saved earlier.
        editor.putFloat("PREFS_WEIGHT", ((float)totalWeight));
        editor.apply();
    }

    @Override
    public double getWeight() {
        // No conversion is applied here; the stored number comes back as written apart from
        // float-to-double widening.
        return preferences.getFloat("PREFS_WEIGHT", MotifitConstants.DEFAULT_USER_WEIGHT_IN_POUNDS);
    }

    @Override
    public void setMetric(boolean metric) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only a flag; weight, heart rates and the other stored numbers are not converted in this
        // class when it changes.
        editor.putBoolean("PREFS_IS_METRIC", metric);
        editor.apply();
    }

    @Override
    public boolean isMetric() {
        return preferences.getBoolean("PREFS_IS_METRIC", false);
    }

    @Override
    public void setRestingHeartRate(int restingHeartRate) {
        SharedPreferences.Editor editor = preferences.edit();
        // getRestingHeartRate reads PREFS_RESTING_HEART_RATE back with a default
        // of 70.
        editor.putInt("PREFS_RESTING_HEART_RATE", restingHeartRate);
        editor.apply();
    }

    @Override
    public int getRestingHeartRate() {
        // The constant applies only when the key is absent; a stored value, even 0 or negative,
        // comes back unchanged since the setter does no range check.
        return preferences.getInt("PREFS_RESTING_HEART_RATE", MotifitConstants.DEFAULT_USER_RESTING_HEART_RATE);
    }

    @Override
    public void setMaxHeartRate(int maxHeartRate) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored and returned as given; nothing in this class derives it from the manual maximum,
        // the formula or the birthday, so any such derivation happens in callers.
        editor.putInt("PREFS_MAX_HEART_RATE", maxHeartRate);
        editor.apply();
    }

    public int getMaxHeartRate() {
        return preferences.getInt("PREFS_MAX_HEART_RATE", MotifitConstants.DEFAULT_USER_MAX_HEART_RATE);
    }

    @Override
    public void setManualMaxHeartRate(int manualMaxHeartRate) {
        SharedPreferences.Editor editor = preferences.edit();
        // Read back by getManualMaxHeartRate, which defaults to 0.
        editor.putInt("PREFS_MANUAL_MAX_HEART_RATE", manualMaxHeartRate);
        editor.apply();
    }

    @Override
    public int getManualMaxHeartRate() {
        // With 0 as the fallback, callers cannot tell a never-set manual maximum from an explicit
        // 0.
        return preferences.getInt("PREFS_MANUAL_MAX_HEART_RATE", 0);
    }

    @Override
    public void setAutoLockEnabled(boolean autoLockEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_AUTO_LOCK_ENABLED", autoLockEnabled);
        editor.apply();
    }

    @Override
    public boolean isAutoLockEnabled() {
        return preferences.getBoolean("PREFS_AUTO_LOCK_ENABLED", false);
    }

    @Override
    public void setScreenLockEnabled(boolean screenLockEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_SCREEN_LOCK_ENABLED", screenLockEnabled);
        editor.apply();
    }

    @Override
    public boolean isScreenLockEnabled() {
        // The two lock flags have opposite defaults: auto lock starts off, screen lock starts on.
        return preferences.getBoolean("PREFS_SCREEN_LOCK_ENABLED", true);
    }

    @Override
    public void setBarGraphUpdateRate(int barGraphUpdateRate) {
        SharedPreferences.Editor editor = preferences.edit();
        // No range check, so 0 or negative rates are stored as given.
        editor.putInt("PREFS_BAR_GRAPH_UPDATE_RATE", barGraphUpdateRate);
        editor.apply();
    }

    @Override
    public int getBarGraphUpdateRate() {
        // Reads the value written by setBarGraphUpdateRate and defaults to 30.
        return preferences.getInt("PREFS_BAR_GRAPH_UPDATE_RATE", MotifitConstants.DEFAULT_BAR_GRAPH_UPDATE_RATE);
    }

    @Override
    public void setGraphFilterLevel(int graphFilterLevel) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_GRAPH_FILTER_LEVEL", graphFilterLevel);
        editor.apply();
    }

    @Override
    public int getGraphFilterLevel() {
        // Reads the value written by setGraphFilterLevel and defaults to 10.
        return preferences.getInt("PREFS_GRAPH_FILTER_LEVEL", MotifitConstants.DEFAULT_GRAPH_FILTER_LEVEL);
    }

    @Override
    public void setKcalCorrection(double kcalCorrection) {
        SharedPreferences.Editor editor = preferences.edit();
        // Narrowed to float. getKcalCorrection reads it back with a default of 1.0 and passes it
        // through Utils.round with 2.
        editor.putFloat("PREFS_KCAL_CORRECTION", ((float)kcalCorrection));
        editor.apply();
    }

    @Override
    public double getKcalCorrection() {
        return Utils.round(preferences.getFloat("PREFS_KCAL_CORRECTION", (float) MotifitConstants.DEFAULT_KCAL_CORRECTION), 2);
    }

    @Override
    public void setGivenFeedback(boolean androidGaveFeedback) {
        SharedPreferences.Editor editor = preferences.edit();
        // Feedback, reported problem, liked and rated each own an independent boolean key that
        // defaults to false, so setting one never sets another.
        editor.putBoolean("PREFS_ANDROID_GAVE_FEEDBACK", androidGaveFeedback);
        editor.apply();
    }

    @Override
    public boolean hasGivenFeedback() {
        return preferences.getBoolean("PREFS_ANDROID_GAVE_FEEDBACK", false);
    }

    @Override
    public void setReportedProblem(boolean androidReportedProblem) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_ANDROID_REPORTED_PROBLEM", androidReportedProblem);
        editor.apply();
    }

    @Override
    public boolean hasReportedProblem() {
        return preferences.getBoolean("PREFS_ANDROID_REPORTED_PROBLEM", false);
    }

    @Override
    public void setLiked(boolean androidLiked) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_ANDROID_LIKED", androidLiked);
        editor.apply();
    }

    @Override
    public boolean hasLiked() {
        return preferences.getBoolean("PREFS_ANDROID_LIKED", false);
    }

    @Override
    public void setRated(boolean androidRated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_ANDROID_RATED", androidRated);
        editor.apply();
    }

    @Override
    public boolean hasRated() {
        return preferences.getBoolean("PREFS_ANDROID_RATED", false);
    }

    @Override
    public void setVoiceFeedbackEnabled(boolean ttsIsEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        // Key names use a TTS prefix while the methods say Voice; renaming any key string leaves
        // values already saved under the old key unread.
        editor.putBoolean("PREFS_TTS_STATS_IS_ENABLED", ttsIsEnabled);
        editor.apply();
    }

    @Override
    public boolean isVoiceFeedbackEnabled() {
        return preferences.getBoolean("PREFS_TTS_STATS_IS_ENABLED", false);
    }

    @Override
    public void setVoiceFeedbackVolume(double ttsFeedbackVolume) {
        // Only values from 0 to 1 inclusive are stored. Anything else, NaN included, is dropped
        // silently and the old value stays. getVoiceFeedbackVolume reads it with a default of 1.0.
        // The TtsSettings constructor applies the same range.
        if (ttsFeedbackVolume >= 0 && ttsFeedbackVolume <= 1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("PREFS_TTS_FEEDBACK_VOLUME", ((float) ttsFeedbackVolume));
            editor.apply();
        }
    }

    @Override
    public double getVoiceFeedbackVolume() {
        // A stored value is returned without rechecking and is widened from float, so
        // setVoiceFeedbackVolume(0.3) reads back as 0.30000001192092896.
        return preferences.getFloat("PREFS_TTS_FEEDBACK_VOLUME", 1.0F);
    }

    @Override
    public void setVoiceTriggerHrZoneChange(boolean ttsTriggerHrZoneChange) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_TRIGGER_HR_ZONE_CHANGE", ttsTriggerHrZoneChange);
        editor.apply();
    }

    @Override
    public boolean isVoiceTriggerHrZoneChange() {
        return preferences.getBoolean("PREFS_TTS_TRIGGER_HR_ZONE_CHANGE", false);
    }

    @Override
    public void setVoiceTriggerMinutesEnabled(boolean ttsTriggerMinutesEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_TRIGGER_MINUTES_ENABLED", ttsTriggerMinutesEnabled);
        editor.apply();
    }

    @Override
    public boolean isVoiceTriggerMinutesEnabled() {
        // Minute-based announcements default to on, while zone-change announcements default to
        // off.
        return preferences.getBoolean("PREFS_TTS_TRIGGER_MINUTES_ENABLED", true);
    }

    @Override
    public void setVoiceTriggerMinutes(int ttsTriggerMinutes) {
        // Only 1 to 30 inclusive is stored; other values are ignored. getVoiceTriggerMinutes reads
        // it back with a default of 5, the same range and fallback the TtsSettings constructor
        // uses.
        if (ttsTriggerMinutes >= 1 && ttsTriggerMinutes <= 30) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PREFS_TTS_TRIGGER_MINUTES", ttsTriggerMinutes);
            editor.apply();
        }
    }

    @Override
    public int getVoiceTriggerMinutes() {
        return preferences.getInt("PREFS_TTS_TRIGGER_MINUTES", 5);
    }

    @Override
    public void setVoiceMetricsCalories(boolean ttsMetricsCalories) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_CALORIES", ttsMetricsCalories);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsCalories() {
        // Of the six spoken-metric flags, calories, duration, heart rate and zone default to true;
        // average and maximum heart rate default to false.
        return preferences.getBoolean("PREFS_TTS_METRICS_CALORIES", true);
    }

    @Override
    public void setVoiceMetricsDuration(boolean ttsMetricsDuration) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_DURATION", ttsMetricsDuration);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsDuration() {
        return preferences.getBoolean("PREFS_TTS_METRICS_DURATION", true);
    }

    @Override
    public void setVoiceMetricsHeartRate(boolean ttsMetricsHeartRate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_HEART_RATE", ttsMetricsHeartRate);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsHeartRate() {
        return preferences.getBoolean("PREFS_TTS_METRICS_HEART_RATE", true);
    }

    @Override
    public void setVoiceMetricsHeartRateAvg(boolean ttsMetricsHeartRateAvg) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_HEART_RATE_AVG", ttsMetricsHeartRateAvg);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsHeartRateAvg() {
        return preferences.getBoolean("PREFS_TTS_METRICS_HEART_RATE_AVG", false);
    }

    @Override
    public void setVoiceMetricsHeartRateMax(boolean ttsMetricsHeartRateMax) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_HEART_RATE_MAX", ttsMetricsHeartRateMax);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsHeartRateMax() {
        return preferences.getBoolean("PREFS_TTS_METRICS_HEART_RATE_MAX", false);
    }

    @Override
    public void setVoiceMetricsHeartRateZone(boolean ttsMetricsHeartRateZone) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_TTS_METRICS_HEART_RATE_ZONE", ttsMetricsHeartRateZone);
        editor.apply();
    }

    @Override
    public boolean isVoiceMetricsHeartRateZone() {
        return preferences.getBoolean("PREFS_TTS_METRICS_HEART_RATE_ZONE", true);
    }

    @Override
    public void setCustomHrZonesEnabled(boolean customHrZones) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_CUSTOM_HR_ZONES_ENABLED", customHrZones);
        editor.apply();
    }

    @Override
    public boolean isCustomHrZonesEnabled() {
        // Only a flag; the zone starts and names are kept whether it is on or off, so turning it
        // back on brings back the earlier custom values.
        return preferences.getBoolean("PREFS_CUSTOM_HR_ZONES_ENABLED", false);
    }

    @Override
    public void setHrZone1Start(int customHrZone1Start) {
        // The five zone starts are written by setHrZone1Start, setHrZone2Start, setHrZone3Start,
        // setHrZone4Start and setHrZone5Start. They are read, in the same order, by getHrZone1Start
        // through getHrZone5Start. Each defaults to 0, and no ordering between zones is checked.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_CUSTOM_HR_ZONE1_START", customHrZone1Start);
        editor.apply();
    }

    @Override
    public int getHrZone1Start() {
        return preferences.getInt("PREFS_CUSTOM_HR_ZONE1_START", 0);
    }

    @Override
    public void setHrZone2Start(int customHrZone2Start) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_CUSTOM_HR_ZONE2_START", customHrZone2Start);
        editor.apply();
    }

    @Override
    public int getHrZone2Start() {
        return preferences.getInt("PREFS_CUSTOM_HR_ZONE2_START", 0);
    }

    @Override
    public void setHrZone3Start(int customHrZone3Start) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_CUSTOM_HR_ZONE3_START", customHrZone3Start);
        editor.apply();
    }

    @Override
    public int getHrZone3Start() {
        return preferences.getInt("PREFS_CUSTOM_HR_ZONE3_START", 0);
    }

    @Override
    public void setHrZone4Start(int customHrZone4Start) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_CUSTOM_HR_ZONE4_START", customHrZone4Start);
        editor.apply();
    }

    @Override
    public int getHrZone4Start() {
        return preferences.getInt("PREFS_CUSTOM_HR_ZONE4_START", 0);
    }

    @Override
    public void setHrZone5Start(int customHrZone5Start) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_CUSTOM_HR_ZONE5_START", customHrZone5Start);
        editor.apply();
    }

    @Override
    public int getHrZone5Start() {
        return preferences.getInt("PREFS_CUSTOM_HR_ZONE5_START", 0);
    }

    @Override
    public void setHrZone1Name(String customHrZone1Name) {
        SharedPreferences.Editor editor = preferences.edit();
        // The five zone names are read by getHrZone1Name through getHrZone4Name
        // and getHrZone5Name, each returning null when unset. The editor treats a null value as removing
        // the key, so storing null brings back that default.
        editor.putString("PREFS_CUSTOM_HR_ZONE1_NAME", customHrZone1Name);
        editor.apply();
    }

    @Override
    public String getHrZone1Name() {
        // A null default means callers must handle a missing name; an empty string stored on
        // purpose comes back as empty, not null.
        return preferences.getString("PREFS_CUSTOM_HR_ZONE1_NAME", null);
    }

    @Override
    public void setHrZone2Name(String customHrZone2Name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_CUSTOM_HR_ZONE2_NAME", customHrZone2Name);
        editor.apply();
    }

    @Override
    public String getHrZone2Name() {
        return preferences.getString("PREFS_CUSTOM_HR_ZONE2_NAME", null);
    }

    @Override
    public void setHrZone3Name(String customHrZone3Name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_CUSTOM_HR_ZONE3_NAME", customHrZone3Name);
        editor.apply();
    }

    @Override
    public String getHrZone3Name() {
        return preferences.getString("PREFS_CUSTOM_HR_ZONE3_NAME", null);
    }

    @Override
    public void setHrZone4Name(String customHrZone4Name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_CUSTOM_HR_ZONE4_NAME", customHrZone4Name);
        editor.apply();
    }

    @Override
    public String getHrZone4Name() {
        return preferences.getString("PREFS_CUSTOM_HR_ZONE4_NAME", null);
    }

    @Override
    public void setHrZone5Name(String customHrZone5Name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_CUSTOM_HR_ZONE5_NAME", customHrZone5Name);
        editor.apply();
    }

    @Override
    public String getHrZone5Name() {
        return preferences.getString("PREFS_CUSTOM_HR_ZONE5_NAME", null);
    }

    @Override
    public void setMaxHeartRateFormula(MaxHeartRateFormula maxHeartRateFormula) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the formula's numeric id, so ids must not change once values are saved or old
        // choices map to a different formula; a null formula throws before anything is written.
        editor.putInt("PREFS_MAX_HR_FORMULA", maxHeartRateFormula.getId());
        editor.apply();

    }

    @Override
    public MaxHeartRateFormula getMaxHeartRateFormula() {
        return MaxHeartRateFormula.fromId(preferences.getInt("PREFS_MAX_HR_FORMULA", 0));
    }

    @Override
    public void setIntensityFormula(HeartRateIntensityFormula intensityFormula) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREFS_HR_INTENSITY_FORMULA", intensityFormula.getId());
        editor.apply();
    }

    @Override
    public HeartRateIntensityFormula getIntensityFormula() {
        // Same id round trip as the max heart rate formula, with 0 handed to fromId when nothing
        // was stored.
        return HeartRateIntensityFormula.fromId(preferences.getInt("PREFS_HR_INTENSITY_FORMULA", 0));
    }

    @Override
    public void setShowIntensityInHalo(boolean showIntensityInHalo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_SHOW_INTENSITY_IN_HALO", showIntensityInHalo);
        editor.apply();
    }

    @Override
    public boolean isShowIntensityInHalo() {
        return preferences.getBoolean("PREFS_SHOW_INTENSITY_IN_HALO", false);
    }

    @Override
    public void setShowIntensityInZoneChart(boolean showIntensityInZoneChart) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_SHOW_INTENSITY_IN_ZONE_CHART", showIntensityInZoneChart);
        editor.apply();
    }

    @Override
    public boolean isShowIntensityInZoneChart() {
        // Intensity in the halo and in the zone chart are independent flags, both off by default.
        return preferences.getBoolean("PREFS_SHOW_INTENSITY_IN_ZONE_CHART", false);
    }
}

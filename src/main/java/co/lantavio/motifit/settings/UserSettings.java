/*
 * Declares, without any code, reads and writes for the profile, body data, heart rate zones and
 * formulas, voice feedback options, display flags and feedback state, plus saveSettings. Values
 * are primitives, Strings and Dates, apart from the photo and the membership and formula types
 * from the shared common package. Nothing in the interface limits ranges or the order between
 * values, so any such checks belong to implementations or callers. This is a different type from
 * the shared co.lantavio.motifitshared.common.UserSettings that HrmManager sends to the service.
 */
package co.lantavio.motifit.settings;

import android.graphics.Bitmap;

import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import com.parse.ParseFile;

import java.util.Date;

/**
 * User settings and state. A setter and the getter of the same name store and read one key.
 */
public interface UserSettings {
    /**
     * Takes and returns nothing, so a failure can reach the caller only as an unchecked exception.
     */
    void saveSettings();

    void setProfileName(String fullName);
    String getProfileName();

    /**
     * The photo is read back as a Bitmap but set as a ParseFile, so the two sides use different
     * types.
     */
    void setPhoto(ParseFile photo);
    Bitmap getPhotoBitmap();

    void setGoogleFitEnabled(boolean googleFitEnabled);
    boolean isGoogleFitEnabled();

    void setPreferredSensor(String preferredSensor);
    String getPreferredSensor();

    void setMembershipType(MembershipTypeAndroid membershipType);
    MembershipTypeAndroid getMembershipType();
    /**
     * Write-only in this interface: no getter gives the order id back.
     */
    void setMembershipOrderId(String orderId);

    void setMale(boolean isMale);
    boolean isMale();

    void setBirthday(Date dateOfBirth);
    Date getBirthday();

    /**
     * A double with no unit in its signature; the metric flag is a separate value, and the
     * interface does not tie the two together.
     */
    void setWeight(double totalWeight);
    double getWeight();

    void setMetric(boolean metric);
    boolean isMetric();

    void setRestingHeartRate(int restingHeartRate);
    int getRestingHeartRate();

    /**
     * No getter pairs with this setter; the only maximum rate read back here is
     * getManualMaxHeartRate.
     */
    void setMaxHeartRate(int maxHeartRate);

    void setManualMaxHeartRate(int manualMaxHeartRate);
    int getManualMaxHeartRate();

    void setAutoLockEnabled(boolean autoLockEnabled);
    boolean isAutoLockEnabled();

    void setScreenLockEnabled(boolean screenLockEnabled);
    boolean isScreenLockEnabled();

    void setBarGraphUpdateRate(int barGraphUpdateRate);
    int getBarGraphUpdateRate();

    void setGraphFilterLevel(int graphFilterLevel);
    int getGraphFilterLevel();

    void setKcalCorrection(double kcalCorrection);
    double getKcalCorrection();

    void setGivenFeedback(boolean gaveFeedback);
    boolean hasGivenFeedback();

    void setReportedProblem(boolean reportedProblem);
    boolean hasReportedProblem();

    void setLiked(boolean liked);
    boolean hasLiked();

    void setRated(boolean rated);
    boolean hasRated();

    void setVoiceFeedbackEnabled(boolean isEnabled);
    boolean isVoiceFeedbackEnabled();

    void setVoiceFeedbackVolume(double feedbackVolume);
    double getVoiceFeedbackVolume();

    void setVoiceTriggerHrZoneChange(boolean triggerHrZoneChange);
    boolean isVoiceTriggerHrZoneChange();

    void setVoiceTriggerMinutesEnabled(boolean triggerMinutesEnabled);
    boolean isVoiceTriggerMinutesEnabled();

    void setVoiceTriggerMinutes(int triggerMinutes);
    int getVoiceTriggerMinutes();

    void setVoiceMetricsCalories(boolean metricsCalories);
    boolean isVoiceMetricsCalories();

    void setVoiceMetricsDuration(boolean metricsDuration);
    boolean isVoiceMetricsDuration();

    void setVoiceMetricsHeartRate(boolean metricsHeartRate);
    boolean isVoiceMetricsHeartRate();

    void setVoiceMetricsHeartRateAvg(boolean metricsHeartRateAvg);
    boolean isVoiceMetricsHeartRateAvg();

    void setVoiceMetricsHeartRateMax(boolean metricsHeartRateMax);
    boolean isVoiceMetricsHeartRateMax();

    void setVoiceMetricsHeartRateZone(boolean metricsHeartRateZone);
    boolean isVoiceMetricsHeartRateZone();

    void setCustomHrZonesEnabled(boolean customHrZones);
    boolean isCustomHrZonesEnabled();

    /**
     * The five zone starts are separate ints, and nothing here keeps them ascending or inside any
     * range.
     */
    void setHrZone1Start(int customHrZone1Start);
    int getHrZone1Start();

    void setHrZone2Start(int customHrZone2Start);
    int getHrZone2Start();

    void setHrZone3Start(int customHrZone3Start);
    int getHrZone3Start();

    void setHrZone4Start(int customHrZone4Start);
    int getHrZone4Start();

    void setHrZone5Start(int customHrZone5Start);
    int getHrZone5Start();

    /**
     * Each zone name is stored on its own, with no link in this interface to the matching start
     * value.
     */
    void setHrZone1Name(String customHrZone1Name);
    String getHrZone1Name();

    void setHrZone2Name(String customHrZone2Name);
    String getHrZone2Name();

    void setHrZone3Name(String customHrZone3Name);
    String getHrZone3Name();

    void setHrZone4Name(String customHrZone4Name);
    String getHrZone4Name();

    void setHrZone5Name(String customHrZone5Name);
    String getHrZone5Name();

    void setMaxHeartRateFormula(MaxHeartRateFormula formula);
    MaxHeartRateFormula getMaxHeartRateFormula();

    void setIntensityFormula(HeartRateIntensityFormula formula);
    HeartRateIntensityFormula getIntensityFormula();

    void setShowIntensityInHalo(boolean showIntensityInHalo);
    boolean isShowIntensityInHalo();

    void setShowIntensityInZoneChart(boolean showIntensityInZoneChart);
    boolean isShowIntensityInZoneChart();
}

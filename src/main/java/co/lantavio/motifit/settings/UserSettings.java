package co.lantavio.motifit.settings;

import android.graphics.Bitmap;

import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import com.parse.ParseFile;

import java.util.Date;

/**
 * User settings and state. A setter and the getter that reads its value back pair by storage key,
 * not by name; the implementers name the key of each.
 */
public interface UserSettings {
    boolean isLoggedIn();
    void setPhone(String orderId);

    String getLanguage();
    void setLanguage(String locale);

    boolean isMetric();
    void setMetric(boolean metric);

    boolean isHeartRateAlarmEnabled();
    void setHeartRateAlarmEnabled(boolean heartRateAlarmEnabled);

    String getHardcoreLabel();
    String getRedLineLabel();

    String getName();
    void setName(String name);

    String getUserId();
    void setPassword(String name);

    String getUsername();
    void setUsername(String username);

    /**
     * Birthday and age have separate setters, and nothing here keeps them consistent.
     */
    Date getBirthday();
    void setBirthday(Date date);

    int getAge();
    void setAge(int age);

    String getEmail();
    void setEmail(String email);

    MembershipTypeAndroid getMembershipType();
    void setMembershipType(MembershipTypeAndroid membershipType);

    boolean isSubscribed();
    void setSubscribed(boolean subscribed);

    boolean isDeleted();
    void setEmailVerified(boolean emailVerified);

    int getRestingHeartRate();
    int getMinHeartRate();

    int getLastScore();
    void setSendingData(boolean enabled);

    double getTargetPace();
    void setBirthplace(String place);

    /**
     * The photo is read back as a Bitmap but set as a ParseFile, so the two sides use different
     * types.
     */
    Bitmap getPhotoBitmap();

    void setPhoto(ParseFile photo);

    double getWeight();
    void setWeight(double weight);

    double getAverageSpeed();
    void setTargetWeight(double weight);

    void setPaceGoal(int start);
    void setStepsGoal(int goal);

    boolean isVibrationEnabled();
    void setVibrationEnabled(boolean enabled);

    boolean isSoundEnabled();
    void setSoundEnabled(boolean enabled);

    boolean isNotificationEnabled();
    void setNotificationEnabled(boolean enabled);

    boolean isGpsEnabled();
    void setGpsEnabled(boolean enabled);

    boolean isAutoPauseEnabled();
    void setAutoPauseEnabled(boolean enabled);

    boolean isPremium();
    void setPremium(boolean premium);

    boolean isVerified();
    void setVerified(boolean verified);

    boolean isSynced();
    void setSynced(boolean synced);

    void setDistanceGoal(int start);
    void setHeight(double height);

    void setSpeedGoal(int start);
    void setSharing(boolean sharing);

    boolean isAnonymous();
    void setAnonymous(boolean anonymous);

    int getHeartRateZone();
    void setMaxHeartRate(int maxHeartRate);

    MaxHeartRateFormula getMaxHeartRateFormula();
    void setMaxHeartRateFormula(MaxHeartRateFormula formula);

    HeartRateIntensityFormula getIntensityFormula();
    void setIntensityFormula(HeartRateIntensityFormula formula);

    /**
     * These five zone values are the ones LastWorkoutView reads per WorkoutZone.
     */
    int getWarmUpSeconds();
    void setWarmUpSeconds(int warmUpSeconds);

    int getFitnessSeconds();
    void setFitnessSeconds(int fitnessSeconds);

    int getEnduranceSeconds();
    void setEnduranceSeconds(int enduranceSeconds);

    int getHardcoreSeconds();
    void setHardcoreSeconds(int hardcoreSeconds);

    int getRedLineSeconds();
    void setRedLineSeconds(int redLineSeconds);

    boolean isConnected();
    boolean isSendingData();

    boolean isCalibrated();
    void setTrainingMode(boolean trainingMode);

    boolean isReady();
    void setDeleted(boolean enabled);

    boolean isTracking();
    boolean isCharging();

    boolean isWorkoutRunning();
    void setWorkoutRunning(boolean workoutRunning);

    void setLocked(boolean enabled);
    void setWorkoutPaused(boolean workoutPaused);

    void setHidden(boolean enabled);

    void setSessionToken(String sessionToken);

    void reset();
}

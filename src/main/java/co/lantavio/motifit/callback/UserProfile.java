package co.lantavio.motifit.callback;

import android.graphics.Bitmap;

import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import com.parse.ParseFile;

import java.util.Date;

/**
 * User settings and state, each exposed as a getter and setter pair unless noted otherwise.
 */
public interface UserProfile {
    boolean isLoggedIn();
    void setLoggedIn(boolean loggedIn);

    String getLanguage();
    void setLanguage(String locale);

    boolean isMetric();
    void setMetric(boolean metric);

    boolean isHeartRateAlarmEnabled();
    void setHeartRateAlarmEnabled(boolean heartRateAlarmEnabled);

    String getObjectId();
    void setObjectId(String objectId);

    String getName();
    void setName(String name);

    String getUserId();
    void setUserId(String userId);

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

    boolean isEmailVerified();
    void setEmailVerified(boolean emailVerified);

    int getRestingHeartRate();
    void setRestingHeartRate(int heartRate);

    int getLastScore();
    void setLastScore(int score);

    String getBirthplace();
    void setBirthplace(String place);

    /**
     * The photo is read back as a Bitmap but set as a ParseFile, so the two sides use different
     * types.
     */
    Bitmap getPhotoBitmap();

    void setPhoto(ParseFile photo);

    double getWeight();
    void setWeight(double weight);

    double getTargetWeight();
    void setTargetWeight(double weight);

    int getStepsGoal();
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

    double getHeight();
    void setHeight(double height);

    boolean isSharing();
    void setSharing(boolean sharing);

    boolean isAnonymous();
    void setAnonymous(boolean anonymous);

    int getMaxHeartRate();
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
    void setConnected(boolean connected);

    boolean isTrainingMode();
    void setTrainingMode(boolean trainingMode);

    boolean isReady();
    void setReady(boolean ready);

    boolean isTracking();
    void setTracking(boolean tracking);

    boolean isWorkoutRunning();
    void setWorkoutRunning(boolean workoutRunning);

    boolean isWorkoutPaused();
    void setWorkoutPaused(boolean workoutPaused);

    /**
     * Write-only: this interface declares no matching getter.
     */
    void setMinHeartRate(int minHeartRate);

    /**
     * Write-only: this interface declares no matching getter.
     */
    void setSessionToken(String sessionToken);

    void reset();
}

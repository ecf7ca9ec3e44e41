/*
 * Keeps a user's profile and app settings as a Parse object of class "UserData", one key per
 * setting, with getters that supply fallbacks where a key is missing or a value is out of range. A
 * profile can be tied to a ParseUser through the "parent" key, filled with starting values by
 * setDefaults, and merged with another profile by copyFrom, which fills only the keys this profile
 * lacks. The exception is membership, where the value MembershipTypeAndroid.getBest picks from the
 * two profiles is written. saveSettings stamps the app version, pins the object locally and, only
 * when a parent user is set, queues a cloud save.
 */
package co.lantavio.motifit.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import timber.log.Timber;

import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Each setter writes one Parse key, which the getter of the same name reads.
 */
@ParseClassName("UserData")
public class UserProfile extends ParseObject implements co.lantavio.motifit.settings.UserSettings {
	/**
	 * Parse needs a public no-argument constructor to create instances of a registered subclass;
	 * it sets no keys, so a profile made this way has no parent and saveSettings only pins it
	 * locally.
	 */
	public UserProfile() {
	}
	
	/**
	 * The name only changes when profileName is non-null.
	 */
	public UserProfile(final ParseUser from, final String profileName) {
		// saveSettings checks this key before queuing a cloud save, so a profile built with a null
		// user is never sent to the server.
		put("parent", from);
		setProfileName(profileName);
	}
		
	/**
	 * Merges another profile into this one; a null argument leaves this profile unchanged. Keys
	 * not in the list below, such as "parent" and the hrZone names, are never copied.
	 */
	public void copyFrom(final UserProfile userProfile) {
		if(userProfile != null) {
			// Runs first and, unlike the listed keys, can replace this profile's value; if getBest
			// returns null, setMembershipType ignores it and the old value stays.
			setMembershipType(MembershipTypeAndroid.getBest(getMembershipType(), userProfile.getMembershipType()));
			copyIfAbsent("profileName", userProfile);
			copyIfAbsent("ProfilePicture", userProfile);
			copyIfAbsent("IsMale", userProfile);
			copyIfAbsent("DateOfBirth", userProfile);
			copyIfAbsent("Weight", userProfile);
			copyIfAbsent("IsMetric", userProfile);
			copyIfAbsent("ManualMaxHeartRate", userProfile);
			copyIfAbsent("MaxHeartRate", userProfile);
			copyIfAbsent("restingHeartRate", userProfile);
			copyIfAbsent("autoLockIsEnabled", userProfile);
			copyIfAbsent("ScreenAutoLock", userProfile);
			copyIfAbsent("graphFilterLevel", userProfile);
			copyIfAbsent("kcalCorrection", userProfile);
			copyIfAbsent("useCustomHrZoneThresholds", userProfile);
			copyIfAbsent("hrZone1Threshold", userProfile);
			copyIfAbsent("hrZone2Threshold", userProfile);
			copyIfAbsent("hrZone3Threshold", userProfile);
			copyIfAbsent("hrZone4Threshold", userProfile);
			copyIfAbsent("hrZone5Threshold", userProfile);
			copyIfAbsent("maxHrFormula", userProfile);
			copyIfAbsent("HeartRateIntensityType", userProfile);
			copyIfAbsent("showHeartRatePctHrm", userProfile);
			copyIfAbsent("showHeartRatePctZones", userProfile);
			copyIfAbsent("BarGraphUpdateRate", userProfile);
			copyIfAbsent("PreferredSensor", userProfile);
			copyIfAbsent("googleFitEnabled", userProfile);
			copyIfAbsent("androidProOrderId", userProfile);
			copyIfAbsent("AndroidAppVersion", userProfile);
			copyIfAbsent("AndroidGaveFeedback", userProfile);
			copyIfAbsent("AndroidReportedProblem", userProfile);
			copyIfAbsent("AndroidLiked", userProfile);
			copyIfAbsent("AndroidRated", userProfile);
			copyIfAbsent("voiceStatsIsEnabled", userProfile);
			copyIfAbsent("voiceFeedbackVolume", userProfile);
			copyIfAbsent("voiceTriggerHrZoneChange", userProfile);
			copyIfAbsent("voiceTriggerMinutesEnabled", userProfile);
			copyIfAbsent("voiceTriggerMinutes", userProfile);
			copyIfAbsent("voiceMetricsCalories", userProfile);
			copyIfAbsent("voiceMetricsDuration", userProfile);
			copyIfAbsent("voiceMetricsHeartRate", userProfile);
			copyIfAbsent("voiceMetricsHeartRateAvg", userProfile);
			copyIfAbsent("voiceMetricsHeartRateMax", userProfile);
			copyIfAbsent("voiceMetricsHeartRateZone", userProfile);
		}
	}
	
	/**
	 * These values are written through setters, so a later copyFrom() keeps them instead of the
	 * other profile's values. setManualMaxHeartRate(0) removes "ManualMaxHeartRate" rather
	 * than storing 0.
	 */
	public void setDefaults() {
		// getYear and setYear count years from 1900, and subtracting shifts only the year; e.g.
		// with an age constant of 30, the birth date falls 30 years before today on the same month
		// and day.
		Date birthday = new Date();
		birthday.setYear(birthday.getYear() - MotifitConstants.DEFAULT_USER_AGE);

		setBirthday(birthday);
		setMale(true);
		setMetric(false);
		setWeight(MotifitConstants.DEFAULT_USER_WEIGHT_IN_POUNDS);
		setManualMaxHeartRate(0);
		setRestingHeartRate(MotifitConstants.DEFAULT_USER_RESTING_HEART_RATE);
		setMaxHeartRate(MotifitConstants.DEFAULT_USER_MAX_HEART_RATE);
		setMaxHeartRateFormula(MaxHeartRateFormula.A);
		setIntensityFormula(HeartRateIntensityFormula.PERCENT_OF_MHR);
		setMembershipType(MembershipTypeAndroid.TRIAL);
		setGivenFeedback(false);
		setReportedProblem(false);
		setLiked(false);
		setRated(false);
		// saveSettings writes the same string again on every save, so this value is refreshed each
		// time the profile is saved.
		setAndroidAppVersion("1.3.5");
	    setScreenLockEnabled(true);
	    setAutoLockEnabled(false);
	    setGoogleFitEnabled(false);
	    setBarGraphUpdateRate(MotifitConstants.DEFAULT_BAR_GRAPH_UPDATE_RATE);
	    // The empty string is non-null, so the key is stored; a later copyFrom therefore keeps it
	    // instead of taking the other profile's sensor.
	    setPreferredSensor("");
	    setKcalCorrection(MotifitConstants.DEFAULT_KCAL_CORRECTION);
	    setGraphFilterLevel(MotifitConstants.DEFAULT_GRAPH_FILTER_LEVEL);
	    setVoiceFeedbackEnabled(false);
	    // 1.0 lies in the 0 to 1 range that setVoiceFeedbackVolume accepts, so the key is written.
	    setVoiceFeedbackVolume(1.0f);
	    setVoiceTriggerHrZoneChange(false);
	    setVoiceTriggerMinutesEnabled(true);
	    setVoiceTriggerMinutes(5);
	    setVoiceMetricsCalories(true);
	    setVoiceMetricsDuration(true);
	    setVoiceMetricsHeartRate(true);
	    setVoiceMetricsHeartRateAvg(false);
	    setVoiceMetricsHeartRateMax(false);
	    setVoiceMetricsHeartRateZone(true);	    
	    // Zone thresholds and names are not set here, so their getters read 0 and null until they
	    // are written.
	    setCustomHrZonesEnabled(false);
	}
	
	@Override
	public void saveSettings() {
	    Timber.d("saveMeEventually()");
	    
		setAndroidAppVersion("1.3.5");
		
		try {
			// Stores the object in the Parse local datastore; a failure is only logged and does
			// not stop the cloud save below.
			pin();
		} catch (ParseException e) {
			Timber.e("saveMeEventually() exception when re-pinning: %s", e.getMessage());
		}
		
		// only saved to the cloud once the profile belongs to a user
		if(getParseUser("parent") != null) {
		    Timber.d("- SAVING");
		    // Parse queues the save and sends it once the server can be reached, so this call
		    // returns without waiting for the upload.
		    saveEventually();
		}
	}
		
	@Override
	public void setProfileName(String value) {
		if(value != null) {
			put("profileName", value);
		}
	}
		
	@Override
	public String getProfileName() {
		final String value = getString("profileName");
		// A missing key yields "" rather than null, so callers can use the result directly.
		return (value == null ? "" : value);
	}
	
	@Override
	public void setPhoto(ParseFile value) {
		// Unlike the other object setters, which ignore null, null here deletes the stored
		// picture.
		if(value != null) {
			put("ProfilePicture", value);
		} else {
			remove("ProfilePicture");
		}
	}
	
	@Override
	public Bitmap getPhotoBitmap() {
		Bitmap bitmap = null;
		
		// Returns null when there is no picture, when fetching its bytes throws a ParseException,
		// or when BitmapFactory cannot decode the bytes.
		final ParseFile file = getParseFile("ProfilePicture");
		if(file != null) {
			try {
				// ParseFile.getData blocks until the bytes are available and may fetch them over
				// the network, so calling this on the UI thread can stall it.
				byte[] data = file.getData();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch(ParseException e) {
			}
		}
		
		return (bitmap);
	}
	
	@Override
	public void setGoogleFitEnabled(boolean value) {
		put("googleFitEnabled", value);
	}
	
	@Override
	public boolean isGoogleFitEnabled() {
		return (getBoolean("googleFitEnabled"));
	}
	
	@Override
	public void setPreferredSensor(String value) {
		if(value != null) {
			put("PreferredSensor", value);
		}		
	}
	
	@Override
	public String getPreferredSensor() {
		final String value = getString("PreferredSensor");
		return (value == null ? "" : value);
	}
	
	@Override
	public void setMembershipType(MembershipTypeAndroid value) {
		if(value != null) {
			// The enum is stored by its string form and read back through fromString; copyFrom
			// handles this key through getBest rather than copyIfAbsent.
			put("membershipMotiFitAndroid", value.toString());
		}		
	}
		
	@Override
	public MembershipTypeAndroid getMembershipType() {
		return (MembershipTypeAndroid.fromString(getString("membershipMotiFitAndroid")));
	}
	
	@Override
	public void setMembershipOrderId(String value) {
		// Null is ignored; no getter reads this key here, though copyFrom carries it over.
		if(value != null) {
			put("androidProOrderId", value);
		}
	}
	
	@Override
	public void setMale(boolean value) {
		put("IsMale", value);
	}
	
	@Override
	public boolean isMale() {
		return (getBoolean("IsMale"));
	}
	
	@Override
	public void setBirthday(Date value) {
		if(value != null) {
			put("DateOfBirth", value);
		}
	}
	
	@Override
	public Date getBirthday() {
		return (getDate("DateOfBirth"));
	}
	
	@Override
	public void setWeight(double value) {
		// Stored as given with no unit conversion; setDefaults passes a value in pounds with
		// IsMetric false, and setMetric does not rescale it.
		put("Weight", value);
	}
	
	@Override
	public double getWeight() {
		// A missing key reads as 0.
		return (getDouble("Weight"));
	}
	
	@Override
	public void setMetric(boolean value) {
		put("IsMetric", value);
	}
	
	@Override
	public boolean isMetric() {
		return (getBoolean("IsMetric"));
	}
	
	@Override
	public void setRestingHeartRate(int value) {
		put("restingHeartRate", value);
	}
	
	@Override
	public int getRestingHeartRate() {
		return (getInt("restingHeartRate"));
	}
	
	@Override
	public void setMaxHeartRate(int value) {
		// Stored without a range check and kept separate from the manual value, which its own
		// setter clears when not positive.
		put("MaxHeartRate", value);
	}
	
	@Override
	public void setManualMaxHeartRate(int value) {
		// Zero or negative clears the key, and getManualMaxHeartRate then reads 0.
		if(value > 0) {
			put("ManualMaxHeartRate", value);
		} else {
			remove("ManualMaxHeartRate");
		}
	}
	
	@Override
	public int getManualMaxHeartRate() {
		return (getInt("ManualMaxHeartRate"));
	}
	
	@Override
	public void setAutoLockEnabled(boolean value) {
		put("autoLockIsEnabled", value);
	}
	
	@Override
	public boolean isAutoLockEnabled() {
		return (getBoolean("autoLockIsEnabled"));
	}
	
	@Override
	public void setScreenLockEnabled(boolean value) {
		put("ScreenAutoLock", value);
	}
	
	@Override
	public boolean isScreenLockEnabled() {
		return (getBoolean("ScreenAutoLock"));
	}
	
	@Override
	public void setBarGraphUpdateRate(int value) {
		// Zero or negative is ignored and the old value stays; e.g. setBarGraphUpdateRate(0)
		// changes nothing.
		if(value > 0) {
			put ("BarGraphUpdateRate", value);
		}
	}
	
	@Override
	public int getBarGraphUpdateRate() {
		final int value = getInt("BarGraphUpdateRate");
		// A missing key reads as 0 from getInt, which this check turns into the default rate.
		return (value > 0 ? value : MotifitConstants.DEFAULT_BAR_GRAPH_UPDATE_RATE);
	}
	
	@Override
	public void setGraphFilterLevel(int value) {
		// Zero is a valid level, so only negative values are rejected.
		if(value >= 0) {
			put("graphFilterLevel", value);
		}
	}
	
	@Override
	public int getGraphFilterLevel() {
		// A missing key reads as 0, which passes the check, so the result is 0 rather than the
		// default.
		final int value = getInt("graphFilterLevel");
		return (value >= 0 ? value : MotifitConstants.DEFAULT_GRAPH_FILTER_LEVEL);
	}
	
	@Override
	public void setKcalCorrection(double value) {
		put("kcalCorrection", value);
	}
	
	@Override
	public double getKcalCorrection() {
		return (getDouble("kcalCorrection"));
	}
	
	@Override
	public void setGivenFeedback(boolean value) {
		put("AndroidGaveFeedback", value);
	}
	
	@Override
	public boolean hasGivenFeedback() {
		return (getBoolean("AndroidGaveFeedback"));
	}
	
	@Override
	public void setReportedProblem(boolean value) {
		put("AndroidReportedProblem", value);
	}
	
	@Override
	public boolean hasReportedProblem() {
		return (getBoolean("AndroidReportedProblem"));
	}
	
	@Override
	public void setLiked(boolean value) {
		put("AndroidLiked", value);
	}
	
	@Override
	public boolean hasLiked() {
		return (getBoolean("AndroidLiked"));
	}
	
	@Override
	public void setRated(boolean value) {
		put("AndroidRated", value);
	}
	
	@Override
	public boolean hasRated() {
		return (getBoolean("AndroidRated"));
	}
	
	@Override
	public void setVoiceFeedbackEnabled(boolean value) {
		put("voiceStatsIsEnabled", value);
	}
	
	@Override
	public boolean isVoiceFeedbackEnabled() {
		return (getBoolean("voiceStatsIsEnabled"));
	}
	
	@Override
	public void setVoiceFeedbackVolume(double value) {
		// Values outside 0 to 1 are ignored; e.g. 1.5 leaves the stored volume as it was.
		if(value >= 0 && value <= 1) {
			put("voiceFeedbackVolume", value);
		}
	}
	
	@Override
	public double getVoiceFeedbackVolume() {
		// has() is checked because a missing key would otherwise read as 0 and mute the voice;
		// full volume 1.0 is returned instead.
		return (has("voiceFeedbackVolume") ? getDouble("voiceFeedbackVolume") : 1.0);
	}
	
	@Override
	public void setVoiceTriggerHrZoneChange(boolean value) {
		put("voiceTriggerHrZoneChange", value);
	}
	
	@Override
	public boolean isVoiceTriggerHrZoneChange() {
		return (getBoolean("voiceTriggerHrZoneChange"));
	}
	
	@Override
	public void setVoiceTriggerMinutesEnabled(boolean value) {
		put("voiceTriggerMinutesEnabled", value);
	}
	
	@Override
	public boolean isVoiceTriggerMinutesEnabled() {
		// has() is checked so a missing key means enabled, whereas getBoolean alone would return
		// false.
		return (has("voiceTriggerMinutesEnabled") ? getBoolean("voiceTriggerMinutesEnabled") : true);
	}
	
	@Override
	public void setVoiceTriggerMinutes(int value) {
		// Only whole minutes from 1 to 30 are accepted; 0 or 31 leave the stored value unchanged.
		if(value >= 1 && value <= 30) {
			put ("voiceTriggerMinutes", value);
		}
	}
	
	@Override
	public int getVoiceTriggerMinutes() {
		// Falls back to 5 when the key is missing, the same value setDefaults writes.
		return (has("voiceTriggerMinutes") ? getInt("voiceTriggerMinutes") : 5);
	}
	
	@Override
	public void setVoiceMetricsCalories(boolean value) {
		put("voiceMetricsCalories", value);
	}
	
	@Override
	public boolean isVoiceMetricsCalories() {
		return (has("voiceMetricsCalories") ? getBoolean("voiceMetricsCalories") : true);
	}
	
	@Override
	public void setVoiceMetricsDuration(boolean value) {
		put("voiceMetricsDuration", value);
	}
	
	@Override
	public boolean isVoiceMetricsDuration() {
		return (has("voiceMetricsDuration") ? getBoolean("voiceMetricsDuration") : true);
	}
	
	@Override
	public void setVoiceMetricsHeartRate(boolean value) {
		put("voiceMetricsHeartRate", value);
	}
	
	@Override
	public boolean isVoiceMetricsHeartRate() {
		return (has("voiceMetricsHeartRate") ? getBoolean("voiceMetricsHeartRate") : true);
	}
	
	@Override
	public void setVoiceMetricsHeartRateAvg(boolean value) {
		put("voiceMetricsHeartRateAvg", value);
	}
	
	@Override
	public boolean isVoiceMetricsHeartRateAvg() {
		// No has() check, so a missing key reads as false, matching the false that setDefaults
		// writes.
		return (getBoolean("voiceMetricsHeartRateAvg"));
	}
	
	@Override
	public void setVoiceMetricsHeartRateMax(boolean value) {
		put("voiceMetricsHeartRateMax", value);
	}
	
	@Override
	public boolean isVoiceMetricsHeartRateMax() {
		return (getBoolean("voiceMetricsHeartRateMax"));
	}
	
	@Override
	public void setVoiceMetricsHeartRateZone(boolean value) {
		put("voiceMetricsHeartRateZone", value);
	}
	
	@Override
	public boolean isVoiceMetricsHeartRateZone() {
		return (has("voiceMetricsHeartRateZone") ? getBoolean("voiceMetricsHeartRateZone") : true);
	}
	
	@Override
	public void setCustomHrZonesEnabled(boolean value) {
		put("useCustomHrZoneThresholds", value);
	}
	
	@Override
	public boolean isCustomHrZonesEnabled() {
		return (getBoolean("useCustomHrZoneThresholds"));
	}
	
	@Override
	public void setHrZone1Start(int value) {
		// Thresholds are stored without checking their range or their order relative to the other
		// zones.
		put("hrZone1Threshold", value);
	}
	
	@Override
	public int getHrZone1Start() {
		return (getInt("hrZone1Threshold"));
	}
	
	@Override
	public void setHrZone2Start(int value) {
		put("hrZone2Threshold", value);
	}
	
	@Override
	public int getHrZone2Start() {
		return (getInt("hrZone2Threshold"));
	}
	
	@Override
	public void setHrZone3Start(int value) {
		put("hrZone3Threshold", value);
	}
	
	@Override
	public int getHrZone3Start() {
		return (getInt("hrZone3Threshold"));
	}
	
	@Override
	public void setHrZone4Start(int value) {
		put("hrZone4Threshold", value);
	}
	
	@Override
	public int getHrZone4Start() {
		return (getInt("hrZone4Threshold"));
	}
	
	@Override
	public void setHrZone5Start(int value) {
		put("hrZone5Threshold", value);
	}
	
	@Override
	public int getHrZone5Start() {
		return (getInt("hrZone5Threshold"));
	}
	
	@Override
	public void setHrZone1Name(String value) {
		if(value != null) {
			put("hrZone1Name", value);
		}
	}
	
	@Override
	public String getHrZone1Name() {
		// Returns null when the name was never set, unlike getProfileName, which returns "".
		return (getString("hrZone1Name"));
	}
	
	@Override
	public void setHrZone2Name(String value) {
		if(value != null) {
			put("hrZone2Name", value);
		}
	}
	
	@Override
	public String getHrZone2Name() {
		return (getString("hrZone2Name"));
	}
	
	@Override
	public void setHrZone3Name(String value) {
		if(value != null) {
			put("hrZone3Name", value);
		}
	}
	
	@Override
	public String getHrZone3Name() {
		return (getString("hrZone3Name"));
	}
	
	@Override
	public void setHrZone4Name(String value) {
		if(value != null) {
			put("hrZone4Name", value);
		}
	}
	
	@Override
	public String getHrZone4Name() {
		return (getString("hrZone4Name"));
	}
	
	@Override
	public void setHrZone5Name(String value) {
		if(value != null) {
			put("hrZone5Name", value);
		}
	}
	
	@Override
	public String getHrZone5Name() {
		return (getString("hrZone5Name"));
	}
	
	@Override
	public void setMaxHeartRateFormula(final MaxHeartRateFormula value) {
		if(value != null) {
			// Stored as the formula's numeric id and turned back into the enum by fromId in the
			// getter.
			put("maxHrFormula", value.getId());
		}
	}
	
	@Override
	public MaxHeartRateFormula getMaxHeartRateFormula() {
		// A missing key reads as 0, and that is the id passed to fromId.
		return (MaxHeartRateFormula.fromId(getInt("maxHrFormula")));
	}
	
	@Override
	public void setIntensityFormula(final HeartRateIntensityFormula value) {
		if(value != null) {
			put("HeartRateIntensityType", value.getId());
		}
	}
	
	@Override
	public HeartRateIntensityFormula getIntensityFormula() {
		// As with the max heart rate formula, a missing key passes 0 to fromId.
		return (HeartRateIntensityFormula.fromId(getInt("HeartRateIntensityType")));
	}
	
	@Override
	public void setShowIntensityInHalo(boolean value) {
		put("showHeartRatePctHrm", value);
	}
	
	@Override
	public boolean isShowIntensityInHalo() {
		return (getBoolean("showHeartRatePctHrm"));
	}
	
	@Override
	public void setShowIntensityInZoneChart(boolean value) {
		put("showHeartRatePctZones", value);
	}
	
	@Override
	public boolean isShowIntensityInZoneChart() {
		return getBoolean("showHeartRatePctZones");
	}
	
	/**
	 * Private, so only setDefaults and saveSettings write the version, and each always passes the
	 * same constant string.
	 */
	private void setAndroidAppVersion(String value) {
		if(value != null) {
			put("AndroidAppVersion", value);
		}
	}
	
	// takes the other profile's value only where this profile has none
	private void copyIfAbsent(final String fieldName, final UserProfile userProfile) {
		// A key this profile already has is never overwritten; e.g. if this profile has Weight and
		// the other has Weight and IsMale, only IsMale is copied. Keys whose value on the other
		// side is null are skipped too.
		if(fieldName != null && userProfile != null && !has(fieldName) && userProfile.has(fieldName) && userProfile.get(fieldName) != null) {
			put(fieldName, userProfile.get(fieldName));
		}
	}
}

/*
 * Wraps one cloud-stored workout record as a ParseObject whose fields are read and written by
 * string keys. Dates are stored as strings in the shared storage format and parsed back on read,
 * giving null if parsing fails. Most string getters turn a missing value into an empty string,
 * while numeric getters return whatever ParseObject yields for an unset key. Heart rate samples
 * are kept apart from the scalar fields in an attached ParseFile.
 */
package co.lantavio.motifit.cloud;

import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.ParseException;
import java.util.Date;

/** Represents a single workout log with all calculated information. */
@ParseClassName("AndroidWorkoutLog")
public class AndroidWorkoutLog extends ParseObject {
	/**
	 * Parse needs a public no-argument constructor to create instances of a registered subclass
	 * when it loads query results.
	 */
	public AndroidWorkoutLog() {
	}

	public AndroidWorkoutLog(ParseUser parent) {
		// The "parent" key links the log to its owning user, so queries can filter on that user.
		this.put("parent", parent);
	}

	public void setLastModifiedDate(Date date) {
		// Stored as a string rather than a Date, so reads must go through the matching parse in
		// getLastModifiedDate.
		this.put("lastModifiedDate", Utils.toStorageDateFormat(date));
	}

	public Date getLastModifiedDate() {
		String dateString = this.getString("lastModifiedDate");
		Date date = null;
		try {
			// On a ParseException the failure is only logged and null is returned, so callers must
			// handle a null date.
			date = Utils.fromStorageDateFormat(dateString);
		} catch (ParseException e) {
			timber.log.Timber.w("getStartTime() exception: %s", e.getMessage());
		}
		return date;
	}

	public void setCompressed(boolean compressedState) {
		this.put("isCompressed", compressedState);
	}

	public void setActiveSeconds(int activeSeconds) {
		this.put("activeSeconds", activeSeconds);
	}

	public int getActiveSeconds() {
		return this.getInt("activeSeconds");
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.put("avgHeartRate", avgHeartRate);
	}

	public int getAvgHeartRate() {
		return this.getInt("avgHeartRate");
	}

	public void setCaloriesBurned(int caloriesBurned) {
		this.put("caloriesBurned", caloriesBurned);
	}

	public int getCaloriesBurned() {
		return this.getInt("caloriesBurned");
	}

	public void setDeviceModel(String deviceModel) {
		this.put("deviceModel", deviceModel);
	}

	public void setHeartMonitor(String monitorName) {
		this.put("heartMonitor", monitorName);
	}

	public String getHeartMonitor() {
		String val = this.getString("heartMonitor");
		// A missing value becomes "", so callers never receive null from this getter.
		if (val == null) {
			val = "";
		}
		return val;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		// Negative values are ignored: setMaxHeartRate(-1) writes nothing and leaves any earlier
		// value in place.
		if (maxHeartRate >= 0) {
			this.put("maxHeartRate", maxHeartRate);
		}
	}

	public int getMaxHeartRate() {
		return this.getInt("maxHeartRate");
	}

	public void setMembership(MembershipTypeAndroid membership) {
		this.put("membershipAndroid", membership.toString());
	}

	public void setNotes(String notes) {
		this.put("notes", notes);
	}

	public String getNotes() {
		String val = this.getString("notes");
		if (val == null) {
			val = "";
		}
		return val;
	}

	public void setStartTime(Date startTime) {
		this.put("startTime", Utils.toStorageDateFormat(startTime));
	}

	public Date getStartTime() {
		String dateString = this.getString("startTime");
		Date date = null;
		try {
			date = Utils.fromStorageDateFormat(dateString);
		} catch (ParseException e) {
			timber.log.Timber.w("getStartTime() exception: %s", e.getMessage());
		}
		return date;
	}

	public void setSystemName(String systemName) {
		this.put("systemName", systemName);
	}

	public String getSystemName() {
		String val = this.getString("systemName");
		if (val == null) {
			val = "";
		}
		return val;
	}

	public void setSystemVersion(String version) {
		this.put("systemVersion", version);
	}

	public String getSystemVersion() {
		String val = this.getString("systemVersion");
		if (val == null) {
			val = "";
		}
		return val;
	}

	public void setWorkoutType(String workoutType) {
		this.put("workoutType", workoutType);
	}

	public String getWorkoutType() {
		// Unlike the other string getters, this one can return null when the field was never set.
		return this.getString("workoutType");
	}

	public void setUserAge(float age) {
		// A negative age is dropped and leaves the stored value as it was, the same rule as for
		// max heart rate.
		if (age >= 0) {
			this.put("userAge", age);
		}
	}

	public float getUserAge() {
		// The value is read as a double and narrowed to float, so any precision beyond float is
		// lost.
		return (float) this.getDouble("userAge");
	}

	public void setUserWeight(double weight) {
		this.put("userWeight", weight);
	}

	public double getUserWeight() {
		return this.getDouble("userWeight");
	}

	public void setUserIsMetric(boolean isMetric) {
		this.put("userIsMetric", isMetric);
	}

	public boolean getUserIsMetric() {
		return this.getBoolean("userIsMetric");
	}

	public void setHeartRatesFile(ParseFile file) {
		// The samples live in a separate file object, and the record stores only a reference to it
		// under this key.
		this.put("heartRatesFile", file);
	}

	public ParseFile getHeartRatesFile() {
		return this.getParseFile("heartRatesFile");
	}

	public void setAndroidAppVersion(String appVersion) {
		this.put("androidAppVersion", appVersion);
	}

	public String getAndroidAppVersion() {
		String val = this.getString("androidAppVersion");
		if (val == null) {
			val = "";
		}
		return val;
	}
}

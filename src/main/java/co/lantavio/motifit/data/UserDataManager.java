/*
 * Keeps one user's app settings and heart-rate zone data, reading and writing them through a
 * single `settings` store. When a Parse user is signed in and a UserProfile is found or created in
 * the local datastore, `settings` is that profile; otherwise it is the preference-backed local
 * store. reloadLocalData picks the store, applies free-membership limits and rebuilds two zone
 * calculators: defaultZones is computed from the effective max and resting heart rate, and
 * customZones is seeded with the stored zone starts. Setters that change those inputs rebuild the
 * calculators. Most setters only change values in memory, so the caller must call saveSettings to
 * persist them.
 */
package co.lantavio.motifit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import timber.log.Timber;

import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.settings.UserSettings;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataManager {

    /**
     * Outcome of fetchUserDataFromServer. INVALID_SESSION is returned only for Parse's
     * invalid-session-token error. ERROR covers every other exception and also a query that
     * returns no profile.
     */
    public enum FetchResult {
        OK,
        ERROR,
        INVALID_SESSION
    }

    /**
     * Taken from ParseUser.getCurrentUser on each reload, and null when no one is signed in.
     * fetchUserDataFromServer takes its own user argument, which hides this field inside that
     * method.
     */
    ParseUser user;
    /**
     * Null when there is no user or the local load threw. isLoggedIn needs both this and user, so
     * a failed load counts as logged out.
     */
    private UserProfile userData;
    /**
     * The active store behind every getter and setter. It points at userData when logged in and at
     * localSettings otherwise. The constructor sets it through reloadLocalData before any other
     * call.
     */
    private UserSettings settings;

    private Resources resources;
    private SharedPreferences prefs;
    private PreferencesSettings localSettings;
    /**
     * Built only from effective max and resting heart rate; it never holds user-edited starts.
     */
    private WorkoutZoneCalculator defaultZones;
    /**
     * Holds the stored custom starts when custom zones are on. setZoneStartByIndex also writes
     * into it directly, so it must exist before that method is called.
     */
    private WorkoutZoneCalculator customZones;

    /**
     * Read once from preferences at construction and never updated here. It is used only by
     * createUserData: a count above 3 makes a fresh profile FREE.
     */
    private int minLengthWorkoutCount = 0;

    /**
     * localSettings has to exist before reloadLocalData, because that method falls back to it
     * whenever the user is not logged in.
     */
    public UserDataManager(Context context) {
        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        localSettings = new PreferencesSettings(prefs);
        minLengthWorkoutCount = prefs.getInt("PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS", 0);
        reloadLocalData();
    }

    /**
     * Does nothing when logged out. If the user's ACL had to change, the profile is given that
     * same ACL and saved, so both objects end up with identical access. Otherwise the profile's
     * own ACL is checked on its own.
     */
    public void restrictAcls() {
        Timber.d("setRestrictedAclsIfNotDoneYet");

        if (isLoggedIn()) {
            boolean aclChanged = false;

            Timber.d("- checking to see if ParseUser ACL needs to change.");
            aclChanged = restrictPublicAccess(user);

            if (aclChanged) {
                Timber.d("- setting UserData ACL to ParseUser ACL.");
                userData.setACL(user.getACL());
                try {
                    userData.save();
                } catch (ParseException e) {
                    // A failed save is only logged, so the profile can keep its old ACL while the
                    // user's ACL is already restricted.
                    Timber.i("UDM - set res exception: %s", e.getMessage());
                }
            } else {
                Timber.d("- checking to see if UserData ACL needs to change.");
                // The result is ignored; restrictPublicAccess already saves the profile when it
                // changes anything.
                restrictPublicAccess(userData);
            }
        }
    }

    /**
     * Creates an ACL giving the user read and write access if the object has none, and clears
     * public read and write. It saves
     * synchronously only when something changed. It returns true on a change even if the save then
     * fails, since failures are only logged.
     */
    private boolean restrictPublicAccess(ParseObject obj) {
        boolean aclChanged = false;
        ParseACL acl = obj.getACL();

        if (acl == null) {
            Timber.d("- creating new ACL.");
            // Built from the current user field, not from obj's owner, so for the profile this
            // grants the signed-in user access.
            acl = new ParseACL(user);
            aclChanged = true;
        }

        if (acl.getPublicReadAccess()) {
            Timber.d("- setting existing ACL public read access to false.");
            acl.setPublicReadAccess(false);
            aclChanged = true;
        }

        if (acl.getPublicWriteAccess()) {
            Timber.d("- setting existing ACL public write access to false.");
            acl.setPublicWriteAccess(false);
            aclChanged = true;
        }

        if (aclChanged) {
            Timber.d("- saving ACL.");
            // Set back in both cases so that a freshly created ACL reaches the object before the
            // save.
            obj.setACL(acl);
            try {
                obj.save();
            } catch (ParseException e) {
                Timber.i("UDM - set ACL exception: %s", e.getMessage());
            }
        }
        return aclChanged;
    }

    /**
     * Queries only pinned objects in the local datastore for profiles whose parent is the current
     * user. Duplicates are merged into the newest one. If none exists, a new profile named after
     * the username is created. Because that profile comes from the constructor and not from
     * createUserData, local preference values are not copied into it here.
     */
    public synchronized void reloadLocalData() {
        user = ParseUser.getCurrentUser();

        if (user != null) {
            Timber.i("UDM - load local data. Username = %s", user.getUsername());

            List<UserProfile> rows;
            try {
                // Cleared first so that a profile loaded for an earlier user cannot survive a
                // failed query.
                userData = null;
                ParseQuery<UserProfile> query = ParseQuery.getQuery(UserProfile.class);
                query.fromLocalDatastore();
                query.whereEqualTo("parent", user);
                rows = query.find();
                userData = pickLatestUserData(rows);

                if (userData != null) {
                    Timber.i("UDM - load local user data: %s (%s)", userData.getObjectId(), rows.size());
                } else {
                    Timber.i("UDM - UserData object is missing. Creating it.");
                    userData = new UserProfile(user, user.getUsername());
                }

                // Called on both a loaded and a new profile, before it becomes the active store.
                userData.saveSettings();
                settings = userData;
            } catch (ParseException e) {
                userData = null;
                Timber.i("UDM - load local data exception: %s", e.getMessage());
            }
        }

        // Also covers the case where user is null but userData still holds an older profile:
        // isLoggedIn is false, so local settings are used.
        if (!isLoggedIn()) {
            Timber.i("UDM - User is not logged in. Using local settings.");
            settings = localSettings;
        }

        // Checked on every reload, so a FREE account gets its limits reapplied and saved each
        // time, whichever store is active.
        if (settings.getMembershipType() == MembershipTypeAndroid.FREE) {
            applyFreeMembership();
        }

        // Order matters: zone starts are validated, and possibly reset, only after the effective
        // max heart rate can be computed from the freshly loaded settings.
        createDefaultCalculator();
        initZoneCalculators();
    }


    /**
     * Writes the formula straight into settings rather than through setMaxHeartRateFormula, so a
     * stored manual max heart rate is left as it is and the calculators are not rebuilt here.
     * reloadLocalData rebuilds them right after this call.
     */
    private void applyFreeMembership() {
        Timber.i("UDM - modifying settings for free membership.");
        settings.setGoogleFitEnabled(false);
        settings.setMaxHeartRateFormula(MaxHeartRateFormula.A);
        settings.setIntensityFormula(HeartRateIntensityFormula.PERCENT_OF_MHR);
        settings.setCustomHrZonesEnabled(false);
        settings.setVoiceFeedbackEnabled(false);
        settings.saveSettings();
    }

    /**
     * Queries the server, not the local datastore, for profiles whose parent is the given user. A
     * null user skips only the log line; the query still runs. Only a non-empty result counts as
     * OK.
     */
    public FetchResult fetchUserDataFromServer(ParseUser user) {
        List<UserProfile> allUserData;
        UserProfile newUserData;

        if (user != null) {
            Timber.i("UDM - Updating local data from server for user: %s", user.getUsername());
        }
        FetchResult fetchResult = FetchResult.ERROR;

        try {
            ParseQuery<UserProfile> query = ParseQuery.getQuery(UserProfile.class);
            query.whereEqualTo("parent", user);
            allUserData = query.find();
            newUserData = pickLatestUserData(allUserData);

            if (newUserData != null) {
                Timber.i("UDM - retrieved user data from server: %s (%s)", newUserData.getObjectId(), allUserData.size());

                // Pins the merged profile locally, then reloads. reloadLocalData looks profiles up
                // by ParseUser.getCurrentUser rather than by this method's argument, so the pinned
                // profile is picked up only when those are the same user.
                newUserData.pin();
                reloadLocalData();
                fetchResult = FetchResult.OK;
            } else {
                Timber.i("UDM - failed to retrieve user data from server");
            }
        } catch (ParseException e) {
            Timber.i("UDM - update data for user exception: %s, message = %s", e.getCode(), e.getMessage());
            // The code is checked only inside the catch, so a successful query that finds nothing
            // still returns ERROR.
            fetchResult = (e.getCode() == ParseException.INVALID_SESSION_TOKEN) ? FetchResult.INVALID_SESSION : FetchResult.ERROR;
        }
        return fetchResult;
    }

    /**
     * Sorts the given list in place and returns its first element after merging the rest into it,
     * going from newest to oldest. A null or empty list returns null.
     */
    private UserProfile pickLatestUserData(List<UserProfile> allUserData) {
        UserProfile latestUserData = null;

        if (allUserData != null && allUserData.size() >= 1) {
            // Sort by last modified date, latest first.
            Collections.sort(allUserData, new Comparator<UserProfile>() {
                @Override
                public int compare(UserProfile lhs, UserProfile rhs) {
                    // Orders by updatedAt, newest first, and puts objects with no updatedAt last.
                    // For example, values t1 < t2 and one null sort to t2, t1, null. When both are
                    // null, -1 is returned because rhs is checked first.
                    return rhs.getUpdatedAt() == null ? -1 : (lhs.getUpdatedAt() == null ? 1 : rhs.getUpdatedAt().compareTo(lhs.getUpdatedAt()));
                }
            });

            // The latest modified date object is used as the container.
            // The remaining objects are merged into it.
            latestUserData = allUserData.get(0);

            if (allUserData.size() > 1) {
                for (int i = 1; i < allUserData.size(); i++) {
                    latestUserData.copyFrom(allUserData.get(i));
                }
            }
        }
        return latestUserData;
    }

    /**
     * Most setters below only change the value in memory. This is the call that persists them,
     * except for the setters that save on their own.
     */
    public synchronized void saveSettings() {
        settings.saveSettings();
    }

    /**
     * Both parts are needed: a signed-in user whose profile failed to load is treated as logged
     * out.
     */
    public synchronized boolean isLoggedIn() {
        return user != null && userData != null;
    }

    public synchronized String getUsername() {
        // Returns an empty string, not null, when no one is signed in.
        return (user != null) ? user.getUsername() : "";
    }

    public synchronized void setName(String name) {
        settings.setProfileName(name);
    }

    public synchronized String getName() {
        return settings.getProfileName();
    }

    public synchronized void setPhoto(ParseFile photo) {
        settings.setPhoto(photo);
    }

    public synchronized Bitmap getPhoto() {
        return settings.getPhotoBitmap();
    }

    public synchronized void setGoogleFitEnabled(boolean isEnabled) {
        settings.setGoogleFitEnabled(isEnabled);
    }

    public synchronized boolean isGoogleFitEnabled() {
        // Always false when logged out, whatever the local store holds.
        return isLoggedIn() ? settings.isGoogleFitEnabled() : false;
    }

    public synchronized void setPreferredSensor(String preferredSensor) {
        settings.setPreferredSensor(preferredSensor);
    }

    public synchronized String getPreferredSensor() {
        return settings.getPreferredSensor();
    }

    /**
     * Saved at once, unlike most setters.
     */
    public synchronized void setMembership(MembershipTypeAndroid membershipType) {
        settings.setMembershipType(membershipType);
        settings.saveSettings();
    }

    public synchronized MembershipTypeAndroid getMembership() {
        return settings.getMembershipType();
    }

    /**
     * Stores the type and order id together and saves at once.
     */
    public synchronized void setMembershipWithCode(MembershipTypeAndroid membershipType, String orderId) {
        settings.setMembershipType(membershipType);
        settings.setMembershipOrderId(orderId);
        settings.saveSettings();
    }

    public synchronized void setMale(boolean isMale) {
        settings.setMale(isMale);
    }

    public synchronized boolean isMale() {
        return settings.isMale();
    }

    /**
     * The age changes the computed max heart rate, so the stored automatic value is refreshed and
     * both calculators are rebuilt.
     */
    public synchronized void setBirthDate(Date birthDate) {
        settings.setBirthday(birthDate);
        settings.setMaxHeartRate(getDefaultMaxHeartRate());
        updateCalculators();
    }

    public synchronized Date getBirthDate() {
        return settings.getBirthday();
    }

    public synchronized void setWeight(double weight) {
        settings.setWeight(weight);
    }

    public synchronized double getWeight() {
        return settings.getWeight();
    }

    /**
     * Weight is converted only when the unit really changes, using the old flag, and before the
     * flag is updated. The result is rounded to one decimal by formatting and parsing it back. For
     * example, if lbsToKg returns 72.57, the stored weight becomes 72.6.
     */
    public synchronized void setMetric(boolean isMetric) {

        if (isMetric != settings.isMetric()) {
            double w = settings.getWeight();

            if (isMetric) {
                w = Utils.lbsToKg(w);
            } else {
                w = Utils.kgToLbs(w);
            }
            w = Utils.stringToDouble(String.format("%.1f", w), (float) w);
            settings.setWeight(w);
        }
        settings.setMetric(isMetric);
    }

    public synchronized boolean isUsingKilograms() {
        return settings.isMetric();
    }

    /**
     * A manual value of 0 is the marker for "compute from age and formula".
     */
    public synchronized boolean isMaxHeartRateAuto() {
        return settings.getManualMaxHeartRate() == 0;
    }

    /**
     * After the value is stored, the MANUAL formula path keeps any positive value. A value of 0 is
     * replaced by the computed default, so the user cannot end up with MANUAL and no value.
     * Calculators are rebuilt in both cases.
     */
    public synchronized void setMaxHeartRate(int maxHeartRate) {
        settings.setManualMaxHeartRate((maxHeartRate));
        setMaxHeartRateFormula(MaxHeartRateFormula.MANUAL);
    }

    /**
     * Resting heart rate is an input to both calculators, so they are rebuilt.
     */
    public synchronized void setRestingHeartRate(int restingHeartRate) {
        settings.setRestingHeartRate(restingHeartRate);
        updateCalculators();
    }

    public synchronized int getRestingHeartRate() {
        return settings.getRestingHeartRate();
    }

    /**
     * With no manual value, this returns the age-based value for the current formula; otherwise it
     * returns the manual value as it is.
     */
    public synchronized int getEffectiveMaxHeartRate() {
        int maxHr;

        if (isMaxHeartRateAuto()) {
            maxHr = getDefaultMaxHeartRate();
            Timber.d("Using calculated max heart rate: %s (formula %s)", maxHr, settings.getMaxHeartRateFormula());
        } else {
            maxHr = settings.getManualMaxHeartRate();
            Timber.d("Using user defined max heart rate: %s", maxHr);
        }
        return maxHr;
    }

    /**
     * Not saved here; callers use saveSettings.
     */
    public synchronized void setWorkoutLocked(boolean isLocked) {
        settings.setAutoLockEnabled(isLocked);
    }

    public synchronized boolean isWorkoutLocked() {
        return settings.isAutoLockEnabled();
    }

    public synchronized void setScreenLock(boolean isLocked) {
        settings.setScreenLockEnabled(isLocked);
    }

    public synchronized boolean isScreenLock() {
        return settings.isScreenLockEnabled();
    }

    /**
     * Stores the bar-graph update rate unchanged and does not save it.
     */
    public synchronized void setGraphUpdate(int updateInterval) {
        settings.setBarGraphUpdateRate(updateInterval);
    }

    public synchronized int getGraphUpdate() {
        return settings.getBarGraphUpdateRate();
    }

    public synchronized void setGraphFilter(int graphFilterIndex) {
        settings.setGraphFilterLevel(graphFilterIndex);
    }

    public synchronized int getGraphFilter() {
        return settings.getGraphFilterLevel();
    }

    /**
     * Values outside the allowed range are dropped silently, with no error.
     */
    public synchronized void setKcalCorrection(double kcalCorrection) {
        if (kcalCorrection >= MotifitConstants.MIN_KCAL_CORRECTION && kcalCorrection <= MotifitConstants.MAX_KCAL_CORRECTION) {
            settings.setKcalCorrection(kcalCorrection);
        }
    }

    /**
     * A stored value above the maximum is taken to be a percentage and divided by 100. With a
     * maximum of, say, 2, a stored 120 becomes 1.2. Anything still out of range falls back to the
     * default. A corrected value is written back through setKcalCorrection but not saved.
     */
    public synchronized double getKcalCorrection() {
        double retVal = settings.getKcalCorrection();
        boolean sync = false;

        // Check to see if the value has been stored as a percentage value.
        if (retVal > MotifitConstants.MAX_KCAL_CORRECTION) {
            retVal /= 100;
            sync = true;
        }

        if (retVal < MotifitConstants.MIN_KCAL_CORRECTION || retVal > MotifitConstants.MAX_KCAL_CORRECTION) {
            retVal = MotifitConstants.DEFAULT_KCAL_CORRECTION;
            sync = true;
        }
        if (sync) {
            setKcalCorrection(retVal);
        }
        return retVal;
    }

    /**
     * This and the other feedback flags below are saved immediately.
     */
    public synchronized void setGivenFeedback(boolean isEnabled) {
        settings.setGivenFeedback(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean hasGivenFeedback() {
        return settings.hasGivenFeedback();
    }

    public synchronized void setReportedProblem(boolean isEnabled) {
        settings.setReportedProblem(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean hasReportedProblem() {
        return settings.hasReportedProblem();
    }

    public synchronized void setLiked(boolean isEnabled) {
        settings.setLiked(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean hasLiked() {
        return settings.hasLiked();
    }

    public synchronized void setRated(boolean isEnabled) {
        settings.setRated(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean hasRated() {
        return settings.hasRated();
    }


    /**
     * Fractional age in years, or 0 when no birthday is set.
     */
    public synchronized float getAge() {
        return getAgeInYears();
    }

    /**
     * Saved at once, so the setting survives without a later saveSettings.
     */
    public synchronized void setVoiceFeedback(boolean isEnabled) {
        settings.setVoiceFeedbackEnabled(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean isVoiceFeedback() {
        return settings.isVoiceFeedbackEnabled();
    }

    /**
     * Not saved here, unlike the voice-feedback flag above.
     */
    public synchronized void setVolume(double volumeLevel) {
        settings.setVoiceFeedbackVolume(volumeLevel);
    }

    public synchronized double getVolume() {
        return settings.getVoiceFeedbackVolume();
    }

    /**
     * This setter and the voice trigger and metric setters below only change values in memory.
     */
    public synchronized void setVoiceTriggerHrZoneChange(boolean isEnabled) {
        settings.setVoiceTriggerHrZoneChange(isEnabled);
    }

    public synchronized boolean isVoiceTriggerHrZoneChange() {
        return settings.isVoiceTriggerHrZoneChange();
    }

    public synchronized void setVoiceTriggerMinutesEnabled(boolean isEnabled) {
        settings.setVoiceTriggerMinutesEnabled(isEnabled);
    }

    public synchronized boolean isVoiceTriggerMinutesEnabled() {
        return settings.isVoiceTriggerMinutesEnabled();
    }

    public synchronized void setVoiceTriggerMinutes(int minutes) {
        settings.setVoiceTriggerMinutes(minutes);
    }

    public synchronized int getVoiceTriggerMinutes() {
        return settings.getVoiceTriggerMinutes();
    }

    public synchronized void setVoiceMetricsCalories(boolean isEnabled) {
        settings.setVoiceMetricsCalories(isEnabled);
    }

    public synchronized boolean isVoiceMetricsCalories() {
        return settings.isVoiceMetricsCalories();
    }

    public synchronized void setVoiceMetricsDuration(boolean isEnabled) {
        settings.setVoiceMetricsDuration(isEnabled);
    }

    public synchronized boolean isVoiceMetricsDuration() {
        return settings.isVoiceMetricsDuration();
    }

    public synchronized void setVoiceMetricsHeartRate(boolean isEnabled) {
        settings.setVoiceMetricsHeartRate(isEnabled);
    }

    public synchronized boolean isVoiceMetricsHeartRate() {
        return settings.isVoiceMetricsHeartRate();
    }

    public synchronized void setVoiceMetricsHeartRateAvg(boolean isEnabled) {
        settings.setVoiceMetricsHeartRateAvg(isEnabled);
    }

    public synchronized boolean isVoiceMetricsHeartRateAvg() {
        return settings.isVoiceMetricsHeartRateAvg();
    }

    public synchronized void setVoiceMetricsHeartRateMax(boolean isEnabled) {
        settings.setVoiceMetricsHeartRateMax(isEnabled);
    }

    public synchronized boolean isVoiceMetricsHeartRateMax() {
        return settings.isVoiceMetricsHeartRateMax();
    }

    public synchronized void setVoiceMetricsHeartRateZone(boolean isEnabled) {
        settings.setVoiceMetricsHeartRateZone(isEnabled);
    }

    public synchronized boolean isVoiceMetricsHeartRateZone() {
        return settings.isVoiceMetricsHeartRateZone();
    }

    /**
     * The formula is stored first because getDefaultMaxHeartRate reads it. A and B clear the
     * manual value and store the computed one. Any other formula keeps a positive manual value or
     * seeds it with the computed one. Both calculators are rebuilt afterwards.
     */
    public synchronized void setMaxHeartRateFormula(MaxHeartRateFormula maxHeartRateFormula) {
        settings.setMaxHeartRateFormula(maxHeartRateFormula);

        if (maxHeartRateFormula == MaxHeartRateFormula.A || maxHeartRateFormula == MaxHeartRateFormula.B) {
            settings.setManualMaxHeartRate(0);
            settings.setMaxHeartRate(getDefaultMaxHeartRate());
        } else if (settings.getManualMaxHeartRate() <= 0) {
            settings.setManualMaxHeartRate(getDefaultMaxHeartRate());
        }
        updateCalculators();
    }

    public synchronized MaxHeartRateFormula getMaxHeartRateFormula() {
        return settings.getMaxHeartRateFormula();
    }

    /**
     * Does not rebuild calculators; they take only max and resting heart rate.
     */
    public synchronized void setIntensityFormula(HeartRateIntensityFormula intensityFormula) {
        settings.setIntensityFormula(intensityFormula);
    }

    public synchronized HeartRateIntensityFormula getIntensityFormula() {
        return settings.getIntensityFormula();
    }

    public synchronized void setShowIntensityInHalo(boolean isEnabled) {
        settings.setShowIntensityInHalo(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean isShowIntensityInHalo() {
        return settings.isShowIntensityInHalo();
    }

    public synchronized void setShowIntensityInZoneChart(boolean isEnabled) {
        settings.setShowIntensityInZoneChart(isEnabled);
        settings.saveSettings();
    }

    public synchronized boolean isShowIntensityInZoneChart() {
        return settings.isShowIntensityInZoneChart();
    }

    /**
     * Rebuilding makes customZones pick up the stored starts when this is turned on. When it is
     * turned off, customZones holds only its computed starts.
     */
    public synchronized void setCustomHrZonesEnabled(boolean isEnabled) {
        settings.setCustomHrZonesEnabled(isEnabled);
        updateCalculators();
    }

    public synchronized boolean isCustomHrZonesEnabled() {
        return settings.isCustomHrZonesEnabled();
    }

    /**
     * Maps each zone to index 1 through 5. Any other zone value is ignored.
     */
    public synchronized void setZoneStart(WorkoutZone zone, int zoneStart) {
        switch (zone) {
            case WARM_UP:
                setZoneStartByIndex(1, zoneStart);
                break;
            case FITNESS:
                setZoneStartByIndex(2, zoneStart);
                break;
            case ENDURANCE:
                setZoneStartByIndex(3, zoneStart);
                break;
            case HARDCORE:
                setZoneStartByIndex(4, zoneStart);
                break;
            case RED_LINE:
                setZoneStartByIndex(5, zoneStart);
                break;
        }
    }

    /**
     * Writes both the stored value and the live customZones calculator, so the change applies
     * without a rebuild. Indexes outside 1 to 5 do nothing. Nothing is saved.
     */
    public synchronized void setZoneStartByIndex(int zoneIndex, int zoneStartHr) {
        switch (zoneIndex) {
            case 1:
                settings.setHrZone1Start(zoneStartHr);
                customZones.setZoneStart(WorkoutZone.WARM_UP, zoneStartHr);
                break;
            case 2:
                settings.setHrZone2Start(zoneStartHr);
                customZones.setZoneStart(WorkoutZone.FITNESS, zoneStartHr);
                break;
            case 3:
                settings.setHrZone3Start(zoneStartHr);
                customZones.setZoneStart(WorkoutZone.ENDURANCE, zoneStartHr);
                break;
            case 4:
                settings.setHrZone4Start(zoneStartHr);
                customZones.setZoneStart(WorkoutZone.HARDCORE, zoneStartHr);
                break;
            case 5:
                settings.setHrZone5Start(zoneStartHr);
                customZones.setZoneStart(WorkoutZone.RED_LINE, zoneStartHr);
                break;
        }
    }

    /**
     * Any index outside 1 to 5 returns zone 1's stored start.
     */
    public synchronized int getStoredZoneStartByIndex(int zoneIndex) {
        int retVal = 0;

        switch (zoneIndex) {
            case 1:
                retVal = settings.getHrZone1Start();
                break;
            case 2:
                retVal = settings.getHrZone2Start();
                break;
            case 3:
                retVal = settings.getHrZone3Start();
                break;
            case 4:
                retVal = settings.getHrZone4Start();
                break;
            case 5:
                retVal = settings.getHrZone5Start();
                break;
            default:
                retVal = settings.getHrZone1Start();
                break;
        }
        return retVal;
    }

    /**
     * Same mapping as above, keyed by zone. Any other zone value reads zone 1.
     */
    public synchronized int getStoredZoneStart(WorkoutZone workoutZone) {
        int retVal = 0;

        switch (workoutZone) {
            case WARM_UP:
                retVal = settings.getHrZone1Start();
                break;
            case FITNESS:
                retVal = settings.getHrZone2Start();
                break;
            case ENDURANCE:
                retVal = settings.getHrZone3Start();
                break;
            case HARDCORE:
                retVal = settings.getHrZone4Start();
                break;
            case RED_LINE:
                retVal = settings.getHrZone5Start();
                break;
            default:
                retVal = settings.getHrZone1Start();
                break;
        }
        return retVal;
    }

    /**
     * Reads the computed calculator regardless of the custom flag. Any index outside 1 to 5 gives
     * the warm-up start.
     */
    public synchronized int getCalculatedZoneStart(int zoneIndex) {
        int retVal = 0;

        switch (zoneIndex) {
            case 1:
                retVal = defaultZones.getZoneStart(WorkoutZone.WARM_UP);
                break;
            case 2:
                retVal = defaultZones.getZoneStart(WorkoutZone.FITNESS);
                break;
            case 3:
                retVal = defaultZones.getZoneStart(WorkoutZone.ENDURANCE);
                break;
            case 4:
                retVal = defaultZones.getZoneStart(WorkoutZone.HARDCORE);
                break;
            case 5:
                retVal = defaultZones.getZoneStart(WorkoutZone.RED_LINE);
                break;
            default:
                retVal = defaultZones.getZoneStart(WorkoutZone.WARM_UP);
                break;
        }
        return retVal;
    }

    /**
     * Returns the map of whichever calculator is active under the custom flag.
     */
    public synchronized Map<WorkoutZone, Integer> getZoneStarts() {
        return isCustomHrZonesEnabled() ? customZones.getZoneStartMap() : defaultZones.getZoneStartMap();
    }

    /**
     * Covers every WorkoutZone value. A value outside the five named zones falls to zone 1's label
     * through getZoneLabelFor.
     */
    public synchronized Map<WorkoutZone, String> getZoneLabels() {
        Map<WorkoutZone, String> retVal = new HashMap<WorkoutZone, String>();

        for (WorkoutZone z : WorkoutZone.values()) {
            retVal.put(z, getZoneLabelFor(z));
        }
        return retVal;
    }

    /**
     * Indexes outside 1 to 5 are ignored.
     */
    public synchronized void setZoneLabel(int zoneIndex, String zoneLabel) {
        switch (zoneIndex) {
            case 1:
                settings.setHrZone1Name(zoneLabel);
                break;
            case 2:
                settings.setHrZone2Name(zoneLabel);
                break;
            case 3:
                settings.setHrZone3Name(zoneLabel);
                break;
            case 4:
                settings.setHrZone4Name(zoneLabel);
                break;
            case 5:
                settings.setHrZone5Name(zoneLabel);
                break;
        }
    }

    /**
     * May return null when no name was ever stored; getZoneLabel handles that case.
     */
    public synchronized String getStoredZoneLabel(int zoneIndex) {
        String retVal = null;

        switch (zoneIndex) {
            case 1:
                retVal = settings.getHrZone1Name();
                break;
            case 2:
                retVal = settings.getHrZone2Name();
                break;
            case 3:
                retVal = settings.getHrZone3Name();
                break;
            case 4:
                retVal = settings.getHrZone4Name();
                break;
            case 5:
                retVal = settings.getHrZone5Name();
                break;
            default:
                retVal = settings.getHrZone1Name();
                break;
        }
        return retVal;
    }

    /**
     * Localized names from string resources, with warm-up for any unknown index.
     */
    public synchronized String getDefaultZoneLabel(int zoneIndex) {
        String retVal = "";

        switch (zoneIndex) {
            case 1:
                retVal = resources.getString(R.string.workout_zone_warmup);
                break;
            case 2:
                retVal = resources.getString(R.string.workout_zone_fitness);
                break;
            case 3:
                retVal = resources.getString(R.string.workout_zone_endurance);
                break;
            case 4:
                retVal = resources.getString(R.string.workout_zone_hardcore);
                break;
            case 5:
                retVal = resources.getString(R.string.workout_zone_red_line);
                break;
            default:
                retVal = resources.getString(R.string.workout_zone_warmup);
                break;
        }
        return retVal;
    }

    public synchronized int getZoneStart(int zoneIndex) {
        return isCustomHrZonesEnabled() ? getStoredZoneStartByIndex(zoneIndex) : getCalculatedZoneStart(zoneIndex);
    }

    /**
     * With custom zones on, a missing stored name is replaced by the default and written back, but
     * not saved. For index 9, zone 1's stored name is read; if it is null, the warm-up default is
     * returned and setZoneLabel(9, …) changes nothing.
     */
    public synchronized String getZoneLabel(int zoneIndex) {
        String retVal = "";

        if (isCustomHrZonesEnabled()) {
            retVal = getStoredZoneLabel(zoneIndex);

            if (retVal == null) {
                retVal = getDefaultZoneLabel(zoneIndex);
                setZoneLabel(zoneIndex, retVal);
            }
        } else {
            retVal = getDefaultZoneLabel(zoneIndex);
        }
        return retVal;
    }

    public synchronized String getZoneLabelFor(WorkoutZone workoutZone) {
        String retVal = "";

        switch (workoutZone) {
            case WARM_UP:
                retVal = getZoneLabel(1);
                break;
            case FITNESS:
                retVal = getZoneLabel(2);
                break;
            case ENDURANCE:
                retVal = getZoneLabel(3);
                break;
            case HARDCORE:
                retVal = getZoneLabel(4);
                break;
            case RED_LINE:
                retVal = getZoneLabel(5);
                break;
            default:
                retVal = getZoneLabel(1);
                break;
        }
        return retVal;
    }

    /**
     * Reads the flag from settings directly; this gives the same value as isCustomHrZonesEnabled.
     */
    public synchronized WorkoutZone getZoneForHeartRate(int currentHeartRate) {
        return settings.isCustomHrZonesEnabled() ? customZones.getZoneForHr(currentHeartRate) : defaultZones.getZoneForHr(currentHeartRate);
    }

    private float getAgeInYears() {
        Date birthDay = settings.getBirthday();
        return (birthDay != null) ? Utils.getAgeInYears(birthDay) : 0;
    }

    /**
     * Any age of 1 year or less, including the 0 given when no birthday is set, uses the fixed
     * default instead of the formula.
     */
    private int getDefaultMaxHeartRate() {
        float age = getAgeInYears();
        return (age > 1) ? Utils.calcMaxHeartRate(age, settings.getMaxHeartRateFormula()) : MotifitConstants.DEFAULT_USER_MAX_HEART_RATE;
    }

    /**
     * Builds and returns a profile without assigning it to the userData field or saving it. When
     * logged in, it starts from defaults, and membership becomes FREE only when the workout count
     * is above 3. Otherwise every local setting is copied, so values chosen before sign-in carry
     * over.
     */
    public UserProfile createUserData(ParseUser user, String profileName) {
        UserProfile userData = new UserProfile(user, profileName);

        if (isLoggedIn() || localSettings == null) {
            Timber.d("createNewUserDataObject(): using default values.");
            userData.setDefaults();

            if (minLengthWorkoutCount > 3) {
                userData.setMembershipType(MembershipTypeAndroid.FREE);
            }
        } else {
            Timber.d("createNewUserDataObject(): copying values from user prefs (default local user).");
            userData.setMembershipType(localSettings.getMembershipType());
            userData.setMembershipOrderId(localSettings.getMembershipOrderId());
            userData.setGoogleFitEnabled(localSettings.isGoogleFitEnabled());

            userData.setPreferredSensor(localSettings.getPreferredSensor());
            userData.setMale(localSettings.isMale());
            userData.setBirthday(localSettings.getBirthday());
            userData.setMetric(localSettings.isMetric());
            userData.setWeight(localSettings.getWeight());
            userData.setRestingHeartRate(localSettings.getRestingHeartRate());
            // Both the computed and the manual max heart rate are copied, so isMaxHeartRateAuto
            // gives the same answer on the new profile.
            userData.setMaxHeartRate(localSettings.getMaxHeartRate());
            userData.setManualMaxHeartRate(localSettings.getManualMaxHeartRate());
            userData.setMaxHeartRateFormula(localSettings.getMaxHeartRateFormula());
            userData.setIntensityFormula(localSettings.getIntensityFormula());

            userData.setAutoLockEnabled(localSettings.isAutoLockEnabled());
            userData.setScreenLockEnabled(localSettings.isScreenLockEnabled());
            userData.setBarGraphUpdateRate(localSettings.getBarGraphUpdateRate());
            userData.setGraphFilterLevel(localSettings.getGraphFilterLevel());
            userData.setKcalCorrection(localSettings.getKcalCorrection());
            userData.setGivenFeedback(localSettings.hasGivenFeedback());
            userData.setReportedProblem(localSettings.hasReportedProblem());
            userData.setLiked(localSettings.hasLiked());
            userData.setRated(localSettings.hasRated());
            userData.setVoiceFeedbackEnabled(localSettings.isVoiceFeedbackEnabled());
            userData.setVoiceFeedbackVolume(localSettings.getVoiceFeedbackVolume());
            userData.setVoiceTriggerHrZoneChange(localSettings.isVoiceTriggerHrZoneChange());
            userData.setVoiceTriggerMinutesEnabled(localSettings.isVoiceTriggerMinutesEnabled());
            userData.setVoiceTriggerMinutes(localSettings.getVoiceTriggerMinutes());
            userData.setVoiceMetricsCalories(localSettings.isVoiceMetricsCalories());
            userData.setVoiceMetricsDuration(localSettings.isVoiceMetricsDuration());
            userData.setVoiceMetricsHeartRate(localSettings.isVoiceMetricsHeartRate());
            userData.setVoiceMetricsHeartRateAvg(localSettings.isVoiceMetricsHeartRateAvg());
            userData.setVoiceMetricsHeartRateMax(localSettings.isVoiceMetricsHeartRateMax());
            userData.setVoiceMetricsHeartRateZone(localSettings.isVoiceMetricsHeartRateZone());
            userData.setCustomHrZonesEnabled(localSettings.isCustomHrZonesEnabled());

            userData.setHrZone1Start(localSettings.getHrZone1Start());
            userData.setHrZone2Start(localSettings.getHrZone2Start());
            userData.setHrZone3Start(localSettings.getHrZone3Start());
            userData.setHrZone4Start(localSettings.getHrZone4Start());
            userData.setHrZone5Start(localSettings.getHrZone5Start());

            userData.setHrZone1Name(localSettings.getHrZone1Name());
            userData.setHrZone2Name(localSettings.getHrZone2Name());
            userData.setHrZone3Name(localSettings.getHrZone3Name());
            userData.setHrZone4Name(localSettings.getHrZone4Name());
            userData.setHrZone5Name(localSettings.getHrZone5Name());
        }
        return userData;
    }

    /**
     * Uses the settings just loaded, so it must run after the active store is chosen.
     */
    private void createDefaultCalculator() {
        defaultZones = new WorkoutZoneCalculator(getEffectiveMaxHeartRate(), getRestingHeartRate());
    }

    /**
     * Copies the stored zone starts into a fresh custom calculator, then checks them. Any start of
     * 0, or one not above the zone before it, triggers a full reset from the computed defaults.
     * For example, 100, 120, 140, 130, 170 resets at the fourth zone. customZones must be built
     * before the reset, because resetZoneStarts writes through setZoneStartByIndex into it.
     */
    private void initZoneCalculators() {
        boolean doReset = false;
        int lastZoneStart = 0;
        int zoneStart = 0;
        int i = 1;

        // Built from the current effective max and resting heart rate, then overwritten with the
        // stored starts.
        customZones = new WorkoutZoneCalculator(getEffectiveMaxHeartRate(), getRestingHeartRate());

        // A zone value outside the five named zones reads zone 1's stored start through
        // getStoredZoneStart's default.
        for (WorkoutZone z : WorkoutZone.values()) {
            customZones.setZoneStart(z, getStoredZoneStart(z));
        }

        // Check to see if the stored zone starts have been corrupted.
        while ( i <= 5 && !doReset) {
            zoneStart = getStoredZoneStartByIndex(i);
            doReset = (zoneStart == 0 || zoneStart <= lastZoneStart);
            lastZoneStart = zoneStart;
            i++;
        }

        if ( doReset) {
            resetZoneStarts();
        }
    }

    /**
     * Computes a fresh set of starts from the current max and resting heart rate and writes them
     * through setZoneStart into both settings and customZones. It saves nothing and leaves the
     * custom-zones flag unchanged.
     */
    public void resetZoneStarts() {
        int effectiveMaxHr = getEffectiveMaxHeartRate();
        int restingHeartRate = getRestingHeartRate();
        WorkoutZoneCalculator newZones = new WorkoutZoneCalculator(effectiveMaxHr, restingHeartRate);

        setZoneStart(WorkoutZone.WARM_UP, newZones.getZoneStart(WorkoutZone.WARM_UP));
        setZoneStart(WorkoutZone.FITNESS, newZones.getZoneStart(WorkoutZone.FITNESS));
        setZoneStart(WorkoutZone.ENDURANCE, newZones.getZoneStart(WorkoutZone.ENDURANCE));
        setZoneStart(WorkoutZone.HARDCORE, newZones.getZoneStart(WorkoutZone.HARDCORE));
        setZoneStart(WorkoutZone.RED_LINE, newZones.getZoneStart(WorkoutZone.RED_LINE));
    }

    /**
     * Plain-text summary for display or reports. Calling getKcalCorrection here may rewrite an
     * out-of-range stored value. Volume is shown truncated to a whole percent, so 0.755 prints as
     * 75%. Google Fit shows as disabled whenever the user is logged out.
     */
    public String describeUser() {
        StringBuilder sb = new StringBuilder();
        sb.append("User Information:\n");
        sb.append("--------------------------------\n");
        sb.append(String.format("Account: %s\n", getUsername()));
        sb.append(String.format("Membership: %s\n", getMembership()));
        sb.append(String.format("Google Fit: %s\n", isGoogleFitEnabled() ? "enabled" : "disabled"));
        sb.append(String.format("Screen lock: %s\n", isScreenLock() ? "enabled" : "disabled"));
        sb.append(String.format("Workout lock: %s\n", isWorkoutLocked() ? "enabled" : "disabled"));
        sb.append(String.format("Voice feedback: %s\n", isVoiceFeedback() ? "enabled" : "disabled"));
        sb.append(String.format("Volume: %s%%\n", (int) (getVolume() * 100)));
        sb.append(String.format("Graph update: %s\n", getGraphUpdate()));
        sb.append(String.format("Graph filter: %s\n", getGraphFilter()));
        sb.append(String.format("kCal Correction: %s%%\n", (int) (getKcalCorrection() * 100)));
        sb.append(String.format("Max HR formula: %s\n", getMaxHeartRateFormula()));
        sb.append(String.format("Intensity formula: %s\n", getIntensityFormula()));
        sb.append(String.format("Custom HR zone: %s\n", isCustomHrZonesEnabled() ? "enabled" : "disabled"));
        return sb.toString();
    }

    /**
     * Replaces both calculators. customZones gets the stored starts only when custom zones are
     * enabled; otherwise it keeps its computed starts.
     */
    private void updateCalculators() {
        defaultZones = new WorkoutZoneCalculator(getEffectiveMaxHeartRate(), getRestingHeartRate());
        customZones = new WorkoutZoneCalculator(getEffectiveMaxHeartRate(), getRestingHeartRate());

        if (settings.isCustomHrZonesEnabled()) {
            customZones.setZoneStart(WorkoutZone.WARM_UP, settings.getHrZone1Start());
            customZones.setZoneStart(WorkoutZone.FITNESS, settings.getHrZone2Start());
            customZones.setZoneStart(WorkoutZone.ENDURANCE, settings.getHrZone3Start());
            customZones.setZoneStart(WorkoutZone.HARDCORE, settings.getHrZone4Start());
            customZones.setZoneStart(WorkoutZone.RED_LINE, settings.getHrZone5Start());
        }
    }
}

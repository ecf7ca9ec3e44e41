package co.lantavio.motifit;

import android.support.multidex.MultiDexApplication;

import co.lantavio.motifit.cloud.AndroidWorkoutLog;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.data.LogWriter;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.helpers.RemoteLogTree;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;

import timber.log.Timber;

public class MotiFitApplication extends MultiDexApplication {

    private UserDataManager dataManager;
    private Tracker tracker;
    /**
     * These flags are held only in memory, so each new process starts fresh, with the TTS data
     * unchecked.
     */
    private boolean freshStart = true;
    private boolean ttsDataChecked = false;
    private boolean usingDebugParseTables;

    @Override
    public void onCreate() {
        super.onCreate();

        initParse();

        // Initialize singleton log writer
        LogWriter.INSTANCE.setContentResolver(getContentResolver());

        // Initialize data manager
        dataManager = new UserDataManager(this);

        // Setup remote logger
        Timber.plant(new RemoteLogTree(dataManager));
    }

    /**
     * Obtain a default data manager with a context
     * @return UserDataManager
     */
    public UserDataManager getDataManager() {
        return dataManager;
    }

    /**
     * Registers the Parse subclasses before Parse.initialize, as the SDK requires, and enables
     * revocable sessions only after the SDK is initialized.
     */
    private void initParse() {
        // Register parse models
        ParseObject.registerSubclass(UserProfile.class);
        ParseObject.registerSubclass(AndroidWorkoutLog.class);

        // Set default ACL for new Parse objects
        ParseACL.setDefaultACL(new ParseACL(), true);

        // Initialize Parse SDK with its local datastore
        String CLIENT_KEY = replaceUnderscoreChars("YourParseClientKeyStart") + replaceBangHashChars("YourParseClientKeyEnd");
        String APPLICATION_ID = replaceUnderscoreChars("YourParseApplicationIdStart") + replaceBangHashChars("YourParseApplicationIdEnd");
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(APPLICATION_ID)
                .clientKey(CLIENT_KEY)
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build()
        );

        // Setup Parse user authentication
        ParseUser.enableRevocableSessionInBackground();

        usingDebugParseTables = false;
    }

    /**
     * Fetch Google Analytics tracker instance
     * @return Tracker
     */
    public synchronized Tracker getTracker() {
        // Synchronized lazy creation means concurrent callers always share a single tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    public boolean isFreshStart() {
        return freshStart;
    }

    public void setFreshStart(boolean enabled) {
        freshStart = enabled;
    }

    /**
     * Return whether or not the debug Parse tables are used
     * @return boolean
     */
    public boolean isUsingDebugParseTables() {
        return usingDebugParseTables;
    }

    /**
     * Return whether or not the text-to-speech data check passed.
     * @return boolean
     */
    public boolean isTtsDataChecked() {
        return ttsDataChecked;
    }

    /**
     * Set the text-to-speech data check state
     * @param checked whether or not the check passed
     */
    public void setTtsDataChecked(boolean checked) {
        this.ttsDataChecked = checked;
    }

    /**
     * Replace underscore and hyphen characters with a non-separator
     * @param replaceStr - String to replace
     * @return String
     */
    private String replaceUnderscoreChars(String replaceStr) {
        // Only '_' becomes 'Y' and '-' becomes '9'; a string containing neither is returned
        // unchanged.
        return replaceStr.replace("_", "Y").replace("-", "9");
    }

    /**
     * Replace special characters with a non-separator
     * @param replaceStr - String to replace
     * @return String
     */
    private String replaceBangHashChars(String replaceStr) {
        // Only '!' becomes 'H' and '#' becomes 'D'; every other character passes through.
        return replaceStr.replace("!", "H").replace("#", "D");
    }
}

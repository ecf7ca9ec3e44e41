/*
 * Drives a watch workout screen: it reads user settings and display toggles from shared
 * preferences, takes workout data from a local broadcast, and has registered WorkoutDataListener
 * objects redraw every 500 ms while interactive, or on each ambient update. In onResume a
 * GoogleApiClient connects, and a capability query then picks the first nearby node that offers
 * workout control. That node id is the only destination for sendMessage, so pause and resume taps,
 * debug logs and analytics are dropped until it is set. Losing the node shows a dialog that
 * finishes the activity. A completed update for the matching phone workout opens
 * WearDetailsActivity.
 */
package co.lantavio.motifit.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;

import co.lantavio.motifit.R;
import co.lantavio.motifit.adapter.WorkoutPagerAdapter;
import co.lantavio.motifit.callback.WorkoutDataListener;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class WearWorkoutActivity extends WearableActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        CapabilityApi.CapabilityListener {

    /**
     * Inner (non-static) class so it can write mWorkoutData and call goToWorkoutDetails on the
     * enclosing activity; onCreate registers it and onDestroy unregisters it.
     */
    public class WorkoutMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message kind comes from an extra, not from intent.getAction(), because the
            // filter matches only the generic ACTION_SEND action.
            String action = intent.getStringExtra("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED");
            byte[] payload = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");

            switch(action) {
                case "co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_UPDATE":
                    if(payload != null) {
                        String json = new String(payload);
                        // Every data-update payload replaces mWorkoutData before the id check, so
                        // updates for other workouts are stored too. Listeners pick up the new
                        // data on their next poll, not here.
                        mWorkoutData = WorkoutDataWearMessage.fromJson(json);

                        // Only a completed update for this activity's workout, when it was opened
                        // with ARG_WORKOUT_IS_ON_PHONE true, leads on; e.g. a completed update for
                        // id 7 does nothing when mWorkoutId is 12.
                        if(mWorkoutData != null && mIsOnPhone
                                    && mWorkoutData.WorkoutId == mWorkoutId
                                    && mWorkoutData.IsCompleted) {

                            goToWorkoutDetails();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * notifyListeners walks this list on the main thread, so adding or removing a listener from
     * inside onDataUpdated would throw ConcurrentModificationException.
     */
    private final List<WorkoutDataListener> dataListeners = new LinkedList<>();

    private UserSettings mUserSettings;
    private WorkoutDataWearMessage mWorkoutData;

    private GoogleApiClient mApiClient;

    private WorkoutMessageReceiver mMessageReceiver;

    private Handler mHandler;

    private GridViewPager mPager;

    private SharedPreferences mSharedPreferences;

    /**
     * Running count of workouts finished under FREE membership, loaded in onCreate and written
     * back by goToWorkoutDetails.
     */
    private int mTotalNumberFreeWorkouts;

    private Map<WorkoutZone,Integer> mWorkoutZoneColors = new HashMap<>();
    /**
     * Built by initZoneInfos from the names in mUserSettings plus color resources; getZoneName and
     * getZoneColor look zones up here.
     */
    private Map<WorkoutZone,WorkoutZoneInfo> mWorkoutZoneInfos;

    private boolean mShowIntensityHalo;
    private boolean mShowIntensityZone;

    /**
     * Stays -1 when the launching intent has no ARG_WORKOUT_ID extra; each update's WorkoutId is
     * compared against it.
     */
    private long mWorkoutId;
    private boolean mIsOnPhone;

    /**
     * Null until a capability check finds a nearby node, and reset to null by
     * showConnectionLostDialog; sendMessage sends nothing while it is null.
     */
    private String mPhoneNodeId = null;

    /**
     * Set once the details screen is started and never cleared, so repeated completed updates
     * start WearDetailsActivity only once.
     */
    private boolean mGoingToDetailsActivity = false;

    /**
     * Field initializers run before onCreate, so this default is in place when loadUserSettings
     * passes it into UserSettings; it is never read from preferences.
     */
    private int mRestingHeartRate = MotifitConstants.DEFAULT_USER_RESTING_HEART_RATE;

    private int mSharingVersion = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");

        // Must come first, because loadUserSettings and the flag reads below all use
        // mSharedPreferences.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mTotalNumberFreeWorkouts = mSharedPreferences.getInt("PREFS_TOTAL_NUM_FREE_WORKOUTS",0);
        mShowIntensityHalo = mSharedPreferences.getBoolean("PREFS_WATCH_SHOW_INTENSITY_HALO_KEY",false);
        mShowIntensityZone = mSharedPreferences.getBoolean("PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY",false);

        // Settings load before initZoneInfos, which reads mUserSettings.WorkoutZoneNames.
        mUserSettings = loadUserSettings();
        Timber.d("mUserSettings: %s", mUserSettings);

        Intent intent = getIntent();
        mWorkoutId = intent.getLongExtra("ARG_WORKOUT_ID", -1);
        mIsOnPhone = intent.getBooleanExtra("ARG_WORKOUT_IS_ON_PHONE",false);

        // No node id is known yet, so this log and the next are only written to Timber and never
        // reach the phone.
        logDebug("WA -"+" start: "+mWorkoutId+", "+mIsOnPhone);
        logDebug(String.format("WA - user settings: %s, %f, %s", mUserSettings.AccountName,
                Float.valueOf(mUserSettings.Age), mUserSettings.Membership));

        setContentView(R.layout.activity_wear_workout);

        // Turns on the onEnterAmbient, onUpdateAmbient and onExitAmbient callbacks below.
        setAmbientEnabled();

        initZoneInfos(getResources());

        // Created on the main thread, so the polling task and every listener callback run on the
        // UI thread.
        mHandler = new Handler();

        // Setup to receive workout progress updates from the phone
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        mMessageReceiver = new WorkoutMessageReceiver();
        // Only local broadcasts with action ACTION_SEND reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, messageFilter);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub_workout);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // The round layout is told apart from the square one by whether frameLayoutRound
                // exists in the inflated view.
                final boolean round = findViewById(R.id.frameLayoutRound) != null;

                mPager = (GridViewPager) findViewById(R.id.pager);
                // mPager is assigned only after the stub inflates, so it is null until then.
                mPager.setAdapter(new WorkoutPagerAdapter(getFragmentManager(), round));

                DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.pageIndicator);
                dotsPageIndicator.setPager(mPager);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureApiConnected();

        // Delay 0 makes the first redraw happen right away; onPause removes this loop again.
        mHandler.postDelayed(createPollingTask(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token clears every pending post, which stops the self-rescheduling polling task.
        mHandler.removeCallbacksAndMessages(null);
        // The client object is kept after disconnecting, so the next ensureApiConnected reuses it.
        if(mApiClient != null)
            mApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        if(mApiClient != null)
            mApiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    public void onEnterAmbient(Bundle bundle) {
        super.onEnterAmbient(bundle);

        // Stop the app from updating the UI
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        // Restarts the 500 ms loop that onEnterAmbient removed.
        mHandler.postDelayed(createPollingTask(), 0);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        // In ambient mode this is the only redraw, and listeners receive isAmbient() as true.
        notifyListeners();
    }

    /* GoogleApiClient.ConnectionCallbacks */
    @Override
    public void onConnected(Bundle bundle) {
        logDebug("WA - WearApi connected");

        // ensureApiConnected may call this directly when the client is already connected, so the
        // phone check runs again on every resume.
        Wearable.CapabilityApi.addCapabilityListener(mApiClient, this, "motifit_workout_control");

        checkPhoneConnection();
    }

    /* GoogleApiClient.OnConnectionFailedListener */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logDebug("WA - WearApi connection failed: "+connectionResult);

        // Only API_UNAVAILABLE ends the screen; other failure codes are just logged.
        if(connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            showConnectionLostDialog();
        }
    }

    /* GoogleApiClient.ConnectionCallbacks */
    @Override
    public void onConnectionSuspended(int cause) {
        logDebug("WA - WearApi connection suspended: "+cause);
    }

    /* CapabilityApi.CapabilityListener */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Timber.d("onCapabilityChanged() called with: capabilityInfo = %s", capabilityInfo);

        handleCapabilityChange(capabilityInfo);
    }

    /**
     * No duplicate check: a listener added twice is notified twice per tick.
     */
    public void addListener(WorkoutDataListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void removeListener(WorkoutDataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    /**
     * The counter and analytics run on every call, while only the first call starts the details
     * screen. For example, a FREE member with a stored count of 19 moves to 20 and sends
     * WatchMonFreeWorkout20.
     */
    public void goToWorkoutDetails() {
        logDebug("WA - go to details");

        Timber.d("WEAR - goToWorkoutDetailsActivity(): workoutId = %s, isOnPhone = %s, mGoingToDetailsActivity = %s", mWorkoutId, mIsOnPhone, mGoingToDetailsActivity);
        if(mUserSettings.Membership == MembershipTypeAndroid.FREE) {
            mTotalNumberFreeWorkouts++;
        }
        // The count is written back even when it did not change, so the stored value always
        // matches the field.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("PREFS_TOTAL_NUM_FREE_WORKOUTS", mTotalNumberFreeWorkouts);
        editor.apply();

        logAnalytics(mUserSettings.Membership.toString() + "WatchMonWorkout");
        if(mTotalNumberFreeWorkouts == 20){
            logAnalytics("WatchMonFreeWorkout20");
        } else if(mTotalNumberFreeWorkouts == 100) {
            logAnalytics("WatchMonFreeWorkout100");
        }
        if (!mGoingToDetailsActivity) {
            mGoingToDetailsActivity = true;
            Intent intent = new Intent(this, WearDetailsActivity.class);
            // Clearing the task finishes this activity, so Back from the details screen does not
            // return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ARG_WORKOUT_DETAILS", mWorkoutData);
            // The average zone's name is resolved here from mWorkoutZoneInfos and passed along
            // with the data.
            intent.putExtra("ARG_WORKOUT_AVG_ZONE_NAME", getZoneName(mWorkoutData.AverageZone));
            startActivity(intent);
        }
    }

    public void sendPause() {
        logDebug("WA - pause tapped");
        // Sent with no payload; dropped with an error log if no phone node is known.
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_PAUSE, null);
    }

    public void sendResume() {
        logDebug("WA - resume tapped");
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_RESUME, null);
    }

    public Map<WorkoutZone, String> getWorkoutZoneNames() {
        return mUserSettings.WorkoutZoneNames;
    }

    public String getZoneName(WorkoutZone zone) {
        // zone must be one of the five keys filled by initZoneInfos; any other value, including
        // null, makes get return null and this call throws.
        return mWorkoutZoneInfos.get(zone).getName();
    }

    public int getZoneColor(WorkoutZone zone) {
        return mWorkoutZoneInfos.get(zone).getColor();
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public WorkoutDataWearMessage getWorkoutData() {
        return mWorkoutData;
    }

    public boolean isShowIntensityHalo() {
        return mShowIntensityHalo;
    }

    /**
     * Flips the flag, saves it with apply (which writes asynchronously), and returns the new
     * value.
     */
    public boolean toggleIntensityHalo() {
        mShowIntensityHalo = !mShowIntensityHalo;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("PREFS_WATCH_SHOW_INTENSITY_HALO_KEY", mShowIntensityHalo);
        editor.apply();

        return mShowIntensityHalo;
    }

    public boolean isShowIntensityZone() {
        return mShowIntensityZone;
    }

    public boolean toggleIntensityZone() {
        mShowIntensityZone = !mShowIntensityZone;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("PREFS_WATCH_SHOW_INTENSITY_ZONE_KEY", mShowIntensityZone);
        editor.apply();

        return mShowIntensityZone;
    }

    /**
     * The client is built once; if it is already connected, onConnected is called by hand, because
     * connect() would not call it again. A client that is still connecting is left alone, so no
     * second connect is started.
     */
    private void ensureApiConnected() {
        if(mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                    .addApi(Wearable.API)
                    .build();
        }

        if(mApiClient.isConnected()) {
            onConnected((Bundle)null);
        } else {
            if(!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
        }
    }

    private void checkPhoneConnection() {
        // FILTER_REACHABLE limits the answer to nodes that can be reached right now.
        PendingResult<CapabilityApi.GetCapabilityResult> pendingCapability = Wearable.CapabilityApi.getCapability(mApiClient,
                "motifit_workout_control", CapabilityApi.FILTER_REACHABLE);

        // A null pending result is handled the same way as a failed lookup: the dialog is shown.
        if(pendingCapability != null) {
            pendingCapability.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                @Override
                public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
                    if(capabilityResult.getStatus().isSuccess()) {
                        logDebug("WA - phone is connected");
                        // A successful lookup can still list no nearby node;
                        // handleCapabilityChange decides that case.
                        handleCapabilityChange(capabilityResult.getCapability());
                    } else {
                        logDebug("WA - phone not connected");
                        showConnectionLostDialog();
                    }
                }
            });
        } else {
            logDebug("WA - phone result null");
            showConnectionLostDialog();
        }
    }

    private void handleCapabilityChange(CapabilityInfo capabilityInfo) {
        Timber.d("handleCapabilityChange(): name = %s, node count = %s", capabilityInfo.getName(), capabilityInfo.getNodes().size());

        // Always choose the first nearby node
        for (Node node : capabilityInfo.getNodes()) {
            Timber.d("- name = %s, nearby = %s", node.getDisplayName(), node.isNearby());
            if (node.isNearby()) {
                logDebug("WA - using phone: " + node.getDisplayName());

                // The loop stops at the first nearby node. Nodes that are reachable but not nearby
                // are skipped, and an empty node set falls through to the dialog.
                mPhoneNodeId = node.getId();
                return;
            }
        }
        logDebug("WA - cap change, no phone");
        showConnectionLostDialog();
    }

    private void showConnectionLostDialog() {
        // Clearing the node makes sendMessage drop everything from here on.
        mPhoneNodeId = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(WearWorkoutActivity.this);
        builder.setMessage(getString(R.string.wear_error_phone_connection_lost));
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming the dialog ends the workout screen.
                        WearWorkoutActivity.this.finish();
                    }
                });
        builder.show();
    }

    private void logDebug(String message) {
        Timber.d("WearWorkoutActivity.debugLog() called with: message = %s", message);

        // Every debug line is also sent to the phone, as the string's bytes in the platform
        // default charset.
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG, message.getBytes());
    }

    private void logAnalytics(String message) {
        Timber.d("WearWorkoutActivity.analyticsLog() called with: message = %s", message);
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS, message.getBytes());
    }

    private void sendMessage(final String path, final byte[] payload) {
        // The id is copied first, so the background thread uses the node known at call time even
        // if the field is cleared meanwhile.
        final String nodeId = mPhoneNodeId;
        if(nodeId != null) {
            // Each message gets its own thread, because await() blocks and must not run on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mApiClient,
                            nodeId, path, payload).await();
                    // A failed send is only logged; nothing retries it.
                    if (result.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID) {
                        Timber.e("Failed to send: %s", path);
                    }
                }
            }).start();
        } else {
            Timber.e("Not connected to phone. Failed to send: %s", path);
        }
    }

    /**
     * Pairs each of the five zones with its display name from mUserSettings and a fixed color
     * resource.
     */
    private void initZoneInfos(Resources resources) {
        mWorkoutZoneInfos = new HashMap<>();
        mWorkoutZoneInfos.put(WorkoutZone.WARM_UP, new WorkoutZoneInfo(mUserSettings.WorkoutZoneNames.get(WorkoutZone.WARM_UP),
                resources.getColor(R.color.zoneWarmUpColor)));
        mWorkoutZoneInfos.put(WorkoutZone.FITNESS, new WorkoutZoneInfo(mUserSettings.WorkoutZoneNames.get(WorkoutZone.FITNESS),
                resources.getColor(R.color.zoneFitnessColor)));
        mWorkoutZoneInfos.put(WorkoutZone.ENDURANCE, new WorkoutZoneInfo(mUserSettings.WorkoutZoneNames.get(WorkoutZone.ENDURANCE),
                resources.getColor(R.color.zoneEnduranceColor)));
        mWorkoutZoneInfos.put(WorkoutZone.HARDCORE, new WorkoutZoneInfo(mUserSettings.WorkoutZoneNames.get(WorkoutZone.HARDCORE),
                resources.getColor(R.color.zoneHardCoreColor)));
        mWorkoutZoneInfos.put(WorkoutZone.RED_LINE, new WorkoutZoneInfo(mUserSettings.WorkoutZoneNames.get(WorkoutZone.RED_LINE),
                resources.getColor(R.color.zoneRedLineColor)));
    }

    private void notifyListeners() {
        for (WorkoutDataListener dataListener : dataListeners) {
            // isAmbient() is passed so that each listener can pick how to draw.
            dataListener.onDataUpdated(isAmbient());
        }
    }

    private UserSettings loadUserSettings() {
        // Each key falls back to a default when it is missing; the stored weight is a float that
        // is widened to double.
        String accountName = mSharedPreferences.getString("PREFS_WATCH_ACCOUNT","");

        boolean isMale = mSharedPreferences.getBoolean("PREFS_IS_MALE",true);
        float age = mSharedPreferences.getFloat("PREFS_WATCH_AGE", MotifitConstants.DEFAULT_USER_AGE);
        double weightInPounds = mSharedPreferences.getFloat("PREFS_WEIGHT", MotifitConstants.DEFAULT_USER_WEIGHT_IN_POUNDS);
        boolean isMetric = mSharedPreferences.getBoolean("PREFS_IS_METRIC",false);
        int maxHeartRate = mSharedPreferences.getInt("PREFS_MAX_HEART_RATE", MotifitConstants.DEFAULT_USER_MAX_HEART_RATE);
        double kCalorieCorrectionFactor = mSharedPreferences.getFloat("PREFS_KCAL_CORRECTION", (float) MotifitConstants.DEFAULT_KCAL_CORRECTION);

        MembershipTypeAndroid membership = MembershipTypeAndroid.fromString(mSharedPreferences.getString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", ""));

        Map<WorkoutZone,String> workoutZoneNames = new HashMap<>();
        // A stored custom name overrides the resource string; e.g. with no
        // PREFS_CUSTOM_HR_ZONE1_NAME saved, WARM_UP uses R.string.workout_zone_warmup.
        workoutZoneNames.put(WorkoutZone.WARM_UP, mSharedPreferences.getString("PREFS_CUSTOM_HR_ZONE1_NAME", getResources().getString(R.string.workout_zone_warmup)));
        workoutZoneNames.put(WorkoutZone.FITNESS, mSharedPreferences.getString("PREFS_CUSTOM_HR_ZONE2_NAME", getResources().getString(R.string.workout_zone_fitness)));
        workoutZoneNames.put(WorkoutZone.ENDURANCE, mSharedPreferences.getString("PREFS_CUSTOM_HR_ZONE3_NAME", getResources().getString(R.string.workout_zone_endurance)));
        workoutZoneNames.put(WorkoutZone.HARDCORE, mSharedPreferences.getString("PREFS_CUSTOM_HR_ZONE4_NAME", getResources().getString(R.string.workout_zone_hardcore)));
        workoutZoneNames.put(WorkoutZone.RED_LINE, mSharedPreferences.getString("PREFS_CUSTOM_HR_ZONE5_NAME", getResources().getString(R.string.workout_zone_red_line)));

        // The resting rate comes from the field default, an empty map is passed, and the intensity
        // formula is always PERCENT_OF_MHR.
        return new UserSettings(accountName, isMale, age, weightInPounds, isMetric, maxHeartRate,
                mRestingHeartRate, kCalorieCorrectionFactor, membership, new HashMap<>(),
                workoutZoneNames, HeartRateIntensityFormula.PERCENT_OF_MHR);
    }

    /**
     * Each run notifies the listeners and then re-posts itself 500 ms later, about two redraws a
     * second, until removeCallbacksAndMessages clears it. Posting a second task without clearing
     * the first would run two loops at once.
     */
    private Runnable createPollingTask() {
        return new Runnable() {
            @Override
            public void run() {
                notifyListeners();

                mHandler.postDelayed(this, 500);
            }
        };
    }
}

/*
 * Entry screen on the watch. It sends users whose onboarding flag is unset to onboarding, shows an
 * upgrade prompt to FREE members, and otherwise looks for a workout running on the paired phone.
 * For other members it connects a GoogleApiClient on each resume and finds a nearby node with the
 * motifit_workout_control capability. It stores that node's id and starts a background thread that
 * asks the node for workout data every second. Workout updates arrive as local broadcasts in
 * WearMessageReceiver and pass through handleWorkoutStatus, which either opens WearWorkoutActivity
 * or switches to the open-on-phone prompt; a five-second DelayedConfirmationView also switches to
 * that prompt. phoneNodeId, pingRunning and workoutLaunched are shared between the UI thread and
 * the sender threads.
 */
package co.lantavio.motifit.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class WearMainActivity extends WearableActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, CapabilityApi.CapabilityListener
{
    /**
     * Built only for members who are not FREE, by initGoogleApi, so it stays null otherwise. Code
     * paths reachable by FREE members must not dereference it.
     */
    private GoogleApiClient mGoogleApiClient;

    private View mCheckingView;
    private View mStartWorkoutView;
    private View mUpgradeView;
    private DelayedConfirmationView mConfirmationView;
    private CircularButton mOpenOnPhoneButton;

    private WearMessageReceiver mReceiver;

    private MembershipTypeAndroid membership;
    /**
     * Id of the nearby phone node, or null when none is known. While it is null, sendMessage drops
     * messages and the ping thread sends nothing.
     */
    private String phoneNodeId = null;

    /**
     * Controls the single ping thread. getAndSet in startPingThread lets only one thread start,
     * and setting it to false ends the loop after its current sleep.
     */
    private AtomicBoolean pingRunning = new AtomicBoolean(false);
    /**
     * Set when a workout screen is launched and never cleared in this class. As a result,
     * handleWorkoutStatus opens WearWorkoutActivity at most once per instance, even when later
     * updates report the same active workout.
     */
    private AtomicBoolean workoutLaunched = new AtomicBoolean(false);
    /**
     * True while a Google Play services resolution activity is showing. onPause and onResume then
     * leave the client alone, because launching that activity pauses this one.
     */
    private boolean waitingForResolution = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without the onboarding flag, finish() in onCreate means the rest of setup never runs;
        // the layout and views below exist only on the else path.
        if (!preferences.getBoolean("PREFS_ONBOARDING_DONE", false))
        {
            debugLog("MA - intro");
            startActivity(new Intent(this, WearOnboardingActivity.class));
            finish();
        }
        else
        {
            // Only an exact FREE result leads to the upgrade prompt below; every other value
            // starts the phone search.
            membership = MembershipTypeAndroid.fromString(preferences.getString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", ""));
            // This message only reaches Timber, because no phone node is known yet and sendMessage
            // drops it.
            debugLog("MA - starting");
            setContentView(R.layout.activity_wear_main);
            setAmbientEnabled();

            mCheckingView = findViewById(R.id.mainLayoutCheckingForPhoneWorkout);
            mStartWorkoutView = findViewById(R.id.mainLayoutPleaseStartWorkoutOnPhone);
            mUpgradeView = findViewById(R.id.mainLayoutPleaseUpgrade);
            mConfirmationView =
                    (DelayedConfirmationView) findViewById(R.id.mainLookingForPhoneWorkoutDelayedConfirmationView);
            // When the timer runs out, the open-on-phone prompt is shown; tapping the view during
            // the countdown stops the ping loop and closes the screen.
            mConfirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener()
            {
                @Override
                public void onTimerFinished(View view)
                {
                    debugLog("MA - no workout found");
                    showOpenOnPhone();
                }

                @Override
                public void onTimerSelected(View view)
                {
                    debugLog("MA - user exited");
                    pingRunning.set(false);
                    finish();
                }
            });

            mOpenOnPhoneButton = (CircularButton) findViewById(R.id.btnMainOpenOnPhone);
            mOpenOnPhoneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    debugLog("MA - start on phone clicked");
                    openPhoneApp();
                }
            });

            // The searching view is shown first so that onResume sees it visible and starts the 5
            // s timer. The receiver is registered before the connection can produce any updates.
            if (membership != MembershipTypeAndroid.FREE)
            {
                showWorkoutSearching();

                IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
                mReceiver = new WearMessageReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, messageFilter);

                // The permission request does not hold up the connection; its outcome is handled
                // in onRequestPermissionsResult under code 101.
                if (!hasBodySensorPermission())
                {
                    requestBodySensorPermission();
                }

                initGoogleApi();
            }
            else
            {
                showUpgradePrompt();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // FREE members have no client and no receiver, so the whole search is skipped for them.
        if (membership != MembershipTypeAndroid.FREE)
        {
            // When we've resumed, start the 5s timeout if we were in the
            // middle of looking for a workout.
            if (mCheckingView.getVisibility() == View.VISIBLE)
            {
                // Time out looking for a phone workout after 5 seconds
                mConfirmationView.setTotalTimeMs(5000);
                mConfirmationView.start();
            }

            // Reconnecting on every resume reruns the capability check through onConnected, even
            // when the client is still connected.
            if (!waitingForResolution)
            {
                connectWearApi();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The null check covers FREE members. During a resolution the client stays alive so
        // onActivityResult can reconnect it.
        if ((mGoogleApiClient != null) && (!waitingForResolution))
        {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
        }

        // Stops the ping loop, which exits within about one sleep interval after this.
        pingRunning.set(false);
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // request code of the connection error resolution
            case 102:
                // 102 matches the request code passed to startResolutionForResult. Clearing the
                // flag lets the onResume that follows connect as well; connectWearApi does not
                // start a second connect while one is in progress.
                waitingForResolution = false;
                if (resultCode == RESULT_OK)
                {
                    connectWearApi();
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        debugLog("MA - WearApi connected");
        waitingForResolution = false;
        // The listener and the one-off query use the same capability name, so later node changes
        // go through handleCapabilityChange just as the first result does.
        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, this, "motifit_workout_control");
        checkPhoneConnection();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        debugLog("MA - WearApi connection failed: " + connectionResult);

        // Try to resolve the error only once. If waitingForResolution is set to true
        // we were waiting for the result of the resolution started below.
        if (!waitingForResolution)
        {
            // The flag is set before the resolution launches, so the pause it causes does not
            // disconnect the client.
            if ((connectionResult.hasResolution()))
            {
                try
                {
                    waitingForResolution = true;
                    connectionResult.startResolutionForResult(this, 102);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // The intent was canceled before it was sent.  Attempt to connect to
                    // get an updated ConnectionResult.
                    connectWearApi();
                }
            }
            else
            {
                // Without a resolution, only API_UNAVAILABLE shows the error dialog. Other codes
                // leave the searching view in place, and the 5 s timer later switches to the
                // open-on-phone prompt.
                waitingForResolution = false;
                if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE)
                {
                    showConnectionLost();
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        debugLog("MA - WearApi connection suspended: " + i);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo)
    {
        Timber.d("onCapabilityChanged() called with: capabilityInfo = %s", capabilityInfo);
        handleCapabilityChange(capabilityInfo);
    }

    private void initGoogleApi()
    {
        if (mGoogleApiClient == null)
        {
            mGoogleApiClient =
                    new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(Wearable.API)
                            .build();
        }
    }

    /**
     * Requires initGoogleApi to have run. A client that is already connected gets onConnected
     * called directly with a null bundle, so the capability check runs either way.
     */
    private void connectWearApi()
    {
        if (mGoogleApiClient.isConnected())
        {
            onConnected((Bundle) null);
        }
        else
        {
            if (!mGoogleApiClient.isConnecting())
            {
                mGoogleApiClient.connect();
            }
        }
    }

    private void openPhoneApp()
    {
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_START_MOBILE_APP, null);
    }

    private void startWorkoutActivity(long workoutId, boolean isOnPhone)
    {
        // The flag is set before starting, so a further update handled afterwards cannot launch
        // another workout screen.
        workoutLaunched.set(true);
        debugLog("MA - go to workout: " + workoutId);
        Intent intent = new Intent(this, WearWorkoutActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task before the workout screen starts, so
        // this screen is not left behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ARG_WORKOUT_ID", workoutId);
        intent.putExtra("ARG_WORKOUT_IS_ON_PHONE", isOnPhone);
        startActivity(intent);
    }

    private void checkPhoneConnection()
    {
        PendingResult<CapabilityApi.GetCapabilityResult> result =
                Wearable.CapabilityApi.getCapability(mGoogleApiClient, "motifit_workout_control", CapabilityApi.FILTER_REACHABLE);

        if (result != null)
        {
            result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>()
            {
                @Override
                public void onResult(CapabilityApi.GetCapabilityResult result)
                {
                    if (result.getStatus().isSuccess())
                    {
                        debugLog("MA - phone is connected");
                        handleCapabilityChange(result.getCapability());
                    }
                    else
                    {
                        debugLog("MA - phone not connected");
                        // A failed query counts as no phone: the id is cleared, and (-1, true)
                        // sends handleWorkoutStatus to the open-on-phone prompt.
                        setPhoneNodeId((String) null);
                        handleWorkoutStatus(-1, true);
                    }
                }
            });
        }
        else
        {
            debugLog("MA - phone result null");
            setPhoneNodeId((String) null);
            handleWorkoutStatus(-1, true);
        }
    }

    /**
     * Both accessors lock the activity, the same monitor handleWorkoutStatus uses, because the
     * ping thread reads the id while UI callbacks write it.
     */
    private synchronized void setPhoneNodeId(String id)
    {
        phoneNodeId = id;
    }

    private synchronized String getPhoneNodeId()
    {
        return phoneNodeId;
    }

    private void handleCapabilityChange(CapabilityInfo capabilityInfo)
    {
        Timber.d("handleCapabilityChange(): name = %s, node count = %s", capabilityInfo.getName(), capabilityInfo.getNodes().size());

        for (Node node : capabilityInfo.getNodes())
        {
            Timber.d("- name = %s, nearby = %s", node.getDisplayName(), node.isNearby());
            // The first nearby node wins and the method returns at once; a listed node that is not
            // nearby is only logged.
            if (node.isNearby())
            {
                // The id is stored before the log and analytics calls so that sendMessage has a
                // target and those messages reach the phone.
                setPhoneNodeId(node.getId());
                debugLog("MA - using phone: " + node.getDisplayName());
                debugLog(String.format("MA - watch app version: %s (%s)", "1.3.5", 58));
                analyticsLog("WatchName_" + Build.MODEL);
                analyticsLog("WatchHasHrm_" + Build.MODEL);
                // Starting the ping is the last step; startPingThread ignores repeat calls from
                // later capability changes.
                onCapabilityChecked();
                return;
            }
        }

        // When no listed node is nearby, including when the list is empty, the id is cleared and
        // no active workout is reported.
        debugLog("MA - cap change, no phone");
        setPhoneNodeId((String) null);
        handleWorkoutStatus(-1, true);
    }

    private void onCapabilityChecked()
    {
        startPingThread();
    }

    private synchronized void handleWorkoutStatus(long workoutId, boolean workoutComplete)
    {
        // A workout counts as active only when its id is non-negative and it is not completed. For
        // example, (12, false) opens workout 12, while (12, true) and (-1, true) take the else
        // branch.
        if ((workoutId >= 0) && (!workoutComplete))
        {
            if (!workoutLaunched.get())
            {
                debugLog("MA - active workout found: " + workoutId);
                startWorkoutActivity(workoutId, true);
            }
        }
        else
        {
            // Only the first no-workout report changes the views. Once the start view is visible,
            // repeated reports are ignored here, so the prompt is not reset or logged again.
            if (mStartWorkoutView.getVisibility() == View.INVISIBLE)
            {
                debugLog("MA - no active workout: " + workoutId + ", " + workoutComplete);
                showOpenOnPhone();
            }
        }
    }

    private void startPingThread()
    {
        Timber.d("startPhoneWorkoutStatusPingThread()");
        if (pingRunning.getAndSet(true))
        {
            Timber.d("- already running, won't start again.");
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs until pingRunning is cleared, sending one workout-data request per
                    // second to the current node. await() blocks this background thread, not the
                    // UI.
                    while (pingRunning.get())
                    {
                        String id = getPhoneNodeId();
                        // With no node the request is skipped but the loop keeps going, so sending
                        // resumes once a node id is set again.
                        if (id != null)
                        {
                            MessageApi.SendMessageResult result =
                                    Wearable.MessageApi.sendMessage(mGoogleApiClient, id, MotifitConstants.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST, null)
                                            .await();

                            if (result.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID)
                            {
                                Timber.d("Failed to send: %s", MotifitConstants.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST);
                            }
                        }

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is only printed and the loop continues, so clearing
                            // pingRunning is the only way it ends.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    private boolean hasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBodySensorPermission()
    {
        boolean permitted = hasPermission(Manifest.permission.BODY_SENSORS);
        debugLog("MA - has perm: " + permitted);
        return permitted;
    }

    private void requestBodySensorPermission()
    {
        debugLog("MA - request perm");
        // Request code 101 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BODY_SENSORS},
                101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        Timber.d("onRequestPermissionResult");
        switch (requestCode)
        {
            // body sensor permission request
            case 101:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                }
                else
                {
                    // permission denied: offer to open the app's settings
                    debugLog("MA - Body sensor permission DENIED");

                    // On denial, a dialog's OK button sends the user to this app's settings page;
                    // if the device has no such screen, the activity finishes instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.wear_error_body_sensor_permission_required));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // This app's own settings page.
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try
                            {
                                startActivity(i);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                debugLog("MA - no activity to set app permissions.");
                                finish();
                            }
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    /**
     * The open-on-phone button is enabled only by showOpenOnPhone; the searching and upgrade
     * states disable it.
     */
    private void showWorkoutSearching()
    {
        mOpenOnPhoneButton.setEnabled(false);
        mCheckingView.setVisibility(View.VISIBLE);
        mStartWorkoutView.setVisibility(View.INVISIBLE);
    }

    private void showOpenOnPhone()
    {
        mCheckingView.setVisibility(View.INVISIBLE);
        mStartWorkoutView.setVisibility(View.VISIBLE);
        mOpenOnPhoneButton.setEnabled(true);
    }

    private void showUpgradePrompt()
    {
        mOpenOnPhoneButton.setEnabled(false);
        mCheckingView.setVisibility(View.INVISIBLE);
        mStartWorkoutView.setVisibility(View.INVISIBLE);
        // mUpgradeView is made visible only here; the other show methods leave it unchanged.
        mUpgradeView.setVisibility(View.VISIBLE);
    }

    private void debugLog(String message)
    {
        Timber.d("WearMainActivity.debugLog() called with: message = %s", message);
        // The message is also forwarded to the phone as bytes in the platform default charset, but
        // only once a node id is known.
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG, message.getBytes());
    }

    private void analyticsLog(String message)
    {
        Timber.d("WearMainActivity.analyticsLog() called with: message = %s", message);
        // Uses the same transport as debugLog under a separate message path.
        sendMessage(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS, message.getBytes());
    }

    /**
     * Sends nothing while no phone node is known. Each message runs on its own thread, to the
     * node known when it was sent. data may be null, as openPhoneApp passes.
     */
    private void sendMessage(final String path, final byte[] data)
    {
        final String nodeId = phoneNodeId;
        if (nodeId != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    MessageApi.SendMessageResult result =
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, path, data)
                                    .await();

                    // UNKNOWN_REQUEST_ID marks a failed send, which is only logged and not
                    // retried.
                    if (result.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID)
                    {
                        Timber.e("Failed to send: %s", path);
                    }

                }
            }).start();
        }
        else
        {
            Timber.e("Not connected to phone. Failed to send: %s", path);
        }
    }

    private void showConnectionLost()
    {
        showErrorDialog(getString(R.string.wear_error_phone_connection_lost));
    }

    private void showErrorDialog(String errorText)
    {
        // Clearing the node first stops sendMessage and the ping loop from sending while the
        // dialog is up; OK then closes the activity.
        setPhoneNodeId((String) null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorText);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Registered on the local broadcast manager for ACTION_SEND in onCreate and unregistered in
     * onDestroy.
     */
    public class WearMessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A switch on a null String throws NullPointerException, so each broadcast must carry
            // this extra. Only the data-update action is handled; other actions are ignored.
            String action = intent.getStringExtra("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED");

            byte[] payload = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");

            switch (action)
            {
                case "co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_UPDATE":
                    // A missing payload is ignored, while a payload that fromJson cannot turn into
                    // a message is treated as no active workout, (-1, true).
                    if (payload != null)
                    {
                        WorkoutDataWearMessage workoutDataWearMessage =
                                WorkoutDataWearMessage.fromJson(new String(payload));

                        if (workoutDataWearMessage != null)
                        {
                            // For example, a message with WorkoutId 7 and IsCompleted false opens
                            // workout 7, once per activity instance.
                            handleWorkoutStatus(workoutDataWearMessage.WorkoutId, workoutDataWearMessage.IsCompleted);
                        }
                        else
                        {
                            handleWorkoutStatus(-1, true);
                        }
                    }
                    break;
            }
        }
    }
}

/*
 * Runs on the watch and handles Wearable data-layer traffic from the phone. Changed data items
 * carrying user settings as JSON are parsed and copied into default shared preferences. Messages
 * are dispatched by path: they answer heart-rate sensor queries, start WatchHrmService, open
 * WearMainActivity, or rebroadcast workout data inside the app. Each handled message records the
 * sender's node id, and sendMessageToPhone uses it as the reply target, so replies go to the node
 * recorded last. A lazily built GoogleApiClient is connected on demand with a blocking call and
 * disconnected in onDestroy.
 */
package co.lantavio.motifit.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import co.lantavio.motifit.activities.WearMainActivity;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.WorkoutZone;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Listens for data item and messages received from the phone then sends responses / acknowledgements.
 */

public class DataLayerListenerService extends WearableListenerService implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Looked up lazily in hasHrmSensor and kept for later calls.
     */
    private SensorManager sensorManager = null;
    /**
     * Reply target for sendMessageToPhone, read and written only through the synchronized
     * accessors; null until a message arrives or after a connection failure, and while null, sends
     * are logged and dropped.
     */
    private String phoneNodeId = null;
    /**
     * Built on the first ensureApiConnected call and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Timber is used through static calls, so a tree is planted only when none
        // exists; without the check each service creation would add another and repeat every log
        // line.
        if (Timber.treeCount() == 0)
        {
            Timber.plant(new Timber.DebugTree());
        }
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents)
    {
        // The events are frozen so the loop below reads its own copies instead of the buffer the
        // data layer hands in for this callback.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        // This may block the callback for up to 30 seconds; if the connection fails, every event
        // in this batch is skipped, not retried.
        if (ensureApiConnected())
        {
            for (DataEvent event : events)
            {
                // Deleted items are ignored; only TYPE_CHANGED items are read.
                if (event.getType() == DataEvent.TYPE_CHANGED)
                {
                    // The key looks like a path but its value is the settings as JSON.
                    final String settingsJson = DataMapItem.fromDataItem(event.getDataItem()).getDataMap()
                            .getString(MotifitConstants.USER_SETTINGS_KEY);
                    // Items without the settings key, or whose JSON fromJson returns null for, are
                    // skipped without any reply.
                    if (settingsJson != null)
                    {
                        final UserSettings settings = UserSettings.fromJson(settingsJson);
                        if (settings != null)
                        {
                            Timber.d("UserSettings: %s", settings.toString());
                            // Data events never set the phone node, so this echo goes to the node
                            // recorded by the last message, or is dropped if none is known.
                            sendDebugLog(String.format("DL - user settings: %s, %f, %s",
                                                       settings.AccountName, settings.Age, settings.Membership));
                            saveSettingsToPrefs(settings);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent)
    {
        // Every handled path stores the sender as the phone node before anything else, so the
        // reply or any debug log sent afterwards has a target even on the first message.
        switch (messageEvent.getPath())
        {
            case MotifitConstants.MESSAGE_PATH_TO_WATCH_HRM_REQUEST:
                setPhoneNodeId(messageEvent.getSourceNodeId());
                if (hasHrmSensor())
                {
                    sendDebugLog("DL - answering HRM availability request: true");
                    // The yes reply carries the device model name as its payload; the no reply
                    // carries none.
                    sendMessageToPhone(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_YES,
                                             Build.MODEL.getBytes());
                }
                else
                {
                    sendDebugLog("DL - answering HRM availability request: false");
                    sendMessageToPhone(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_NO, null);
                }
                break;

            case MotifitConstants.MESSAGE_PATH_TO_WATCH_HRM_START_REPORTING:
                setPhoneNodeId(messageEvent.getSourceNodeId());
                // The node id is passed on explicitly; WatchHrmService keeps its own copy instead
                // of reading this one.
                WatchHrmService.start(this, messageEvent.getSourceNodeId());
                break;

            case MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_STARTED:
                setPhoneNodeId(messageEvent.getSourceNodeId());
                sendDebugLog("DL - received workout started message from phone.");
                final Intent startIntent = new Intent(this, WearMainActivity.class);
                // Needed because the activity is started from a service context rather than from
                // another activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE:
                setPhoneNodeId(messageEvent.getSourceNodeId());
                // The raw payload is forwarded unchanged to receivers in this process.
                broadcastMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_UPDATE", messageEvent.getData());
                break;

            case MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_REQUEST:
                // Only the sender is recorded; nothing is sent back here.
                setPhoneNodeId(messageEvent.getSourceNodeId());
                break;

            default:
                // Unknown paths go to the base class.
                super.onMessageReceived(messageEvent);
        }
    }

    @Override
    public void onDestroy()
    {
        if (googleApiClient != null)
        {
            // Callbacks are unregistered before disconnecting, so connection callbacks no longer
            // reach this destroyed service.
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle)
    { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Forgetting the node means later sends reconnect but are logged as not connected until a
        // new message records the phone again.
        googleApiClient.disconnect();
        setPhoneNodeId(null);
    }

    @Override
    public void onConnectionSuspended(int i)
    { }

    @Override
    public void onSensorChanged(SensorEvent event)
    { }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    { }

    /**
     * Returns true if the client is already connected or a blocking connect succeeds within 30
     * seconds; it blocks the calling thread, so it is reached from the listener callbacks and the
     * sending path, not from UI code.
     */
    private boolean ensureApiConnected()
    {
        boolean connected = true;
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                                                   .addOnConnectionFailedListener(this)
                                                   .addApi(Wearable.API)
                                                   .build();
        }

        if (!googleApiClient.isConnected() && !(googleApiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()))
        {
            connected = false;
            Timber.d("Failed to connect to GoogleApiClient.");
        }

        return connected;
    }

    /**
     * Writes each setting under a fixed key and commits with apply(); Membership is stored by its
     * toString, and zone names map WARM_UP, FITNESS, ENDURANCE, HARDCORE and RED_LINE to ZONE1
     * through ZONE5 in that order.
     */
    private void saveSettingsToPrefs(final UserSettings settings)
    {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREFS_WATCH_ACCOUNT", settings.AccountName);
        editor.putBoolean("PREFS_IS_MALE", settings.IsMale);
        editor.putFloat("PREFS_WATCH_AGE", settings.Age);
        editor.putFloat("PREFS_WEIGHT", (float) settings.Weight);
        editor.putBoolean("PREFS_IS_METRIC", settings.IsMetric);
        editor.putInt("PREFS_MAX_HEART_RATE", settings.MaxHeartRate);
        editor.putFloat("PREFS_KCAL_CORRECTION", (float) settings.KCalCorrection);
        editor.putString("PREFS_MEMBERSHIP_MOTIFIT_ANDROID", settings.Membership.toString());
        editor.putString("PREFS_CUSTOM_HR_ZONE1_NAME", settings.WorkoutZoneNames.get(WorkoutZone.WARM_UP));
        editor.putString("PREFS_CUSTOM_HR_ZONE2_NAME", settings.WorkoutZoneNames.get(WorkoutZone.FITNESS));
        editor.putString("PREFS_CUSTOM_HR_ZONE3_NAME",
                         settings.WorkoutZoneNames.get(WorkoutZone.ENDURANCE));
        editor.putString("PREFS_CUSTOM_HR_ZONE4_NAME",
                         settings.WorkoutZoneNames.get(WorkoutZone.HARDCORE));
        editor.putString("PREFS_CUSTOM_HR_ZONE5_NAME", settings.WorkoutZoneNames.get(WorkoutZone.RED_LINE));

        editor.apply();
    }

    /**
     * Sends a local ACTION_SEND broadcast with the message type in one extra; the payload extra is
     * left out when data is null, so receivers must handle its absence.
     */
    private void broadcastMessage(final String wearMessageType, final byte[] data)
    {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED", wearMessageType);
        if (data != null)
        {
            intent.putExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD", data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Synchronized together with getPhoneNodeId so a node id written on one callback thread is
     * seen by sends on another.
     */
    private synchronized void setPhoneNodeId(final String phoneNodeId)
    {
        this.phoneNodeId = phoneNodeId;
    }

    private synchronized String getPhoneNodeId()
    {
        return phoneNodeId;
    }

    /**
     * Logs locally and also forwards the text to the phone, so it is subject to the same
     * connection and node checks as any other send.
     */
    private void sendDebugLog(final String message)
    {
        Timber.d("debugLog() called with: message = %s", message);
        sendMessageToPhone(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG, message.getBytes());
    }

    /**
     * Connects first, then reads the node id once; the send itself runs on a new thread that
     * awaits the result, so this method returns at once and failures are only logged.
     */
    private void sendMessageToPhone(final String messagePath, final byte[] messageData)
    {
        if (!ensureApiConnected())
        {
            Timber.d("sendMessageToPhone(): client api init failed.");
            return;
        }

        final String nodeId = getPhoneNodeId();

        if (nodeId != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final MessageApi.SendMessageResult result =
                            Wearable.MessageApi.sendMessage(googleApiClient, nodeId, messagePath, messageData).await();
                    // UNKNOWN_REQUEST_ID is how the message API reports a send that did not go
                    // out.
                    if (result.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID)
                    {
                        Timber.e("Failed to send: %s", messagePath);
                    }
                }
            }).start();
        }
        else
        {
            Timber.e("Not connected to phone. Failed to send: %s", messagePath);
        }
    }

    /**
     * Only checks whether a standard heart-rate sensor exists; nothing is registered here, which
     * is why this service's sensor callbacks are empty.
     */
    private boolean hasHrmSensor()
    {
        Sensor hrmSensor = null;
        boolean initStatus;

        if (sensorManager == null)
        {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        // google
        hrmSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        if (hrmSensor != null)
        {
            Timber.d("initWatchHrmSensor() - found HRM sensor.");
            initStatus = true;
        }
        else
        {
            Timber.d("initWatchHrmSensor() - no HRM sensor found.");
            initStatus = false;
        }

        return initStatus;
    }
}

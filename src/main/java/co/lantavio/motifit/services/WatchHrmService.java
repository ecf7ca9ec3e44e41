/*
 * Streams watch heart-rate readings to the phone for as long as the phone keeps asking. Each start
 * command refreshes lastActivityTime, and the first command with a node id starts a background
 * thread. That thread connects the GoogleApiClient, registers a heart-rate listener and then polls
 * once a second, shutting down once no start command has arrived for over 20 seconds. Sensor
 * callbacks, throttled to one send per 500 ms, pack the rate into four bytes and send it on a
 * separate thread. The running flag ties these paths together: once monitoring has started,
 * clearing the flag from any of them ends the poll loop and the service.
 */
package co.lantavio.motifit.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;


import co.lantavio.motifitshared.common.MotifitConstants;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

/**
 * Monitors the hrm on the watch and sends the data to the phone.
 */

public class WatchHrmService extends Service
        implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Target node for sends, set on the monitoring thread and read from sensor and sender threads
     * through the synchronized accessors.
     */
    private String phoneNodeId = null;
    private SensorManager sensorManager;
    private GoogleApiClient googleApiClient;
    private Sensor hrmSensor;
    /**
     * getAndSet on this flag in onStartCommand lets only one monitoring thread run at a time; it
     * is cleared on timeout, connection failure or init failure.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Wall-clock time of the latest start command; the monitoring loop stops once it is more than
     * 20 seconds old, so the phone must keep resending the start message to keep streaming.
     */
    private AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Touched only in onSensorChanged, to throttle sends.
     */
    private long lastSampleTime = 0;

    /**
     * The node id travels as an intent extra that onStartCommand reads.
     */
    public static void start(final Context context, final String phoneNodeId)
    {
        final Intent intent = new Intent(context, WatchHrmService.class);
        intent.putExtra("co.lantavio.motifit.PHONE_NODE_ID", phoneNodeId);
        context.startService(intent);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Timber.treeCount() == 0)
        {
            Timber.plant(new Timber.DebugTree());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Timber.d("onStartCommand() called with: intent = [%s], flags = [%s], startId = %s", intent, flags, startId);

        // This is refreshed on every command, including repeats while monitoring is running, and
        // that is what keeps the timeout in startMonitoring from firing.
        lastActivityTime.set(System.currentTimeMillis());
        // Only the first command starts monitoring. Without an intent or a node id the flag is
        // reset, so a later command can try again.
        if (!running.getAndSet(true))
        {
            // haven't yet started monitoring
            Timber.d("- starting.");
            if (intent != null)
            {
                final String nodeId = intent.getStringExtra("co.lantavio.motifit.PHONE_NODE_ID");
                if (nodeId != null)
                {
                    startMonitoring(nodeId);
                }
                else
                {
                    running.set(false);
                }
            }
            else
            {
                running.set(false);
            }
        }
        // START_STICKY lets the system restart the service, possibly with a null intent, which
        // starts no monitoring and leaves the next start command free to start it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle)
    { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Clearing running makes the monitoring loop exit and call shutDown.
        googleApiClient.disconnect();
        running.set(false);
    }

    @Override
    public void onConnectionSuspended(int i)
    { }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Readings that arrive after running is cleared, but before shutDown unregisters the
        // listener, are dropped.
        if (running.get())
        {
            if (event.values != null && event.values.length > 0)
            {
                // After a send at time T, a reading at T+300 is skipped and one at T+600 is sent;
                // the first reading always passes because lastSampleTime starts at 0.
                if (System.currentTimeMillis() - lastSampleTime >= 500)
                {
                    sendHeartRate(event.values[0]);
                    lastSampleTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    { }

    private void sendHeartRate(final float hrmValue)
    {
        // The float is truncated to an int and written big-endian in four bytes, so 72.9 becomes
        // 0x00000048.
        sendMessageToPhone(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_UPDATE,
                ByteBuffer.allocate(4).putInt((int) hrmValue).array());
    }

    private void sendMessageToPhone(final String messagePath, final byte[] messageData)
    {
        // There is no connection attempt here; startMonitoring connects the client before the
        // sensor listener is registered.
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
     * Blocks for up to 10 seconds and is called only from the monitoring thread.
     */
    private boolean ensureApiConnected()
    {
        boolean connected = true;
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();
        }

        if (!googleApiClient.isConnected() && !googleApiClient.blockingConnect(10, TimeUnit.SECONDS).isSuccess())
        {
            connected = false;
            Timber.d("Failed to connect to GoogleApiClient.");
        }

        return connected;
    }

    private void startMonitoring(final String phoneNodeId)
    {
        // Runs on its own thread because connecting blocks and the loop sleeps, which
        // onStartCommand's thread must not do.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                setPhoneNodeId(phoneNodeId);
                // A failed connection skips initHrmSensor; either failure clears running, so the
                // loop is skipped and shutDown runs at once.
                if (!ensureApiConnected() || !initHrmSensor())
                {
                    running.set(false);
                }

                while (running.get())
                {
                    try
                    {
                        // Polls once a second; an interrupt only cuts the wait short.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    { }

                    final long lastActivityTimeMs = lastActivityTime.get();
                    final long now = System.currentTimeMillis();
                    // Zero means no start command has been recorded. Otherwise, a last command at
                    // 10 000 ms stops the loop on the first check after 30 000 ms.
                    if (lastActivityTimeMs != 0 && now - lastActivityTimeMs > 20000)
                    {
                        running.set(false);
                        sendDebugLog("WHS - timed out, stopping service.");
                    }
                }
                shutDown();
            }
        }).start();
    }

    private void shutDown()
    {
        // The debug log goes out before the disconnect below, so it can still reach the phone.
        sendDebugLog("WHS - shutDown");
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }

        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }

        // running is already false here, so a later start command begins monitoring again.
        stopSelf();
    }

    private synchronized void setPhoneNodeId(final String phoneNodeId)
    {
        this.phoneNodeId = phoneNodeId;
    }

    private synchronized String getPhoneNodeId()
    {
        return phoneNodeId;
    }

    /**
     * Returns true when a sensor is found and, for continuous or on-change sensors, registration
     * succeeds; a sensor with another reporting mode yields true with no listener, and once
     * cached, later calls return true without registering again.
     */
    private boolean initHrmSensor()
    {
        boolean initStatus = true;

        if (sensorManager == null)
        {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        // The numeric type is queried first, and the standard TYPE_HEART_RATE is tried only when
        // that returns null.
        if (hrmSensor == null)
        {
            // samsung
            hrmSensor = sensorManager.getDefaultSensor(65562);
            if(hrmSensor == null)
            {
                // google
                hrmSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            }
            else
            {
                sendDebugLog("WHS - Samsung sensor ID: 65562");
            }

            if (hrmSensor != null)
            {
                if (hrmSensor.getReportingMode() != Sensor.REPORTING_MODE_CONTINUOUS
                    && hrmSensor.getReportingMode() != Sensor.REPORTING_MODE_ON_CHANGE)
                {
                    // the sensor is not registered, but initialisation still counts as successful
                    sendDebugLog("WHS - HRM sensor is non-continuous. Can't use it. Type = " + hrmSensor.getReportingMode());
                    initStatus = true;
                }
                else
                {
                    sendDebugLog("WHS - HRM sensor name: " + hrmSensor.getName());
                    // SENSOR_DELAY_FASTEST asks for the highest rate, and onSensorChanged
                    // throttles what is actually sent.
                    initStatus = sensorManager.registerListener(this, hrmSensor,
                               SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
            else
            {
                sendDebugLog("WHS - no heart rate sensor");
            }
        }

        // All failure cases collapse to false here.
        if (sensorManager == null || hrmSensor == null || !initStatus)
        {
            initStatus = false;
        }

        return initStatus;
    }

    private void sendDebugLog(final String message)
    {
        Timber.d("debugLog() called with: message = %s", message);
        sendMessageToPhone(MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG, message.getBytes());
    }
}

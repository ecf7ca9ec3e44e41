/*
 * Turns method calls into broadcasts to HrmService, and the service's broadcasts back into
 * HrmListener callbacks. Every command goes through send with the service's permission, its action
 * and extras named with PREFIX. The receiver from createReceiver matches the reply action, updates
 * sensorConnected and sensorName, then calls each listener in turn. The listener count drives the
 * lifecycle: going from none to one registers the receiver, starts the service and schedules the
 * ping; going back to none cancels the ping and unregisters. The connection fields are only
 * current after the service has answered ACTION_SERVICE_INIT_COMPLETE or sent a connect broadcast.
 */
package co.lantavio.motifit.hrmservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import co.lantavio.motifit.callback.HrmListener;
import co.lantavio.motifit.callback.HrmController;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.UserSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The app's side of HrmService. Commands go to the service as broadcasts; the service's replies
 * are handed to the registered HrmListeners on the main thread.
 *
 * While at least one listener is registered, the manager listens to the service, has it started
 * and sends it the alive ping, so the service does not close for inactivity. When the last
 * listener is removed the pings stop.
 */
public class HrmManager implements HrmController {
    /**
     * Every action and extra name starts with this prefix; the full names must equal the ones the
     * service uses, or commands and replies go unmatched.
     */
    private static final String PREFIX = "co.lantavio.motifit.";
    /**
     * The first ping goes out 20 s after the first listener is added, then every 20 s.
     */
    private static final long PING_INTERVAL_MS = 20000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener that adds or removes itself inside a callback does not disturb
     * the loop over the list.
     */
    private final List<HrmListener> listeners = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = createReceiver();
    /**
     * Re-posts itself after each send, so the single removeCallbacks in removeHrmListener ends the
     * whole chain.
     */
    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            send(new Intent(PREFIX + "ACTION_APP_ALIVE_PING"));
            handler.postDelayed(this, PING_INTERVAL_MS);
        }
    };

    /**
     * Written only by the receiver, which runs on the main thread because no scheduler handler is
     * given at registration.
     */
    private boolean sensorConnected = false;
    private String sensorName;

    public HrmManager(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setHrmListener(HrmListener listener) {
        // A listener already present is ignored, so the size test below sees the first listener
        // exactly once.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (listeners.size() == 1) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(PREFIX + "ACTION_SERVICE_INIT_COMPLETE");
            filter.addAction(PREFIX + "ACTION_AVAILABLE_HRM_SENSORS");
            filter.addAction(PREFIX + "ACTION_HRM_SCAN_COMPLETE");
            filter.addAction(PREFIX + "ACTION_HRM_CONNECTED");
            filter.addAction(PREFIX + "ACTION_HRM_DISCONNECTED");
            filter.addAction(PREFIX + "ACTION_HEART_RATE_SENSOR_UPDATE");
            // With this permission, only senders holding BROADCAST_PERMISSION reach the receiver.
            context.registerReceiver(receiver, filter, HrmService.BROADCAST_PERMISSION, null);
            // A started service answers with ACTION_SERVICE_INIT_COMPLETE, naming the connected
            // sensor if there is one.
            context.startService(new Intent(context, HrmService.class));
            handler.postDelayed(ping, PING_INTERVAL_MS);
        }
    }

    @Override
    public void removeHrmListener(HrmListener listener) {
        // remove is false for a listener never added, so unknown listeners change nothing; only
        // the ping and receiver stop here, and the service is not stopped.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            handler.removeCallbacks(ping);
            context.unregisterReceiver(receiver);
        }
    }

    /** Starts a scan for sensors. */
    @Override
    public void start() {
        send(new Intent(PREFIX + "ACTION_START_HRM_SCAN"));
    }

    /** Stops the scan. */
    @Override
    public void stop() {
        send(new Intent(PREFIX + "ACTION_STOP_HRM_SCAN"));
    }

    /** Disconnects from the sensor, or gives up connecting to it. */
    @Override
    public void reset() {
        disconnect();
    }

    /** Connects to the sensor of the given name. */
    @Override
    public void connectToSensor(String sensorName) {
        send(new Intent(PREFIX + "ACTION_CONNECT_TO_HRM").putExtra(PREFIX + "HRM_NAME", sensorName));
    }

    public void disconnect() {
        send(new Intent(PREFIX + "ACTION_DISCONNECT_FROM_HRM"));
    }

    /**
     * False until a reply from the service sets it.
     */
    public boolean isSensorConnected() {
        return sensorConnected;
    }

    /** Name of the connected sensor, or of the last one connected. */
    public String getSensorName() {
        return sensorName;
    }

    public void startWorkout(String workoutType, UserSettings userSettings, TtsSettings ttsSettings) {
        send(new Intent(PREFIX + "ACTION_START_WORKOUT")
                .putExtra(PREFIX + "WORKOUT_TYPE", workoutType)
                .putExtra(PREFIX + "USER_SETTINGS", userSettings)
                .putExtra(PREFIX + "TTS_SETTINGS", ttsSettings));
    }

    public void pauseWorkout() {
        send(new Intent(PREFIX + "ACTION_PAUSE_WORKOUT"));
    }

    public void resumeWorkout() {
        send(new Intent(PREFIX + "ACTION_RESUME_WORKOUT"));
    }

    public void finishWorkout() {
        send(new Intent(PREFIX + "ACTION_STOP_WORKOUT"));
    }

    /** Drops the workout being started; its row is deleted. */
    public void abortWorkoutStart() {
        send(new Intent(PREFIX + "ACTION_CANCEL_WORKOUT"));
    }

    public void setTtsSettings(TtsSettings ttsSettings) {
        send(new Intent(PREFIX + "ACTION_UPDATE_TTS_SETTINGS").putExtra(PREFIX + "TTS_SETTINGS", ttsSettings));
    }

    public void applyTtsSettings(TtsSettings ttsSettings) {
        setTtsSettings(ttsSettings);
    }

    public void updateUserSettings(UserSettings userSettings) {
        send(new Intent(PREFIX + "ACTION_UPDATE_USER_SETTINGS").putExtra(PREFIX + "USER_SETTINGS", userSettings));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent, HrmService.BROADCAST_PERMISSION);
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ((PREFIX + "ACTION_SERVICE_INIT_COMPLETE").equals(action)) {
                    // The presence of the extra alone decides the state; listeners are not told,
                    // and sensorName keeps its old value when nothing is connected.
                    sensorConnected = intent.hasExtra(PREFIX + "CONNECTED_HRM_NAME");
                    if (sensorConnected) sensorName = intent.getStringExtra(PREFIX + "CONNECTED_HRM_NAME");
                } else if ((PREFIX + "ACTION_AVAILABLE_HRM_SENSORS").equals(action)) {
                    // The list is copied once, and the same copy goes to every listener.
                    final List<HrmSensor> sensors =
                            new ArrayList<>((List<HrmSensor>) intent.getSerializableExtra(PREFIX + "HRM_SENSORS"));
                    for (HrmListener l : listeners) l.onSensorsDiscovered(sensors);
                } else if ((PREFIX + "ACTION_HRM_SCAN_COMPLETE").equals(action)) {
                    for (HrmListener l : listeners) l.onScanComplete();
                } else if ((PREFIX + "ACTION_HRM_CONNECTED").equals(action)) {
                    // The name is stored before the callbacks, so a listener calling getSensorName
                    // sees it.
                    sensorName = intent.getStringExtra(PREFIX + "CONNECTED_HRM_NAME");
                    sensorConnected = true;
                    Timber.d("HrmManager - connected to: %s", sensorName);
                    for (HrmListener l : listeners) l.onHrmConnected(sensorName);
                } else if ((PREFIX + "ACTION_HRM_DISCONNECTED").equals(action)) {
                    // sensorName is left as it was, which is why getSensorName can still give the
                    // last sensor.
                    sensorConnected = false;
                    final String name = intent.getStringExtra(PREFIX + "DISCONNECTED_HRM_NAME");
                    Timber.d("HrmManager - disconnected from: %s", name);
                    for (HrmListener l : listeners) l.onHrmDisconnected(name);
                } else if ((PREFIX + "ACTION_HEART_RATE_SENSOR_UPDATE").equals(action)) {
                    final HrmSensor sensor = (HrmSensor) intent.getSerializableExtra(PREFIX + "HEART_RATE_SENSOR_DATA");
                    for (HrmListener l : listeners) l.onSensorDataReceived(sensor);
                }
            }
        };
    }
}

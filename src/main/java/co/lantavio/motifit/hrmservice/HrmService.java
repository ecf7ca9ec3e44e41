/*
 * Finds heart rate monitors through Bluetooth LE advertisements, through GATT devices already
 * connected to the phone, or through a paired watch, and connects to one chosen sensor. Its heart
 * rate and battery readings go out as broadcasts that need a permission. Commands arrive mostly as
 * permission-guarded broadcasts handled by the receiver from createReceiver; these start and stop
 * scans, connect and disconnect sensors, and drive the workout object. GATT callbacks and worker
 * threads write readings into the single shared sensor object, which every update broadcast
 * carries. During a workout the service runs in the foreground under a wake lock, treats a silent
 * sensor as lost and retries it, and forwards workout data to the watch over the Wearable APIs. On
 * an emulator, a fixed list of simulated sensors and generated heart rate series replace
 * Bluetooth.
 */
package co.lantavio.motifit.hrmservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.data.LogWriter;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.helpers.RemoteLogTree;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.UserSettings;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutDataWearMessage;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

/**
 * The service is itself the LE scan callback, the text-to-speech init and utterance listener, and
 * the Wearable client's connection listener, so the platform calls onLeScan, onInit,
 * onUtteranceCompleted, onConnected, onConnectionFailed and onConnectionSuspended on this object
 * directly.
 */
public class HrmService extends Service
        implements BluetoothAdapter.LeScanCallback,
                   TextToSpeech.OnInitListener,
                   TextToSpeech.OnUtteranceCompletedListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener {
    /**
     * Simulated sensors offered by the fake scan in emulator mode. startFakeDataThread picks a
     * waveform by comparing the connected name with these exact strings, so renaming an entry here
     * changes which branch it takes there. The entries are shared static objects: each fake scan
     * sets new battery levels on them and adds the same instances to fakeSensors.
     */
    private static final List<HrmSensor> DEFAULT_SENSORS = new ArrayList<HrmSensor>() {{
        add(new HrmSensor("Moto360", false, true));
        add(new HrmSensor("Realistic HRM", false));
        add(new HrmSensor("Realistic Fast HRM", false));
        add(new HrmSensor("Min Max HRM", false));
        add(new HrmSensor("Fast Min Max HRM", false));
        add(new HrmSensor("Steady HRM", false));
        add(new HrmSensor("Random HRM", false));
    }};

    /**
     * The UUIDs are parsed once from the GattUuids strings and used for GATT service and
     * characteristic lookups. The scan and service checks elsewhere compare UUID.toString() with
     * GattUuids.HEART_RATE_SERVICE as text, and UUID.toString() is lowercase.
     */
    private static final UUID   CLIENT_CONFIG_UUID        = UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);
    private static final UUID   HRM_SERVICE_UUID          = UUID.fromString(GattUuids.HEART_RATE_SERVICE);
    private static final UUID   HRM_MEASUREMENT_UUID      = UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT);
    private static final UUID   BATTERY_SERVICE_UUID      = UUID.fromString(GattUuids.BATTERY_SERVICE);
    private static final UUID   BATTERY_LEVEL_UUID        = UUID.fromString(GattUuids.BATTERY_LEVEL);

    /**
     * Built while the object is constructed, registered in onCreate with BROADCAST_PERMISSION and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver appReceiver       = createReceiver();
    private final IBinder           binder            = new LocalBinder();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread. The scan timers, reconnect retries, GATT retries and delayed battery
     * reads posted here therefore run on the same thread as the broadcast receiver.
     */
    private final Handler           handler           = new Handler();
    /**
     * Keyed by device name, so two sensors that advertise the same name keep only the last one
     * seen. It is a concurrent map because scan results and scan-GATT callbacks write to it on
     * Bluetooth threads while the main thread reads it.
     */
    private final Map<String, BluetoothDevice> discoveredDevices = new ConcurrentHashMap<>();
    private final BluetoothGattCallback        gattCallback = createGattCallback();
    private final BluetoothGattCallback        scanGattCallback = createScanGattCallback();
    /**
     * Filled one entry at a time by the fake scan thread and read by availableSensors and
     * connectToSensor. connectToSensor iterates over a copy so that concurrent additions do not
     * break its loop.
     */
    private final ArrayList<HrmSensor>         fakeSensors  = new ArrayList<>();
    /**
     * The one sensor object whose connection flag, name, heart rate and battery level are mutated
     * in place by every connection path. Heart rate broadcasts send this object as their extra,
     * and it is passed to the workout manager when that manager is created.
     */
    private final HrmSensor                    sensor       = new HrmSensor();
    private WorkoutInfoManager workout;
    /**
     * Set when the watch answers that it has a heart rate sensor and cleared when it answers no;
     * availableSensors lists it first.
     */
    private HrmSensor watchSensor;

    /**
     * Set once initialize has run, so later plain start commands only rebroadcast the current
     * status.
     */
    private boolean started            = false;
    private boolean emulator           = false;
    private boolean fakeDataRunning    = false;
    /**
     * Read by the fake scan thread before each simulated sensor, so stopScan can end a fake scan
     * early.
     */
    private boolean fakeScanRunning    = true;
    /**
     * Upper bound for the generated fake heart rates; it is replaced by the user's maximum when a
     * workout starts.
     */
    private int     maxHeartRate       = MotifitConstants.DEFAULT_USER_MAX_HEART_RATE;

    /**
     * True while already-connected GATT devices are being classified. scanGattCallback ignores
     * every event while it is false, and the getAndSet in startScan keeps a second round of GATT
     * clients from opening while one is pending.
     */
    private AtomicBoolean  scanningConnected = new AtomicBoolean(false);
    /**
     * GATT clients that connected for classification. disconnectScanGatts closes them, except any
     * whose device is the connected sensor.
     */
    private Set<BluetoothGatt> connectedGatts = ConcurrentHashMap.newKeySet();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice  connectedDevice;
    private BluetoothGatt    gatt;

    /**
     * Created once by startInactivityTimer and restarted by resetInactivityTimer; when it finishes
     * outside a workout, the service stops itself.
     */
    private CountDownTimer inactivityTimer;
    /**
     * Counts failed attempts to enable heart rate notifications; enableNotifications stops
     * reconnecting once the count reaches 10.
     */
    private int            gattRetries = 0;

    private AudioManager   audioManager;
    private TextToSpeech   tts;
    private boolean        ttsFailed = false;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    /**
     * Wall-clock time in milliseconds of the last sign of life from the sensor or the user. The
     * connection monitor treats a gap of more than 60000 ms during an active workout as a lost
     * sensor.
     */
    private AtomicLong     lastActivity      = new AtomicLong(0);
    /**
     * Wearable node of the watch, learned from incoming watch messages. It is only touched through
     * the synchronized getter and setter because message threads read it.
     */
    private String         watchNodeId       = null;
    private GoogleApiClient apiClient;
    private Tracker      analyticsTracker;

    private String appName;
    private String workoutInfoText;
    private Bitmap largeIcon;
    private String pauseLabel;
    private String resumeLabel;
    private ContentResolver contentResolver;

    /**
     * Workout snapshots bound for the watch. The updater thread drains the queue and sends only
     * the newest entry.
     */
    private BlockingQueue<WorkoutDataWearMessage> workoutQueue = new LinkedBlockingQueue<>();
    /**
     * Cleared in onDestroy so the watch updater loop ends within one poll timeout.
     */
    private AtomicBoolean running        = new AtomicBoolean(true);
    /**
     * Keeps at most one connection monitor thread alive; the thread clears it itself when no
     * workout is active.
     */
    private AtomicBoolean monitorRunning = new AtomicBoolean(false);

    /**
     * True while a reconnect chain is pending; scan and disconnect requests clear it so the chain
     * stops scheduling itself.
     */
    private boolean retryingConnection = false;
    /**
     * Attempts left in the current reconnect chain; handleConnectionLoss sets it to 30.
     */
    private long retriesLeft = 0;

    /** Held by this app alone (signature), so no other app sends or receives its broadcasts. */
    public static final String BROADCAST_PERMISSION = "co.lantavio.motifit.permission.BROADCAST";
    /** Marks the scan's own delayed steps, which stopScan removes. */
    private static final Object SCAN_TOKEN = new Object();

    /**
     * Returned from onBind. It has no members, so binding gives a client a connection to the
     * service but no methods on it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Lists every action the receiver handles. An action missing here never reaches onReceive,
     * even if onReceive has a branch for it. Pause and resume can also arrive as start commands
     * from the notification button.
     */
    private static IntentFilter buildActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("co.lantavio.motifit.ACTION_APP_ALIVE_PING");
        intentFilter.addAction("co.lantavio.motifit.ACTION_START_HRM_SCAN");
        intentFilter.addAction("co.lantavio.motifit.ACTION_STOP_HRM_SCAN");
        intentFilter.addAction("co.lantavio.motifit.ACTION_CONNECT_TO_HRM");
        intentFilter.addAction("co.lantavio.motifit.ACTION_DISCONNECT_FROM_HRM");
        intentFilter.addAction("co.lantavio.motifit.ACTION_REQUEST_CONNECTED_HRM_NAME");
        intentFilter.addAction("co.lantavio.motifit.ACTION_REQUEST_AVAILABLE_HRM_NAMES");
        intentFilter.addAction("co.lantavio.motifit.ACTION_REQUEST_BATTERY_LEVEL");
        intentFilter.addAction("co.lantavio.motifit.ACTION_START_WORKOUT");
        intentFilter.addAction("co.lantavio.motifit.ACTION_PAUSE_WORKOUT");
        intentFilter.addAction("co.lantavio.motifit.ACTION_RESUME_WORKOUT");
        intentFilter.addAction("co.lantavio.motifit.ACTION_STOP_WORKOUT");
        intentFilter.addAction("co.lantavio.motifit.ACTION_CANCEL_WORKOUT");
        intentFilter.addAction("co.lantavio.motifit.ACTION_UPDATE_TTS_SETTINGS");
        intentFilter.addAction("co.lantavio.motifit.ACTION_UPDATE_USER_SETTINGS");
        intentFilter.addAction("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED");
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogWriter.INSTANCE.setContentResolver(getContentResolver());
        // A tree is planted only when none exists, so a second component that has already planted
        // one does not get duplicate log lines.
        if (Timber.treeCount() == 0) {
            Timber.plant(new RemoteLogTree());
            Timber.d("Planted ReleaseTimberLogger");
        }
        Timber.i("HRM - onCreate");

        // The tracker may stay null if GoogleAnalytics.getInstance returns null; every later send
        // checks for that.
        if (analyticsTracker == null) {
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            if (analytics != null) analyticsTracker = analytics.newTracker(R.xml.global_tracker);
        }

        // Connecting early lets onConnected ask the watch about its heart rate sensor before any
        // scan is requested.
        connectApiClient();

        // The large icon is decoded and scaled to 128 by 128 pixels once, and every notification
        // built by buildNotification reuses it.
        this.largeIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_motifit_48),
                128, 128, false);
        pauseLabel  = getString(R.string.btn_pause_workout);
        resumeLabel = getString(R.string.btn_resume_workout);
        appName = getString(R.string.app_name);
        workoutInfoText = getString(R.string.service_notification_workout_info_text);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With a permission argument, only senders that hold BROADCAST_PERMISSION can deliver
        // these actions to the receiver.
        registerReceiver(appReceiver, buildActionFilter(), BROADCAST_PERMISSION, null);
    }

    /**
     * Start commands that carry an action come from the notification's pause or resume button. A
     * null intent, which START_STICKY delivers after the system recreates the service, or an
     * intent with no action, counts as a plain start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");

        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals("co.lantavio.motifit.ACTION_PAUSE_WORKOUT")) {
                markActivity();
                // The workout object is created in initialize, so this branch expects a plain
                // start to have run first in this process.
                workout.pauseWorkout();
            } else if (action.equals("co.lantavio.motifit.ACTION_RESUME_WORKOUT")) {
                markActivity();
                workout.resumeWorkout();
            } else {
                Timber.w("onStartCommand() unexpected action: %s", action);
            }
        } else {
            // A repeated plain start re-sends the init broadcast, including the connected sensor
            // name, so a reopened screen learns the current state without reconnecting.
            if (started) {
                broadcastServiceInitComplete();
            } else {
                Timber.i("HRM - starting");

                emulator = Utils.isRunningInEmulator();
                if (emulator) Timber.d("Service will provide fake HRM data for testing.");

                initialize();
            }

            // Called on every plain start; initTts does nothing when an engine exists or an
            // earlier init failed.
            initTts();
        }
        // START_STICKY makes the system restart the service after it is killed, with a null
        // intent, which takes the plain-start branch above.
        return Service.START_STICKY;
    }

    /**
     * The receiver is unregistered first so that no broadcast runs against state that is being
     * torn down. Clearing running lets the watch updater loop end, and cleanUp then disconnects
     * the sensor, stops any scan and shuts down speech.
     */
    @Override
    public void onDestroy() {
        Timber.i("HRM - exiting");
        unregisterReceiver(appReceiver);
        apiClient.disconnect();
        running.set(false);
        if (workout != null) workout.stopWorkoutThread();
        cleanUp();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        return binder;
    }

    /**
     * On unbind the sensor is disconnected, scanning stops and speech shuts down, even though a
     * started service keeps running. The default return value means onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("onUnbind");
        cleanUp();
        return super.onUnbind(intent);
    }

    /**
     * @brief Called when a remote BLE device is discovered
     */
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only advertisements whose UUID list includes the heart rate service pass. Unnamed
        // devices are skipped because the name is the map key. put returns the earlier device for
        // that name, so only first sightings are logged, but every matching advertisement
        // rebroadcasts the whole list.
        if ( ! containsHrmUuid(scanRecord)) return;
        if (device == null) return;

        final String deviceName = device.getName();
        if (deviceName == null || deviceName.isEmpty()) return;

        final BluetoothDevice result = discoveredDevices.put(deviceName, device);
        if (result == null) Timber.i("HRM - on scan found: %s", deviceName);

        broadcastAvailableSensors();
    }

    /**
     * Runs once per process because it sets started. Bluetooth failure is only logged, and the
     * service still comes up without it. The workout manager is created before the init broadcast
     * goes out, then the inactivity timer and the single watch updater thread start.
     */
    private void initialize() {
        contentResolver = getContentResolver();
        Timber.i("HRM - init");
        discoveredDevices.clear();

        if ( ! emulator) {
            if ( ! initBluetooth()) Timber.i("HRM - BLE init failed.");
        }
        workout = new WorkoutInfoManager(contentResolver, sensor, this);
        started = true;
        broadcastServiceInitComplete();
        startInactivityTimer();
        startWatchUpdater();
    }

    /**
     * TextToSpeech initialises asynchronously and reports back through onInit on this service.
     * Once ttsFailed is set, no new engine is ever built.
     */
    private void initTts() {
        if (ttsFailed) return;
        if (tts == null) tts = new TextToSpeech(this, this);
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Called after each utterance and when speech shuts down. It gives up audio focus and tells
     * the workout manager that nothing is being spoken.
     */
    private void releaseAudio() {
        if (audioManager != null) audioManager.abandonAudioFocus(null);
        if (workout != null) workout.resetSpeaking();
    }

    /**
     * Audio focus is released before the engine stops. Nulling tts lets initTts build a fresh
     * engine later, unless ttsFailed blocks it.
     */
    private void shutdownTts() {
        releaseAudio();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * A 60-second countdown whose 10-second ticks do nothing. When it finishes during an active
     * workout it restarts; otherwise the service stops itself. App pings restart it, so the
     * service lives only while the app pings at least once a minute or a workout runs. Example:
     * last ping at t=0 s with no workout means stopSelf at t=60 s.
     */
    private void startInactivityTimer() {
        if (inactivityTimer == null) {
            inactivityTimer = new CountDownTimer(60000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (workout.isActive()) {
                        resetInactivityTimer();
                    } else {
                        Timber.i("HRM - closing due to inactivity");
                        stopSelf();
                    }
                }
            };
            inactivityTimer.start();
        }
    }

    /**
     * cancel followed by start restarts the countdown from the full 60 seconds rather than
     * resuming it.
     */
    private void resetInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer.start();
        }
    }

    /**
     * Each scan also asks the watch whether it has a heart rate sensor, and its answer arrives
     * later as a wear message. On real hardware, devices already connected to the phone are
     * classified through GATT service discovery before the advertisement scan starts.
     */
    private void startScan() {
        Timber.i("HRM - start scan");
        sendWearMessage(MotifitConstants.MESSAGE_PATH_TO_WATCH_HRM_REQUEST, null);

        if (emulator) {
            fakeScanRunning = true;
            startFakeScanThread();
        } else {
            if (bluetoothAdapter == null) {
                Timber.i("HRM - scan aborted, no BLE");
                return;
            }

            // The map is cleared so that devices from an earlier scan disappear. The connected
            // sensor is put back so that it stays listed while the scan runs.
            discoveredDevices.clear();
            // Add the connected HRM, if it exists.
            if (connectedDevice != null) {
                Timber.d("- adding connected device to list of available devices.");
                discoveredDevices.put(connectedDevice.getName(), connectedDevice);
            }

            // Connect to already connected GATT servers to classify them.
            int gattChecksStarted = 0;
            final List<BluetoothDevice> connected = bluetoothManager
                    .getDevicesMatchingConnectionStates(BluetoothProfile.GATT,
                            new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
            // getAndSet opens GATT clients only if no classification round is pending; it also
            // switches scanGattCallback on.
            if (!scanningConnected.getAndSet(true)) {
                for (BluetoothDevice device : connected) {
                    final BluetoothGatt g = device.connectGatt(this, false, scanGattCallback);
                    if (g != null) {
                        Timber.i("HRM - checking connected device for HRM: %s", device.getName());
                        gattChecksStarted++;
                    } else {
                        Timber.i("HRM - connected device scan GATT failed: %s", device.getName());
                    }
                }
            }

            // When classification was started, the LE scan waits 5000 ms so that service discovery
            // can finish. The delayed start carries SCAN_TOKEN so that stopScan can cancel it.
            if (gattChecksStarted > 0) {
                // Start the BLE scan after 5 seconds.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        startLeScan();
                    }
                }, SCAN_TOKEN, SystemClock.uptimeMillis() + 5000);
            } else {
                startLeScan();
            }
        }
    }

    /**
     * The flag is cleared first so that callbacks arriving during or after the close loop are
     * ignored. BluetoothDevice.equals compares addresses, so a GATT client for the connected
     * sensor stays open.
     */
    private void disconnectScanGatts() {
        scanningConnected.set(false);
        for (BluetoothGatt g : connectedGatts) {
            if (g != null && !g.getDevice().equals(connectedDevice)) {
                g.disconnect();
                g.close();
            }
        }
        connectedGatts.clear();
    }

    /**
     * Classification clients are closed before the advertisement scan, and previously found
     * devices are reported at once. The scan stops itself after 7000 ms. Example: startScan at t=0
     * with one connected device gives classification from 0 to 5 s, the LE scan from 5 to 12 s,
     * and then the scan-complete broadcast.
     */
    private void startLeScan() {
        disconnectScanGatts();

        // Only report previously discovered devices.
        broadcastAvailableSensors();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                stopScan();
                // Report that the scan is complete.
                broadcastScanComplete();
            }
        }, SCAN_TOKEN, SystemClock.uptimeMillis() + 7000);

        Timber.i("HRM - BLE scan");
        bluetoothAdapter.startLeScan(HrmService.this);
    }

    /**
     * In emulator mode only the fake scan flag is cleared. Otherwise the pending delayed start or
     * timeout tagged with SCAN_TOKEN is removed, so a manual stop does not also send a
     * scan-complete broadcast.
     */
    private void stopScan() {
        Timber.i("HRM - stop scan");
        if (emulator) fakeScanRunning = false;
        else {
            disconnectScanGatts();
            if (bluetoothAdapter != null) {
                handler.removeCallbacksAndMessages(SCAN_TOKEN);
                bluetoothAdapter.stopLeScan(HrmService.this);
            }
        }
    }

    /**
     * Three paths: simulated sensors copy their values into the shared sensor and start fake data;
     * the watch sensor is marked connected at once and polled; and BLE devices from the scan map
     * get a new GATT connection. The BLE path reports the connection only later, from
     * onServicesDiscovered, once notifications are enabled.
     */
    private void connectToSensor(String name) {
        Timber.i("HRM - connect to sensor: %s", name);
        if (emulator) {
            // Every non-matching fake sensor is marked disconnected, so at most the requested one
            // shows as connected in the next sensor list.
            for (HrmSensor s : new ArrayList<>(fakeSensors)) {
                if (s.getName().equals(name)) {
                    sensor.copyFrom(s);
                    markActivity();
                    sensor.setConnected(true);
                    broadcastConnected(sensor.getName());
                    requestBatteryLevel();
                    startFakeDataThread();
                } else s.setConnected(false);
            }
        } else {
            // The watch path has no GATT client, so connectedDevice is cleared. Heart rates arrive
            // as wear messages once the poller asks for them.
            if (watchSensor != null && watchSensor.getName().equals(name)) {
                Timber.i("HRM - connecting to watch HRM sensor: %s", name);
                connectedDevice = null;
                sensor.setName(watchSensor.getName());
                sensor.setConnected(true);
                sensor.setIsWatchSensor(true);
                markActivity();
                broadcastConnected(sensor.getName());
                startWatchHrmPoller();
            } else {
                sensor.setIsWatchSensor(false);
                final BluetoothDevice device = discoveredDevices.get(name);
                // Connection is requested for the same already connected device.
                boolean reconnect = connectedDevice != null && connectedDevice.getName().equals(name);
                if (device != null && !reconnect) {
                    // The old connection is closed without a disconnect broadcast before the new
                    // device is stored, so only one GATT client is used for the sensor.
                    disconnectFromHrm(false);
                    Timber.i("HRM - connecting to BLE HRM sensor: %s", name);
                    connectedDevice = device;
                    connectGatt();
                } else {
                    Timber.i("HRM - already connected. Won't try to connect again.");
                }
            }
        }
    }

    /**
     * A watch connection is recognised by the shared sensor's watch flag together with its
     * connected flag.
     */
    private boolean isWatchSensorConnected() {
        return sensor.isConnected() && sensor.isWatchSensor();
    }

    /**
     * Re-sends the start-reporting request every 10 seconds for as long as the watch sensor stays
     * connected. After a disconnect the thread ends within one sleep.
     */
    private void startWatchHrmPoller() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only poll if the sensor is connected.
                while (isWatchSensorConnected()) {
                    sendWearMessage(MotifitConstants.MESSAGE_PATH_TO_WATCH_HRM_START_REPORTING, null);

                    // Milliseconds to sleep.
                    final int SLEEP_TIME = 10000;
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * autoConnect false asks for a direct connection attempt. The returned client is kept in the
     * gatt field, which gattCallback and enableNotifications work through.
     */
    private void connectGatt() {
        gatt = connectedDevice.connectGatt(this, false, gattCallback);
    }

    /**
     * The sensor name is read before any change so the disconnect broadcast can report it. Only a
     * real BLE connection closes a GATT client; watch and emulator connections have none. The
     * sensor keeps its name, which the reconnect chain relies on.
     */
    private void disconnectFromHrm(boolean reportDisconnect) {
        Timber.d("disconnectFromHrm(): %s", reportDisconnect);

        String lastName = sensor.getName();

        if ( ! emulator && !isWatchSensorConnected() && gatt != null) {
            gatt.close();
            gatt = null;
        }
        connectedDevice = null;
        sensor.setConnected(false);
        if (reportDisconnect) broadcastDisconnected(lastName);
    }

    /**
     * Each link of the chain runs 10 seconds after the last one. If the sensor is connected again,
     * the chain ends. Otherwise it retries while retriesLeft is above zero and then gives up: it
     * announces the loss, pauses an active workout and broadcasts the disconnect. Starting from
     * 30, attempts run at 10 s through 300 s, and the give-up step runs at 310 s.
     */
    private void scheduleReconnect() {
        // The flag is checked only when the next link is scheduled, so clearing it lets at most
        // one already-posted attempt still run.
        if (retryingConnection) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sensor.isConnected()) {
                        Timber.i("Sensor connection was restored. Aborting retries.");
                        retryingConnection = false;
                    }
                    else {
                        if (retriesLeft > 0) {
                            Timber.i("Sensor lost connection retry attempt. Num left = %s", retriesLeft - 1);
                            disconnectFromHrm(false);
                            connectToSensor(sensor.getName());
                            scheduleReconnect();
                        } else {
                            Timber.i("Sensor lost connection retries failed. Aborting");
                            // Abort the workout if in progress.
                            if (workout.isActive()) {
                                workout.announceConnectionLost();
                                workout.pauseWorkout();
                            }
                            retryingConnection = false;
                            disconnectFromHrm(true);
                        }

                        --retriesLeft;
                    }
                }
            // 10 seconds.
            }, 10000);
        }
    }

    /**
     * Acts only when the sensor is marked connected. Because disconnectFromHrm clears that flag,
     * repeated loss callbacks during a retry chain do nothing. The disconnect is not broadcast
     * here, so the app only hears about it if every retry fails.
     */
    private void handleConnectionLoss() {
        if (sensor.isConnected()) {
            disconnectFromHrm(false);

            if ( ! retryingConnection) {
                Timber.i("Detected sensor connection loss. Starting retries.");
                retryingConnection = true;
                // 10 sec x 30 = 5 min.
                retriesLeft = 30;
                scheduleReconnect();
            }
        }
    }

    /**
     * Shared by onUnbind and onDestroy: disconnects the sensor silently, stops any scan and shuts
     * down speech.
     */
    private void cleanUp() {
        Timber.d("cleanUp");
        disconnectFromHrm(false);
        stopScan();
        shutdownTts();
    }

    /**
     * @return True if BLE is supported.
     */
    private boolean initBluetooth() {
        // If device supports BLE set up the BluetoothAdapter.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // getAdapter can return null on a device without a Bluetooth adapter, which is why
            // startScan checks the adapter before scanning.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            Timber.i("HRM - BLE init complete");
            return true;
        } else {
            Timber.i("HRM - Device is not BLE capable");
            return false;
        }
    }

    /**
     * Enabling notifications takes two steps: setCharacteristicNotification arms local delivery,
     * and the client configuration descriptor write tells the sensor to send. The battery read is
     * delayed 2000 ms so it is not issued while the descriptor write is pending, because Android's
     * GATT client runs one operation at a time.
     */
    private boolean enableNotifications(UUID svcId, UUID chrId) {
        if (gatt != null) {
            final BluetoothGattService svc = gatt.getService(svcId);
            if (svc != null) {
                final BluetoothGattCharacteristic chr = svc.getCharacteristic(chrId);
                gatt.setCharacteristicNotification(chr, true);
                final BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    Timber.d("enableNotifications() succeeded");
                    // Read the current battery level once the sensor is connected.
                    final int milliSeconds = 2000;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBatteryLevel();
                        }
                    }, milliSeconds);

                    return true;
                }
            }
        }

        // Failures 1 through 9 close the client and reconnect after a second; the tenth failure
        // gives up and disconnects without a broadcast.
        gattRetries++;
        if (gattRetries < 10) {
            Timber.d("enableNotifications() failed, will retry GATT connection");
            gatt.close();
            retryGattConnection();
        } else {
            Timber.i("HRM - enableNotifications failed, no more GATT connection retries.");
            disconnectFromHrm(false);
        }

        return false;
    }

    /**
     * Reconnects to connectedDevice after 1000 ms; the new client replaces the gatt field.
     */
    private void retryGattConnection() {
        final int RETRY_TIMEOUT = 1000;
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        connectGatt();
                    }
                },
                RETRY_TIMEOUT);
    }

    /**
     * In the emulator there is no GATT client, so the sensor, whose battery level the fake scan
     * set, is simply rebroadcast. On hardware the result arrives asynchronously in
     * onCharacteristicRead.
     */
    private void requestBatteryLevel() {
        if (emulator) broadcastHeartRateUpdate();
        if (gatt != null) {
            final BluetoothGattService svc = gatt.getService(BATTERY_SERVICE_UUID);
            if (svc != null) {
                final BluetoothGattCharacteristic chr = svc.getCharacteristic(BATTERY_LEVEL_UUID);
                if (chr != null) {
                    Timber.d("requestHrmBatteryLevel");
                    gatt.readCharacteristic(chr);
                }
            }
        }
    }

    /**
     * The loop does not stop at the first match, so every advertised UUID is logged at verbose
     * level.
     */
    private boolean containsHrmUuid(byte[] scanRecord) {
        boolean containsHrmUuid = false;
        final List<UUID> uuids = parseUuids(scanRecord);
        for (UUID u : uuids) {
            final String s = u.toString();
            containsHrmUuid = s.equals(GattUuids.HEART_RATE_SERVICE) || containsHrmUuid;

            Timber.v("Found: %s - %s", GattUuids.lookup(s, "Unknown"), u.toString());
        }
        return containsHrmUuid;
    }

    /**
     * Logs each characteristic's UUID with its name from GattUuids, or a fallback label for
     * unknown ones.
     */
    private void logCharacteristics(List<BluetoothGattCharacteristic> chars) {
        for (BluetoothGattCharacteristic c : chars) {
            final String uuid = c.getUuid().toString();
            Timber.v("--- %s: %s",
                           GattUuids.lookup(uuid, "Unknown characteristic"), uuid);
        }
    }

    /**
     * Advertisement data is a series of structures: a length byte that counts the type byte plus
     * the data, then the type byte, then the data. A length of zero marks the end of used data.
     * Example: bytes 03 03 34 12 give length 3 and type 3, and one 16-bit UUID, 0x1234, read
     * little-endian and expanded to 00001234-0000-1000-8000-00805f9b34fb.
     */
    private List<UUID> parseUuids(byte[] advData) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        // The loop needs at least three bytes left, for a length, a type and one data byte, before
        // it reads another structure.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xff;
            if (len == 0) {
                break;
            }

            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs.
                case 0x03: // Complete list of 16-bit UUIDs.
                    while (len > 1 && offset + 1 < advData.length) {
                        int uuid16 = advData[offset++] & 0xff;
                        uuid16 |= ((advData[offset++] & 0xff) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs.
                case 0x07: // Complete list of 128-bit UUIDs.
                    // Each 128-bit UUID is stored little-endian, so the first eight bytes are the
                    // least significant half. If the length claims more bytes than the array
                    // holds, wrap throws; the exception is caught, and the offset still advances,
                    // which ends the outer loop.
                    while (len >= 16) {
                        try {
                            // Wrap the advData bytes in a ByteBuffer to make it a little easier to extract UUID bytes.
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset, 16).order(ByteOrder.LITTLE_ENDIAN);

                            // Extract high/low uuid bytes.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Timber.e(e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 16;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // The type byte has already been consumed, so only len - 1 data bytes are
                    // skipped.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }

    /**
     * The connected name is added only when a sensor is connected, so receivers treat a missing
     * extra as no sensor.
     */
    private void broadcastServiceInitComplete() {
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_SERVICE_INIT_COMPLETE");
        if (sensor.isConnected()) {
            msg.putExtra("co.lantavio.motifit.CONNECTED_HRM_NAME", sensor.getName());
            Timber.d("broadcastServiceInitComplete reporting connected to: %s", sensor.getName());
        }
        sendBroadcast(msg, BROADCAST_PERMISSION);
    }

    /**
     * The current sensor list from availableSensors is sent as one serializable extra, so each
     * broadcast replaces the receiver's whole list.
     */
    private void broadcastAvailableSensors() {
        final ArrayList<HrmSensor> sensors = availableSensors();
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_AVAILABLE_HRM_SENSORS");
        msg.putExtra("co.lantavio.motifit.HRM_SENSORS", sensors);
        sendBroadcast(msg, BROADCAST_PERMISSION);
    }

    /**
     * Sent when the advertisement timer ends or the fake scan finishes, but not when stopScan is
     * called directly.
     */
    private void broadcastScanComplete() {
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_HRM_SCAN_COMPLETE");
        sendBroadcast(msg, BROADCAST_PERMISSION);

    }

    /**
     * Answers an explicit request for the connected name; the receiver sends it only when a sensor
     * is connected.
     */
    private void broadcastConnectedName(String name) {
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_REPORT_CONNECTED_HRM_NAME");
        msg.putExtra("co.lantavio.motifit.CONNECTED_HRM_NAME", name);
        sendBroadcast(msg, BROADCAST_PERMISSION);
    }

    /**
     * Sent once a sensor is usable: after notifications are enabled on BLE, at once for the watch
     * and for simulated sensors.
     */
    private void broadcastConnected(String name) {
        Timber.i("HRM - reporting connection: %s", name);
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_HRM_CONNECTED");
        msg.putExtra("co.lantavio.motifit.CONNECTED_HRM_NAME", name);
        sendBroadcast(msg, BROADCAST_PERMISSION);
    }

    /**
     * Carries the name the sensor had before the disconnect, read by disconnectFromHrm before the
     * state changed.
     */
    private void broadcastDisconnected(String name) {
        final Intent msg = new Intent("co.lantavio.motifit.ACTION_HRM_DISCONNECTED");
        msg.putExtra("co.lantavio.motifit.DISCONNECTED_HRM_NAME", name);
        sendBroadcast(msg, BROADCAST_PERMISSION);
        Timber.i("HRM - reporting disconnection: %s", name);
    }

    /**
     * Sends the whole shared sensor, including heart rate and battery, and sends nothing while
     * disconnected. Readings count as activity only during a workout, and that is what keeps the
     * connection monitor from declaring the sensor lost.
     */
    private void broadcastHeartRateUpdate() {
        if ( ! sensor.isConnected()) return;

        final Intent msg = new Intent("co.lantavio.motifit.ACTION_HEART_RATE_SENSOR_UPDATE");
        msg.putExtra("co.lantavio.motifit.HEART_RATE_SENSOR_DATA", sensor);
        sendBroadcast(msg, BROADCAST_PERMISSION);

        // Report HRM activity to prevent automatic timeout.
        if (workout.isActive()) markActivity();
    }

    private void setHeartRate(int val) {
        sensor.setHeartRate(val);
    }

    private void setBatteryLevel(int level) {
        sensor.setBatteryLevel(level);
    }

    /**
     * The emulator returns the live fakeSensors list itself. Hardware builds a new list: the watch
     * sensor first, then each discovered name, where the connected one is the shared sensor with
     * its current readings and the rest are fresh disconnected entries.
     */
    private ArrayList<HrmSensor> availableSensors() {
        ArrayList<HrmSensor> sensors;
        if (emulator) {
            sensors = fakeSensors;
        } else {
            sensors = new ArrayList<>(discoveredDevices.size());

            if (watchSensor != null) {
                sensors.add(watchSensor);
            }

            final Set<String> deviceNames = discoveredDevices.keySet();
            for (String name : deviceNames) {
                if (sensor.isConnected() && name.equals(sensor.getName())) {
                    sensors.add(sensor);
                } else {
                    sensors.add(new HrmSensor(name, false));
                }
            }
        }
        return sensors;
    }

    /**
     * Runs on the main thread and dispatches on the action string. Every wear message branch
     * records the sending watch's node id first, so later messages go to the watch that spoke
     * last.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final boolean ignoreLog = "co.lantavio.motifit.ACTION_APP_ALIVE_PING".equals(action) ||
                                          "co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED".equals(action);
                if (!ignoreLog) Timber.d("mAppBroadcastReceiver received: %s", action);

                // A ping from the app only restarts the inactivity countdown; it does not count as
                // sensor activity.
                if ("co.lantavio.motifit.ACTION_APP_ALIVE_PING".equals(action)) {
                    resetInactivityTimer();
                } else if ("co.lantavio.motifit.ACTION_START_HRM_SCAN".equals(action)) {
                    // Starting or stopping a scan clears the retry flag, so a running reconnect
                    // chain stops scheduling further attempts.
                    retryingConnection = false;
                    startScan();
                } else if ("co.lantavio.motifit.ACTION_STOP_HRM_SCAN".equals(action)) {
                    retryingConnection = false;
                    stopScan();
                } else if ("co.lantavio.motifit.ACTION_CONNECT_TO_HRM".equals(action)) {
                    final String name = intent.getStringExtra("co.lantavio.motifit.HRM_NAME");
                    Timber.i("HRM - received connect request");
                    connectToSensor(name);
                } else if ("co.lantavio.motifit.ACTION_DISCONNECT_FROM_HRM".equals(action)) {
                    Timber.i("HRM - received disconnect request");
                    retryingConnection = false;
                    disconnectFromHrm(true);
                } else if ("co.lantavio.motifit.ACTION_REQUEST_CONNECTED_HRM_NAME".equals(action)) {
                    if (sensor.isConnected()) broadcastConnectedName(sensor.getName());
                } else if ("co.lantavio.motifit.ACTION_REQUEST_AVAILABLE_HRM_NAMES".equals(action)) {
                    broadcastAvailableSensors();
                } else if ("co.lantavio.motifit.ACTION_REQUEST_BATTERY_LEVEL".equals(action)) {
                    requestBatteryLevel();
                } else if ("co.lantavio.motifit.ACTION_START_WORKOUT".equals(action)) {
                    Timber.i("HRM - received start workout request");
                    // A workout starts only with a connected sensor. The user and speech settings
                    // extras are read without null checks, so senders must include both.
                    if (sensor.isConnected()) {
                        final String workoutType     = intent.getStringExtra("co.lantavio.motifit.WORKOUT_TYPE");
                        final TtsSettings ttsSettings = (TtsSettings) intent.getSerializableExtra("co.lantavio.motifit.TTS_SETTINGS");
                        final UserSettings userInfo  = (UserSettings) intent.getSerializableExtra("co.lantavio.motifit.USER_SETTINGS");

                        // The user's maximum also bounds the simulated heart rates in emulator
                        // mode.
                        maxHeartRate = userInfo.MaxHeartRate;
                        // The service enters the foreground and takes its wake lock before the
                        // workout starts, so timing is not suspended while the screen is off.
                        startForegroundWorkout();
                        // The TextToSpeech constructor returns at once but initialises later, so
                        // the engine passed on the next line may not be ready yet.
                        if (tts == null && ttsSettings.statsEnabled) initTts();
                        workout.startWorkout(workoutType, userInfo, ttsSettings, tts, audioManager, workoutInfoText);
                        syncUserSettings(userInfo);
                        markActivity();
                        // When in workout turn on the monitoring for connection loss.
                        startConnectionMonitor();
                    } else {
                        Timber.i("HRM - start workout request aborted, not connected to a sensor.");
                    }
                } else if ("co.lantavio.motifit.ACTION_PAUSE_WORKOUT".equals(action)) {
                    markActivity();
                    workout.pauseWorkout();
                } else if ("co.lantavio.motifit.ACTION_RESUME_WORKOUT".equals(action)) {
                    markActivity();
                    workout.resumeWorkout();
                } else if ("co.lantavio.motifit.ACTION_STOP_WORKOUT".equals(action)) {
                    // A watch-sensor workout is reported to analytics under the sensor name before
                    // the workout is stopped.
                    if (analyticsTracker != null && isWatchSensorConnected()) {
                        analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("WorkoutUsedWatchHrm_" + sensor.getName())
                                .build());
                    }
                    markActivity();
                    workout.stopWorkout();
                } else if ("co.lantavio.motifit.ACTION_CANCEL_WORKOUT".equals(action)) {
                    markActivity();
                    workout.cancelWorkout();
                    // Cancelling, unlike stopping here, also leaves the foreground, removes the
                    // notification and releases the wake lock.
                    stopWorkoutForeground();
                } else if ("co.lantavio.motifit.ACTION_UPDATE_USER_SETTINGS".equals(action)) {
                    // New user settings go both to the workout manager and, when the Wearable
                    // client is connected, to the watch as a data item.
                    final UserSettings userInfo  = (UserSettings) intent.getSerializableExtra("co.lantavio.motifit.USER_SETTINGS");
                    workout.setUserSettings(userInfo);
                    syncUserSettings(userInfo);
                } else if ("co.lantavio.motifit.ACTION_UPDATE_TTS_SETTINGS".equals(action)) {
                    // This local variable shadows the tts field and holds only the settings
                    // object. Null settings are ignored.
                    final TtsSettings tts = (TtsSettings) intent.getSerializableExtra("co.lantavio.motifit.TTS_SETTINGS");
                    if (tts != null) {
                        Timber.i("HRM - received new TTS settings, enabled = %s", tts.statsEnabled);
                        workout.setTtsSettings(tts);
                    }
                } else if ("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED".equals(action)) {
                    final String msgId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_MESSAGE_ID");
                    if ("co.lantavio.motifit.WEAR_MESSAGE_ID_DEBUG_LOG".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        final byte[] msg = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");
                        if (msg != null) {
                            Timber.i("W: %s", new String(msg));
                        }
                    } else if ("co.lantavio.motifit.ANALYTICS".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        final byte[] msg = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");
                        if (msg != null && analyticsTracker != null) {
                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(new String(msg)).build());
                        }
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_YES".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        final byte[] msg = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");
                        if (msg != null) {
                            // The payload is the watch sensor's name. Replacing watchSensor and
                            // rebroadcasting makes it show up first in the sensor list.
                            watchSensor = new HrmSensor(new String(msg), false, true);
                            Timber.i("HRM - watch reported sensor available: %s", watchSensor.getName());
                            broadcastAvailableSensors();
                        }
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_NO".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        Timber.i("HRM - watch reported sensor not available");
                        watchSensor = null;
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_UPDATE".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        final byte[] msg = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");
                        if (msg != null && isWatchSensorConnected()) {
                            // ByteBuffer reads big-endian by default, so the payload's first four
                            // bytes form the rate. Example: 00 00 00 48 gives 72. Values of zero
                            // or below are dropped.
                            final int heartRate = ByteBuffer.wrap(msg).getInt();
                            if (heartRate > 0) {
                                setHeartRate(heartRate);
                                broadcastHeartRateUpdate();
                            }
                        }
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_REQUEST".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);

                        // The watch's data request is answered directly with a snapshot of the
                        // active workout, bypassing the updater queue.
                        if (workout.isActive()) {
                            final String json = WorkoutDataWearMessage.toJson(workout.getWearMessage());
                            sendWearMessage(MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE, json.getBytes());
                        }
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_UPDATE".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);

                        final byte[] msg = intent.getByteArrayExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD");
                        if (msg != null) {

                        }
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_PAUSE".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        Timber.i("HRM - watch requested pause workout");
                        // Pause and resume from the watch do not mark activity, unlike the same
                        // requests from the app.
                        workout.pauseWorkout();
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_RESUME".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);
                        Timber.i("HRM - watch requested resume workout");
                        workout.resumeWorkout();
                    } else if ("co.lantavio.motifit.WEAR_MESSAGE_ID_STOP".equals(msgId)) {
                        final String watchNodeId = intent.getStringExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID");
                        HrmService.this.setWatchNodeId(watchNodeId);

                    }
                }
            }
        };
    }

    /**
     * Notification id 1001 is shared with updateWorkoutNotification and stopWorkoutForeground. The
     * partial wake lock keeps the CPU running with the screen off, and each call stores a new lock
     * in the field.
     */
    private void startForegroundWorkout() {
        startForeground(1001, buildNotification(false, ""));

        // The service remains awake while the workout is in progress.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DozeLock");
        wakeLock.acquire();
    }

    /**
     * Removes the notification and leaves the foreground state, then releases the wake lock only
     * if it is still held, so a second call does not throw.
     */
    public void stopWorkoutForeground() {
        notificationManager.cancel(1001);
        stopForeground(true);
        // Allow the service to sleep when a workout is not active.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Wall-clock time is used here; the connection monitor compares against
     * System.currentTimeMillis in the same way.
     */
    private void markActivity() {
        lastActivity.set(System.currentTimeMillis());
    }

    /**
     * Callbacks for the chosen sensor's GATT client, delivered on a Bluetooth thread. The flow
     * runs connect, service discovery, notification setup, then readings by notification or read.
     */
    private BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {
            // On connect, the stored client rather than the parameter is used to record the device
            // and start discovery. A disconnect, or any non-success status, goes to loss handling,
            // which acts only if the sensor had been marked connected.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Timber.i("HRM - reported connection to GATT server");
                        if (HrmService.this.gatt != null) {
                            connectedDevice = HrmService.this.gatt.getDevice();
                            HrmService.this.gatt.discoverServices();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Timber.i("HRM - reported disconnection from GATT server");
                        handleConnectionLoss();
                    }
                } else {
                    Timber.i("HRM - connection state change status failure: %s, %s", status, newState);
                    handleConnectionLoss();
                }
            }

            // Services are checked for the heart rate service. Only after notifications are
            // enabled is the sensor named, marked connected and announced. The monitor started
            // here ends on its first pass when no workout is active, so it matters for reconnects
            // during a workout.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.d("onServicesDiscovered succeeded");
                    boolean containsHrmUuid = false;
                    final List<BluetoothGattService> svcs = gatt.getServices();
                    for (BluetoothGattService s : svcs) {
                        final String uuid = s.getUuid().toString();
                        Timber.d("- %s: %s", GattUuids.lookup(uuid, "Unknown service"), uuid);

                        final List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
                        logCharacteristics(chars);

                        containsHrmUuid = uuid.equals(GattUuids.HEART_RATE_SERVICE) || containsHrmUuid;
                    }

                    if (containsHrmUuid) {
                        if (enableNotifications(HRM_SERVICE_UUID, HRM_MEASUREMENT_UUID)) {
                            if (connectedDevice != null) {
                                Timber.d("Enabled heart rate notifications from: %s", connectedDevice.getName());
                                sensor.setName(connectedDevice.getName());
                                markActivity();
                                sensor.setConnected(true);

                                startConnectionMonitor();
                                broadcastConnected(sensor.getName());
                            }
                        }
                    }
                } else {
                    Timber.i("HRM - onServicesDiscovered failed, status = %s", status);
                    handleConnectionLoss();
                }
            }

            // Delivers explicit reads, which requestBatteryLevel issues for the battery level.
            // Heart rate values of zero are not broadcast, while any battery value is.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.v("onCharacteristicRead, status = GATT_SUCCESS");

                    final String uuid = characteristic.getUuid().toString();
                    Timber.v("- characteristic = %s: %s",
                                   GattUuids.lookup(uuid, "Unknown characteristic"), uuid);

                    if (characteristic.getUuid().equals(HRM_MEASUREMENT_UUID)) {
                        final int hr = readHeartRate(characteristic);
                        Timber.v("- heart rate = %s", hr);
                        if (hr > 0) {
                            setHeartRate(hr);
                            broadcastHeartRateUpdate();
                        }
                    } else if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                        final int batteryLevel = readBatteryLevel(characteristic);
                        Timber.v("- battery level = %s", batteryLevel);
                        setBatteryLevel(batteryLevel);
                        broadcastHeartRateUpdate();
                    }
                } else {
                    Timber.w("onCharacteristicRead, failed, status = %s", status);
                }
            }

            // Delivers notifications, mainly heart rate measurements after enableNotifications,
            // and parses them the same way as explicit reads.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final String uuid = characteristic.getUuid().toString();
                Timber.v("onCharacteristicChanged");
                Timber.v("- characteristic = %s: %s",
                               GattUuids.lookup(uuid, "Unknown characteristic"), uuid);

                if (characteristic.getUuid().equals(HRM_MEASUREMENT_UUID)) {
                    final int hr = readHeartRate(characteristic);
                    Timber.v("- heart rate = %s", hr);
                    if (hr > 0) {
                        setHeartRate(hr);
                        broadcastHeartRateUpdate();
                    }
                } else if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                    final int batteryLevel = readBatteryLevel(characteristic);
                    Timber.v("- battery level = %s", batteryLevel);
                    setBatteryLevel(batteryLevel);
                    broadcastHeartRateUpdate();
                }
            }

            // The battery level characteristic holds a single unsigned byte, the charge in
            // percent.
            private int readBatteryLevel(BluetoothGattCharacteristic characteristic) {
                return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }

            // Bit 0 of the flags byte picks the rate's width. Example: bytes 00 48 give flags 0
            // and an 8-bit rate of 72; bytes 01 48 00 give a 16-bit little-endian rate, also 72.
            private int readHeartRate(BluetoothGattCharacteristic characteristic) {
                int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if ((flag & 0x01) != 0) {
                    return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                } else {
                    return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                }
            }
        };
    }

    /**
     * Callbacks for the short-lived GATT clients that classify already-connected devices during a
     * scan. Every event is ignored once scanningConnected is cleared.
     */
    private BluetoothGattCallback createScanGattCallback() {
        return new BluetoothGattCallback() {
            // A client is recorded in connectedGatts only after it connects, and
            // disconnectScanGatts later closes it; discovery then decides whether it is a heart
            // rate monitor.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (scanningConnected.get()) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Timber.d("Connected device scan - reported connection to GATT server");
                            if (gatt != null) {
                                connectedGatts.add(gatt);
                                gatt.discoverServices();
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Timber.d("Connected device scan - reported disconnection from GATT server");
                        }
                    } else {
                        Timber.d("Connected device scan - connection state change status failure: %s, %s", status, newState);
                    }
                }
            }

            // Devices that expose the heart rate service join discoveredDevices by name and appear
            // in the next sensor list broadcast.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (scanningConnected.get() && gatt != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Timber.d("Connected device scan - onServicesDiscovered succeeded");
                        boolean containsHrmUuid = false;
                        final List<BluetoothGattService> svcs = gatt.getServices();
                        for (BluetoothGattService s : svcs) {
                            final String uuid = s.getUuid().toString();
                            Timber.d("- %s: %s", GattUuids.lookup(uuid, "Unknown service"), uuid);

                            containsHrmUuid = uuid.equals(GattUuids.HEART_RATE_SERVICE) || containsHrmUuid;
                        }

                        if (containsHrmUuid) {
                            final BluetoothDevice device = gatt.getDevice();
                            if (device != null) {
                                Timber.i("HRM - connected device scan found: %s", device.getName());
                                discoveredDevices.put(device.getName(), device);
                            }
                        }
                    } else {
                        Timber.d("Connected device scan - onServicesDiscovered failed, status = %s", status);
                    }
                }
            }
        };
    }

    /**
     * Checks once per second during an active workout whether the connected sensor has been silent
     * for more than 60000 ms. Example: last reading at t=0 s gives a loss at about t=61 s. When no
     * workout is active, the thread clears the flag and exits after one more sleep.
     */
    private void startConnectionMonitor() {
        if ( ! monitorRunning.getAndSet(true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (monitorRunning.get()) {
                        if (workout.isActive()) {
                            // 1 minutes.
                            if (sensor.isConnected()) {
                                final long idle = System.currentTimeMillis() - lastActivity.get();
                                if (idle > 60000) handleConnectionLoss();
                            }
                        } else {
                            monitorRunning.set(false);
                        }

                        // Milliseconds to sleep.
                        final int SLEEP_TIME = 1000;
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Emits one simulated sensor every 200 ms, each with a random battery level from 50 to 99, and
     * rebroadcasts the list after each. The scan-complete broadcast is sent even when the scan was
     * stopped early.
     */
    private void startFakeScanThread() {
        Timber.d("createFakeHrmScannerThread()");
        fakeSensors.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Random randomBattery = new Random();
                    for (HrmSensor s : DEFAULT_SENSORS) {
                        if ( ! fakeScanRunning) break;
                        Thread.sleep(200);
                        s.setBatteryLevel(randomBattery.nextInt(50) + 50);
                        fakeSensors.add(s);
                        broadcastAvailableSensors();
                    }
                } catch (InterruptedException e) {
                }
                broadcastScanComplete();
            }
        }).start();
    }

    /**
     * The flag keeps this to a single data thread. The thread reads the sensor name on every pass,
     * so switching to another simulated sensor changes the waveform without starting a new thread.
     * Values are limited to between 60 and maxHeartRate and sent once per second until the sensor
     * disconnects.
     */
    private void startFakeDataThread() {
        if ( ! fakeDataRunning) {
            Timber.d("createFakeHrmDataSenderThread() - fake HRM name: %s", sensor.getName());
            fakeDataRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int heartRate = 100;
                    int val = 1;
                    final Random random = new Random();
                    final List<Integer> hrs = generateRealisticHeartRates();
                    int i = 0;
                    while (sensor.isConnected()) {
                        if (sensor.getName().equals("Min Max HRM")) {
                            // Moves one beat per second and reverses at the bounds. Example: from
                            // 100 it climbs to maxHeartRate, then falls to 60, and so on.
                            if (heartRate <= 60 || heartRate >= maxHeartRate) val *= -1;
                            heartRate += val;
                        } else if (sensor.getName().equals("Steady HRM")) {
                            // Reverses at 95 and 105, so the rate swings 101, 102 and so on up to
                            // 105, then back down to 95.
                            if (heartRate <= 95 || heartRate >= 105) val *= -1;
                            heartRate += val;
                        } else if (sensor.getName().equals("Random HRM")) {
                            if (random.nextBoolean()) heartRate += random.nextInt(5); else heartRate -= random.nextInt(5);
                        } else if (sensor.getName().equals("Fast Min Max HRM")) {
                            if (heartRate <= 60 || heartRate >= maxHeartRate) val *= -1;
                            heartRate += (val * 6);
                        } else if (sensor.getName().equals("Realistic HRM")) {
                            // One generated sample per second; the Fast variant and the first
                            // default sensor take every fifth sample instead.
                            heartRate = hrs.get(i++);
                        } else if (sensor.getName().equals("Realistic Fast HRM")) {
                            heartRate = hrs.get(i);
                            i += 5;
                        } else if (sensor.getName().equals("Moto360")) {
                            heartRate = hrs.get(i);
                            i += 5;
                        }
                        // The index wraps to zero once it passes the list size. Example: 960
                        // samples stepped by 5 repeat every 192 seconds.
                        if (i >= hrs.size()) i = 0;

                        if (heartRate < 60) heartRate = 60;
                        else if (heartRate > maxHeartRate) heartRate = maxHeartRate;

                        if (heartRate > 0) {
                            setHeartRate(heartRate);
                            broadcastHeartRateUpdate();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    fakeDataRunning = false;
                }
            }).start();
        } else {
            Timber.d("createFakeHrmDataSenderThread() - already running for: %s", sensor.getName());
        }
    }

    /**
     * The status argument is not checked; success is judged by whether US English can be set. On
     * failure ttsFailed is set for good and the engine is shut down, so initTts never retries.
     */
    @Override
    public void onInit(int status) {
        if (tts != null) {
            boolean ok = false;
            try {
                final int loc = tts.setLanguage(Locale.US);
                if (loc == TextToSpeech.LANG_MISSING_DATA || loc == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Timber.i("Failed to init TTS engine. Error code = %s", loc);
                } else {
                    ok = true;
                }
            } catch (Exception e) {
                Timber.i("Failed to init TTS engine. Exception = %s", e.getMessage());
            }
            if (ok) tts.setOnUtteranceCompletedListener(this);
            else {
                ttsFailed = true;
                shutdownTts();
            }
        }
    }

    /**
     * Each finished utterance gives up audio focus through releaseAudio, so other audio can resume
     * between announcements.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        releaseAudio();
    }
    /**
     * The client is built only once. connect is called only when the client is neither connected
     * nor connecting, so repeated calls do not start overlapping attempts.
     */
    private void connectApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API).build();
        }

        if ( ! apiClient.isConnected() && ! apiClient.isConnecting()) apiClient.connect();
    }

    /*
     *    GoogleApiClient
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Once the Wearable connection is up, the watch is asked whether it offers a heart rate
        // sensor.
        Timber.i("HRM - WearApi connection accepted: %s", bundle);
        sendWearMessage(MotifitConstants.MESSAGE_PATH_TO_WATCH_HRM_REQUEST, null);
    }

    /**
     * Only API_UNAVAILABLE disconnects the client and forgets the watch node; other failures are
     * just logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.i("HRM - WearApi connection failed: %s", connectionResult);
        // 16: the API is not available on this device.
        if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            apiClient.disconnect();
            setWatchNodeId(null);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.i("HRM - WearApi connection suspended: %s", i);
    }

    /**
     * Synchronized because the receiver writes the node id while message and updater threads read
     * it.
     */
    private synchronized void setWatchNodeId(String watchNodeId) {
        this.watchNodeId = watchNodeId;
    }

    private synchronized String getWatchNodeId() {
        return watchNodeId;
    }

    /**
     * Each send runs on its own thread because await blocks. With a known node the message goes
     * only to that watch; otherwise it goes to every connected node, and those results are not
     * checked.
     */
    private void sendWearMessage(final String message, final byte[] messageData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getWatchNodeId() != null) {
                    MessageApi.SendMessageResult response = Wearable.MessageApi
                            .sendMessage(apiClient, getWatchNodeId(), message, messageData)
                            .await();
                    if (response.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID) Timber.d("Failed to send: %s", message);
                } else {
                    NodeApi.GetConnectedNodesResult result = Wearable.NodeApi
                            .getConnectedNodes(apiClient)
                            .await();
                    for (Node node : result.getNodes()) {
                        MessageApi.SendMessageResult response = Wearable.MessageApi
                                .sendMessage(apiClient, node.getId(), message, messageData)
                                .await();
                    }
                }
            }
        }).start();
    }

    /**
     * Skipped when the Wearable client is not connected or there are no settings. The settings
     * travel as JSON under one key at the sync path.
     */
    private void syncUserSettings(UserSettings userInfo) {
        if (apiClient == null || ! apiClient.isConnected()) return;
        if (userInfo == null) return;

        Timber.i("HRM - sync user settings to watch: %s, %f, %s", userInfo.AccountName, userInfo.Age, userInfo.Membership);
        final PutDataMapRequest dataMap = PutDataMapRequest.create(MotifitConstants.MOBILE_TO_WEAR_SYNC_PATH);
        dataMap.getDataMap().putString(MotifitConstants.USER_SETTINGS_KEY, UserSettings.toJson(userInfo));
        putWearDataRequest(dataMap);
    }

    /**
     * setUrgent asks for immediate delivery to the watch. The result arrives asynchronously and is
     * only logged.
     */
    private void putWearDataRequest(PutDataMapRequest putDataMapRequest) {
        Timber.d("putWearDataRequest() called with: putDataMapRequest = [%s]", putDataMapRequest);
        final PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        putDataRequest.setUrgent();

        Wearable.DataApi.putDataItem(apiClient, putDataRequest).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                if (!dataItemResult.getStatus().isSuccess()) {
                    Timber.e("ERROR: failed to putDataItem, status code: %s", dataItemResult.getStatus().getStatusCode());
                } else {
                    Timber.d("putWearDataRequest.onResult: %s", dataItemResult.getStatus());
                }
            }
        });
    }

    /**
     * Waits up to a second for a snapshot, then drains the queue and sends only the newest one to
     * the recorded watch node. Example: with A, B and C queued, only C is sent.
     */
    private void startWatchUpdater() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timber.v("createWatchUpdaterThread() - START");
                while (running.get()) {
                    try {
                        // Polled, so the loop sees running cleared once the service is gone.
                        WorkoutDataWearMessage msg = workoutQueue.poll(1, TimeUnit.SECONDS);
                        if (msg == null) continue;
                        Timber.v("createWatchUpdaterThread() - have message");
                        WorkoutDataWearMessage lastMsg;
                        // Clear the queue, send the last message only.
                        do {
                            lastMsg = workoutQueue.poll();
                            if (lastMsg != null) {
                                Timber.v("createWatchUpdaterThread() - tossing queued message");
                                msg = lastMsg;
                            }
                        } while (lastMsg != null);

                        Timber.v("createWatchUpdaterThread() - sending message");
                        final MessageApi.SendMessageResult response = Wearable.MessageApi
                                .sendMessage(apiClient,
                                        getWatchNodeId(),
                                        MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_DATA_UPDATE,
                                        WorkoutDataWearMessage.toJson(msg).getBytes())
                                .await();
                        if (response.getRequestId() == MessageApi.UNKNOWN_REQUEST_ID) Timber.v("Failed to send workout data update to watch.");
                    } catch (InterruptedException e) {
                    }
                }
                Timber.v("createWatchUpdaterThread() - EXIT");
            }
        }).start();
    }

    /**
     * Snapshots are dropped while no watch node is known. The queue has no capacity bound, so put
     * does not wait for space in practice.
     */
    public void queueWorkoutMessage(WorkoutDataWearMessage msg) {
        if (getWatchNodeId() != null) {
            try {
                // Wait indefinitely until space is available.
                workoutQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the workout-started message only to a known watch; without one, the attempt is only
     * logged.
     */
    public void launchWatchApp() {
        if (getWatchNodeId() != null) {
            Timber.i("HRM - launch app on watch");
            sendWearMessage(MotifitConstants.MESSAGE_PATH_TO_WATCH_WORKOUT_STARTED, null);
        } else {
            Timber.i("HRM - launch app on watch failed. Watch not connected.");
        }
    }

    /**
     * Builds a random walk through the target values in zones: 61 targets give 60 intervals of
     * 1000 / 60 = 16 steps, so 960 samples. Each step draws a change from -1 to +2. Rising
     * intervals add it and cap at the target; falling intervals subtract it and floor at the
     * target. Example: the first interval drifts from 80 toward 85 over 16 steps.
     */
    private List<Integer> generateRealisticHeartRates() {
        final int[] zones = {80, 85, 90, 100, 105, 120, 122, 128, 132, 136, 140, 145, 140, 145, 140, 130, 135, 130, 140, 142,
                140, 144, 140, 146, 140, 130, 150, 155, 150, 155, 150, 155, 160, 165, 160, 165, 160, 165, 160, 165, 160,
                165, 175, 165, 175, 165, 175, 170, 165, 160, 155, 150, 155, 140, 130, 120, 130, 125, 120, 110, 80};
        final int intervals = zones.length - 1;
        final int NUM_SAMPLES = 1000;
        final int stepSize = NUM_SAMPLES / intervals;
        final Random randomHr = new Random();
        List<Integer> hrs = new ArrayList<>(NUM_SAMPLES);
        Integer lastVal = zones[0];
        for (int i = 1; i <= intervals; ++i) {
            for (int j = 0; j < stepSize; ++j) {
                int upDown = randomHr.nextInt(4);
                upDown--;
                if (zones[i - 1] < zones[i]) {
                    lastVal += upDown;
                    if (lastVal > zones[i]) lastVal = zones[i];
                } else {
                    lastVal -= upDown;
                    if (lastVal < zones[i]) lastVal = zones[i];
                }
                hrs.add(lastVal);
            }
        }
        return hrs;
    }

    /**
     * Replaces notification 1001 in place. While the sensor is disconnected, the connection-lost
     * text is shown instead of the given text.
     */
    public void updateWorkoutNotification(boolean wasPaused, String contentText) {
        if (sensor.isConnected()) {
            notificationManager.notify(1001, buildNotification(wasPaused, contentText));
        } else {
            notificationManager.notify(1001,
                    buildNotification(wasPaused, getString(R.string.notification_sensor_connection_lost)));
        }
    }

    /**
     * Tapping the notification opens the main activity in a fresh task with a flag to show the
     * workout. The button sends a pause or resume start command to this service, which
     * onStartCommand handles. The two button intents differ only by action, which is enough for
     * PendingIntent to keep them apart.
     */
    private Notification buildNotification(boolean wasPaused, String contentText) {
        final Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.setAction("co.lantavio.motifit.ACTION_SERVICE_FOREGROUND_START");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.putExtra("ARG_GO_TO_WORKOUT", true);
        final PendingIntent pendingStartIntent =
                PendingIntent.getActivity(this, 0, startIntent, 0);

        final Intent toggleIntent = new Intent(this, HrmService.class);

        int drawableIcon;
        String label;
        if (wasPaused) {
            drawableIcon = android.R.drawable.ic_media_play;
            label = resumeLabel;
            toggleIntent.setAction("co.lantavio.motifit.ACTION_RESUME_WORKOUT");
        } else {
            drawableIcon = android.R.drawable.ic_media_pause;
            label = pauseLabel;
            toggleIntent.setAction("co.lantavio.motifit.ACTION_PAUSE_WORKOUT");
        }
        final PendingIntent pendingToggleIntent =
                PendingIntent.getService(this, 0, toggleIntent, 0);

        return new android.support.v4.app.NotificationCompat.Builder(this)
                        .setContentTitle(appName)
                        .setTicker(appName)
                        .setContentText(contentText)
                        .setSmallIcon(R.mipmap.ic_favorite_white_48dp)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(pendingStartIntent)
                        .setOngoing(true)
                        .addAction(drawableIcon, label, pendingToggleIntent)
                        .build();
    }
}

package co.lantavio.motifit.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.callback.HrmListener;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifit.hrmservice.HrmManager;
import co.lantavio.motifitshared.common.HrmSensor;
import co.lantavio.motifitshared.common.UserSettings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;

import java.util.List;

import timber.log.Timber;

/**
 * Base of the phone screens that work with the user settings, the heart rate monitor service and
 * Google Fit. It listens to the heart rate monitor for the activity; subclasses override the
 * callbacks they need.
 */
public class BaseWorkoutActivity extends AppCompatActivity implements HrmListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /** Result of the Google Fit sign-in and permission screen. */
    private static final int REQUEST_GOOGLE_FIT_RESOLUTION = 109;
    /** Result of the system dialog that turns Bluetooth on. */
    private static final int REQUEST_ENABLE_BLUETOOTH = 110;
    private static final int REQUEST_FINE_LOCATION = 111;

    protected UserDataManager userSettings;
    protected HrmManager hrmManager;
    protected GoogleApiClient fitClient;

    /** True while the Google Fit resolution screen is open, so it is not opened twice. */
    private boolean fitResolutionInProgress = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = ((MotiFitApplication) getApplication()).getDataManager();
        hrmManager = new HrmManager(this);
        hrmManager.setHrmListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectGoogleFit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fitClient != null && fitClient.isConnected()) {
            fitClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        hrmManager.removeHrmListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GOOGLE_FIT_RESOLUTION:
                fitResolutionInProgress = false;
                if (resultCode == Activity.RESULT_OK) {
                    connectGoogleFit();
                } else {
                    Timber.i("Google Fit permission denied");
                    onGoogleFitPermissionDenied();
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                Timber.i("Bluetooth enable result: %s", resultCode);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The heart rate monitor controller of this screen.
     */
    public HrmManager getHrmManager() {
        return hrmManager;
    }

    /**
     * Links this screen to the heart rate monitor service again, for example after the logged in
     * user changed. Safe to call any number of times.
     */
    protected void relinkHrmService() {
        hrmManager.setHrmListener(this);
        sendUserSettings();
    }

    /**
     * Sends the current user settings to the heart rate monitor service.
     */
    protected void sendUserSettings() {
        if (userSettings != null) {
            UserSettings settings = new UserSettings(userSettings.getUsername(), userSettings.isMale(),
                    userSettings.getAge(), userSettings.getWeight(), userSettings.isUsingKilograms(),
                    userSettings.getEffectiveMaxHeartRate(), userSettings.getRestingHeartRate(),
                    userSettings.getKcalCorrection(), userSettings.getMembership(),
                    userSettings.getZoneStarts(), userSettings.getZoneLabels(),
                    userSettings.getIntensityFormula());
            hrmManager.updateUserSettings(settings);
        }
    }

    protected void requestBluetoothEnable() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasFineLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_FINE_LOCATION);
    }

    /**
     * Connects to Google Fit when the user turned it on, on a real device.
     */
    private void connectGoogleFit() {
        if (userSettings == null || !userSettings.isGoogleFitEnabled() || !AppHelper.isRealDevice()) {
            return;
        }
        if (fitClient == null) {
            fitClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                    .addScope(Fitness.SCOPE_BODY_READ_WRITE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (!fitClient.isConnected() && !fitClient.isConnecting() && !fitResolutionInProgress) {
            fitClient.connect();
        }
    }

    protected void disconnectGoogleFit() {
        if (fitClient != null) {
            fitClient.disconnect();
            fitClient = null;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Timber.i("Google Fit connected");
        onGoogleFitConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.i("Google Fit connection suspended: %s", cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.i("Google Fit connection failed: %s", connectionResult);
        if (!fitResolutionInProgress && connectionResult.hasResolution()) {
            try {
                fitResolutionInProgress = true;
                connectionResult.startResolutionForResult(this, REQUEST_GOOGLE_FIT_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                fitResolutionInProgress = false;
                fitClient.connect();
            }
        }
    }

    /** Called once the Google Fit client is connected. */
    protected void onGoogleFitConnected() {
    }

    /** Called when the user refuses Google Fit access. */
    protected void onGoogleFitPermissionDenied() {
    }

    @Override
    public void onSensorDataReceived(HrmSensor sensor) {
    }

    @Override
    public void onHrmConnected(String sensorName) {
    }

    @Override
    public void onHrmDisconnected(String sensorName) {
    }

    @Override
    public void onSensorsDiscovered(List<HrmSensor> sensors) {
    }

    @Override
    public void onScanComplete() {
    }
}

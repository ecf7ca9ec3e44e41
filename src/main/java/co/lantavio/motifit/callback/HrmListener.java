package co.lantavio.motifit.callback;

import co.lantavio.motifitshared.common.HrmSensor;

import java.util.List;

/**
 * Callbacks for heart rate monitor discovery, sensor data, connection changes and scan end.
 */
public interface HrmListener {
    void onSensorDataReceived(HrmSensor sensor);
    void onHrmConnected(String sensorName);
    void onHrmDisconnected(String sensorName);
    void onSensorsDiscovered(List<HrmSensor> sensors);
    void onScanComplete();
}

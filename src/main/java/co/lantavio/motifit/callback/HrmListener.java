package co.lantavio.motifit.callback;

import co.lantavio.motifitshared.common.HrmSensor;

import java.util.List;

/**
 * Callbacks for heart rate monitor discovery, status changes, errors and unbinding.
 */
public interface HrmListener {
    void onSensorFound(HrmSensor sensor);
    void onHrmError(String message);
    void onStatusChanged(String message);
    void onSensorsDiscovered(List<HrmSensor> sensors);
    void onUnbound();
}

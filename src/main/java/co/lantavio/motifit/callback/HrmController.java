package co.lantavio.motifit.callback;

/**
 * Heart rate monitor control: scanning, connecting and resetting; HRM listeners are attached and
 * detached through this interface.
 */
public interface HrmController {
    void setHrmListener(HrmListener listener);
    void connectToSensor(String sensorName);
    void removeHrmListener(HrmListener listener);
    void start();
    void stop();
    void reset();
}

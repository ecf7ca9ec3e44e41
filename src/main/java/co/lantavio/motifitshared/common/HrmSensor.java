/*
 * Holds the state of one heart-rate monitor: its name, connection flags, whether it is the watch's
 * own sensor, and its latest heart rate and battery level. Heart rate and battery level live in
 * AtomicIntegers, so each single get or set is atomic. copyFrom and toLongString synchronize on
 * this instance, while the plain setters do not.
 */
package co.lantavio.motifitshared.common;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class HrmSensor implements Serializable {
    private String mName;
    private boolean mIsConnected;
    /**
     * No constructor sets this, so every new sensor starts as not connecting.
     */
    private boolean mIsConnecting;
    private boolean mIsWatchSensor;
    private AtomicInteger mHeartRate = new AtomicInteger(0);
    private AtomicInteger mBatteryLevel = new AtomicInteger(0);

    public HrmSensor(String name, boolean isConnected, boolean isWatchSensor) {
        mName = name;
        mIsConnected = isConnected;
        mIsWatchSensor = isWatchSensor;
    }

    public HrmSensor(String name, boolean isConnected) {
        this(name, isConnected, false);
    }

    /**
     * Gives an empty name, disconnected and not a watch sensor.
     */
    public HrmSensor() {
        this("", false);
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public boolean isConnected() { return mIsConnected; }
    public void setConnected(boolean isConnected) { mIsConnected = isConnected; }

    public boolean isConnecting() { return mIsConnecting; }
    public void setConnecting(boolean isConnecting) { mIsConnecting = isConnecting; }

    public void setIsWatchSensor(boolean isWatchSensor) { mIsWatchSensor = isWatchSensor; }
    public boolean isWatchSensor() { return mIsWatchSensor; }

    public int getHeartRate() { return mHeartRate.get(); }
    public void setHeartRate(int heartRate) { mHeartRate.set(heartRate); }

    public int getBatteryLevel() { return mBatteryLevel.get(); }
    public void setBatteryLevel(int level) { mBatteryLevel.set(level); }

    /**
     * Copies every field except mIsConnecting, which keeps its own value. Counter values are
     * copied into this object's own AtomicIntegers, so the two sensors share no counters. Only
     * this instance is locked, not the source.
     */
    public synchronized void copyFrom(HrmSensor sensor) {
        mName = sensor.mName;
        mIsConnected = sensor.mIsConnected;
        mIsWatchSensor = sensor.mIsWatchSensor;
        mHeartRate.set(sensor.mHeartRate.get());
        mBatteryLevel.set(sensor.mBatteryLevel.get());
    }

    /**
     * For a watch sensor named Chest with heart rate 72 and battery 90, the result is "Chest
     * (watch): heart rate = 72, battery level = 90".
     */
    public synchronized String toLongString() {
        String result;
        if (mIsWatchSensor) {
            result = String.format("%s (watch): heart rate = %d, battery level = %d", mName, mHeartRate.get(), mBatteryLevel.get());
        }
        else {
            result = String.format("%s: heart rate = %d, battery level = %d", mName, mHeartRate.get(), mBatteryLevel.get());
        }

        return result;
    }

    @Override
    public String toString() {
        return mName;
    }
}

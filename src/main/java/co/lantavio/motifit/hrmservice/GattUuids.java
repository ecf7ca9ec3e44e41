/*
 * Holds the SIG UUIDs as strings, plus a fixed table from those strings to readable names that is
 * filled once when the class loads; lookup turns a UUID string into its name or the caller's
 * fallback.
 */
package co.lantavio.motifit.hrmservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Bluetooth SIG UUIDs of the GATT services, characteristics and descriptors the service uses, in
 * the lower-case form UUID.toString() gives, and readable names for them.
 */
public class GattUuids {
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * Written only by the static block, then only read.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
        NAMES.put(HEART_RATE_SERVICE, "Heart Rate Service");
        NAMES.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        NAMES.put(BATTERY_SERVICE, "Battery Service");
        NAMES.put(BATTERY_LEVEL, "Battery Level");
    }

    /**
     * Matches the exact string only: an upper-case UUID, one not in the table, or null gives back
     * defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        final String name = NAMES.get(uuid);
        return name == null ? defaultName : name;
    }
}

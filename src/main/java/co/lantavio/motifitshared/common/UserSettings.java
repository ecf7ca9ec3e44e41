/*
 * Carries one user's profile, heart rate settings, membership and zone tables as a single value,
 * and converts it to bytes with Java serialization or to text with Gson. serialize and deserialize
 * form a pair: each reads what the other writes, and both report failure by returning null rather
 * than throwing. deserialize checks each class descriptor in the stream with isSettingsClass
 * before resolving it, admitting java.lang, java.util, this class's package and primitive arrays.
 * toJson and fromJson share one static Gson instance.
 */
package co.lantavio.motifitshared.common;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Map;

/**
 * No serialVersionUID is declared, so Java derives one from the shape of the class. Adding,
 * removing or retyping a field changes it, and bytes written before that change then fail with
 * InvalidClassException, which deserialize turns into null.
 */
public class UserSettings implements Serializable {

    private final static Gson mGson = new Gson();

    /**
     * Package name including the trailing dot, e.g. "co.lantavio.motifitshared.common.". It
     * follows the package if the class moves, and the startsWith check also admits subpackages.
     */
    private final static String SETTINGS_PACKAGE_PREFIX =
            UserSettings.class.getName().substring(0, UserSettings.class.getName().lastIndexOf('.') + 1);

    public final String AccountName;
    public final boolean IsMale;
    public final float Age;
    public final double Weight;
    public final boolean IsMetric;
    public final int MaxHeartRate;
    public final int RestingHeartRate;
    public final double KCalCorrection;
    public final MembershipTypeAndroid Membership;
    /**
     * The maps are stored as given, so final fixes only the reference; their contents can still be
     * changed by anyone who holds the map.
     */
    public final Map<WorkoutZone, Integer> WorkoutZoneHrStarts;
    public final Map<WorkoutZone, String> WorkoutZoneNames;
    public final HeartRateIntensityFormula HrIntensityFormula;

    public UserSettings(String accountName, boolean isMale, float age, double weight, boolean isMetric, int maxHeartRate, int restingHeartRate, double kCalCorrection, MembershipTypeAndroid membership, Map<WorkoutZone, Integer> workoutZoneHrStarts, Map<WorkoutZone, String> workoutZoneNames, HeartRateIntensityFormula hrIntensityFormula) {
        AccountName = accountName;
        IsMale = isMale;
        Age = age;
        Weight = weight;
        IsMetric = isMetric;
        MaxHeartRate = maxHeartRate;
        RestingHeartRate = restingHeartRate;
        KCalCorrection = kCalCorrection;
        Membership = membership;
        WorkoutZoneHrStarts = workoutZoneHrStarts;
        WorkoutZoneNames = workoutZoneNames;
        HrIntensityFormula = hrIntensityFormula;
    }


    @Override
    public String toString() {
        return "UserSettings{" +
                "AccountName='" + AccountName + '\'' +
                ", IsMale=" + IsMale +
                ", Age=" + Age +
                ", Weight=" + Weight +
                ", IsMetric=" + IsMetric +
                ", MaxHeartRate=" + MaxHeartRate +
                ", RestingHeartRate=" + RestingHeartRate +
                ", KCalCorrection=" + KCalCorrection +
                ", Membership=" + Membership +
                ", WorkoutZoneHrStarts=" + WorkoutZoneHrStarts +
                ", WorkoutZoneNames=" + WorkoutZoneNames +
                ", HrIntensityFormula=" + HrIntensityFormula +
                '}';
    }

    /**
     * Returns null if writing throws IOException, for example NotSerializableException when a map
     * or value held in a field cannot be serialized.
     */
    public static byte[] serialize(UserSettings settings) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(stream);
            oos.writeObject(settings);

            return stream.toByteArray();
        } catch (IOException e) {
            // do nothing
        }
        return null;
    }

    public static UserSettings deserialize(byte[] settingsData) {
        ByteArrayInputStream stream = new ByteArrayInputStream(settingsData);
        try {
            // The anonymous subclass overrides resolveClass so that each class name is checked
            // before its class is loaded; a rejected name throws InvalidClassException, which is
            // caught below, and the method returns null.
            ObjectInputStream ois = new ObjectInputStream(stream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isSettingsClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in user settings");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (UserSettings) ois.readObject();
        } catch (IOException
                | ClassNotFoundException e) {
            // do nothing
        }
        return null;
    }

    /**
     * Strips leading [ marks, then unwraps an L...; element type. For example,
     * "[Ljava.util.HashMap;" becomes "java.util.HashMap" and passes, "[I" is left as "I" and
     * passes as a one-letter primitive array, and a name from another package fails.
     */
    private static boolean isSettingsClass(String name) {
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (className.length() == 1) {
                return true;
            }
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
        }
        return className.startsWith("java.lang.")
                || className.startsWith("java.util.")
                || className.startsWith(SETTINGS_PACKAGE_PREFIX);
    }

    public static String toJson(UserSettings settings) {
        return mGson.toJson(settings, UserSettings.class);
    }

    /**
     * Gson fills the final fields from JSON by reflection without calling the constructor, so keys
     * absent from the JSON leave their fields at Java defaults such as null, 0 or false.
     */
    public static UserSettings fromJson(String json) {
        return mGson.fromJson(json, UserSettings.class);
    }
}

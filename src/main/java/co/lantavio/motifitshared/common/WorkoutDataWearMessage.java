/*
 * A snapshot of one workout's state (id, ownership and pause flags, timing, heart-rate figures,
 * calories, zones and intensity), packed into a single message object. Every field is public and
 * final and is set once by the constructor. Two encodings are offered: Java object serialization
 * through serialize and deserialize, and JSON through a shared Gson instance in toJson and
 * fromJson. A message has to be decoded with the same pair that encoded it.
 */
package co.lantavio.motifitshared.common;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure, and the
 * encoding and decoding sides need matching class definitions for readObject to succeed.
 */
public class WorkoutDataWearMessage implements Serializable
{
    public final long WorkoutId;
    public final boolean OwnedByPhone; // Did the phone start this workout and is managing it?
    public final boolean IsPaused;
    public final boolean IsCompleted;
    public final Date StartTime;
    public final int ActiveSeconds;
    public final int CurHeartRate;
    public final int AvgHeartRate;
    public final int MaxHeartRate;
    public final int CalsBurned;
    public final String WorkoutType;
    public final WorkoutZone CurrentZone;
    public final WorkoutZone AverageZone;
    public final WorkoutZone MaxZone;
    public final Map<WorkoutZone, Integer> PercentTimeInZone;
    public final int IntensityPercent;

    public WorkoutDataWearMessage(long workoutId,
            boolean ownedByPhone,
            boolean isPaused,
            boolean isCompleted,
            Date startTime,
            int activeSeconds,
            int curHeartRate,
            int avgHeartRate,
            int maxHeartRate,
            int calsBurned,
            String workoutType,
            WorkoutZone currentZone,
            WorkoutZone averageZone,
            WorkoutZone maxZone,
            Map<WorkoutZone, Integer> percentTimeInZone,
            int intensityPercent)
    {
        WorkoutId = workoutId;
        OwnedByPhone = ownedByPhone;
        IsPaused = isPaused;
        IsCompleted = isCompleted;
        StartTime = startTime;
        ActiveSeconds = activeSeconds;
        CurHeartRate = curHeartRate;
        AvgHeartRate = avgHeartRate;
        MaxHeartRate = maxHeartRate;
        CalsBurned = calsBurned;
        WorkoutType = workoutType;
        CurrentZone = currentZone;
        AverageZone = averageZone;
        MaxZone = maxZone;
        // The map is copied into a new HashMap, so later changes to the caller's map are not seen
        // here; a null map makes the HashMap constructor throw NullPointerException.
        PercentTimeInZone = new HashMap<>(percentTimeInZone);
        IntensityPercent = intensityPercent;
    }

    /**
     * Returns the encoded bytes, or null after an IOException, so callers must check for null.
     */
    public static byte[] serialize(WorkoutDataWearMessage wdm)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o;
        try
        {
            o = new ObjectOutputStream(b);
            o.writeObject(wdm);
            return b.toByteArray();
        }
        catch (IOException e)
        {
            System.out.println(e.getStackTrace());
        }

        return null;
    }

    /**
     * Returns null when the bytes are malformed or name an unknown class; a stream holding some
     * other object type makes the cast throw ClassCastException.
     */
    public static WorkoutDataWearMessage deserialize(byte[] bytes)
    {
        WorkoutDataWearMessage wdm = null;
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o;
        try
        {
            o = new ObjectInputStream(b);
            wdm = (WorkoutDataWearMessage) o.readObject();
        }
        catch (IOException e) {}
        catch (ClassNotFoundException e) {}

        return wdm;
    }

    /**
     * A single Gson instance can be reused across calls and threads.
     */
    private static final Gson mGson = new Gson();

    /**
     * Gson uses the field names (WorkoutId, IsPaused and so on) as JSON keys, writes enum
     * constants by name and turns the zone map keys into their names.
     */
    public static String toJson(WorkoutDataWearMessage wdm)
    {
        return mGson.toJson(wdm, WorkoutDataWearMessage.class);
    }

    /**
     * Malformed JSON makes Gson throw JsonSyntaxException rather than return null.
     */
    public static WorkoutDataWearMessage fromJson(String json)
    {
        return mGson.fromJson(json, WorkoutDataWearMessage.class);
    }

    @Override
    public String toString()
    {
        return "WorkoutDataWearMessage{" +
                "WorkoutId=" + WorkoutId +
                ", OwnedByPhone=" + OwnedByPhone +
                ", IsPaused=" + IsPaused +
                ", IsCompleted=" + IsCompleted +
                ", StartTime=" + StartTime +
                ", ActiveSeconds=" + ActiveSeconds +
                ", CurHeartRate=" + CurHeartRate +
                ", AvgHeartRate=" + AvgHeartRate +
                ", MaxHeartRate=" + MaxHeartRate +
                ", CalsBurned=" + CalsBurned +
                ", WorkoutType=" + WorkoutType +
                ", CurrentZone=" + CurrentZone +
                ", AverageZone=" + AverageZone +
                ", MaxZone=" + MaxZone +
                ", PercentTimeInZone=" + PercentTimeInZone +
                ", IntensityPercent=" + IntensityPercent +
                '}';
    }
}

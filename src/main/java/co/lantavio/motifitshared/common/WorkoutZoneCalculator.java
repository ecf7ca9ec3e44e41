/*
 * Maps heart rates to WorkoutZone values using a table of starting heart rates, one per zone. The
 * table comes either from default percentages of a maximum heart rate, with WARM_UP starting at
 * the resting rate, or from a copy of a caller's map, and setZoneStart can edit it later.
 * getZoneForHr reads the table, and calculatePercentInZones uses getZoneForHr to sort a list of
 * samples into whole-number percentages that sum to 100.
 */
package co.lantavio.motifitshared.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutZoneCalculator
{
    /**
     * Percent of maximum heart rate at which each zone begins.
     */
    private static final Map<WorkoutZone, Float> DEFAULT_ZONE_START_PERCENTAGE = new HashMap<>();
    static
    {
        DEFAULT_ZONE_START_PERCENTAGE.put(WorkoutZone.WARM_UP, 0.0f);
        DEFAULT_ZONE_START_PERCENTAGE.put(WorkoutZone.FITNESS, 60.0f);
        DEFAULT_ZONE_START_PERCENTAGE.put(WorkoutZone.ENDURANCE, 70.0f);
        DEFAULT_ZONE_START_PERCENTAGE.put(WorkoutZone.HARDCORE, 80.0f);
        DEFAULT_ZONE_START_PERCENTAGE.put(WorkoutZone.RED_LINE, 90.0f);
    }

    private Map<WorkoutZone, Integer> mHrZoneStarts;

    /**
     * Example: maxHr 200 and restingHr 60 give WARM_UP 60, FITNESS 120, ENDURANCE 140, HARDCORE
     * 160 and RED_LINE 180; each product is truncated to an int.
     */
    public WorkoutZoneCalculator(int maxHr, int restingHr)
    {
        mHrZoneStarts = new HashMap<>();
        for (WorkoutZone hrZone : WorkoutZone.values())
        {
            // Init all zones to default percentages
            mHrZoneStarts.put(hrZone, (int) (((float) DEFAULT_ZONE_START_PERCENTAGE.get(hrZone) / 100.0f) * (float) maxHr));
        }

        // Reset user's low HR
        mHrZoneStarts.put(WorkoutZone.WARM_UP, restingHr);
    }

    /**
     * Any zone missing from the given map makes getZoneStart and getZoneForHr throw
     * NullPointerException when the null start is unboxed.
     */
    public WorkoutZoneCalculator(Map<WorkoutZone, Integer> zonesAndStartHr)
    {
        mHrZoneStarts = new HashMap<>(zonesAndStartHr);
    }

    public int getZoneStart(WorkoutZone zone)
    {
        return mHrZoneStarts.get(zone);
    }

    public void setZoneStart(WorkoutZone zone, int hr)
    {
        mHrZoneStarts.put(zone, hr);
    }

    public Map<WorkoutZone, Integer> getZoneStartMap()
    {
        // The returned map is a read-only view of the live table, so later setZoneStart calls show
        // through it.
        return Collections.unmodifiableMap(mHrZoneStarts);
    }

    /**
     * Scans zones in declaration order and keeps the last one whose start is at or below hr, so
     * with the starts above, hr 150 gives ENDURANCE. A zero or negative hr always gives WARM_UP.
     */
    public WorkoutZone getZoneForHr(int hr)
    {
        WorkoutZone minZone = WorkoutZone.WARM_UP;
        for (WorkoutZone hrZone : WorkoutZone.values())
        {
            minZone = hr >= mHrZoneStarts.get(hrZone)
                    && hr > 0
                    ? hrZone : minZone;
        }

        return minZone;
    }

    // Inclusive percentages. Totals to 100
    public Map<WorkoutZone, Integer> calculatePercentInZones(List<Integer> hrData)
    {
        Map<WorkoutZone, Integer> percentInZone = new HashMap<>();
        percentInZone.put(WorkoutZone.WARM_UP, 0);
        percentInZone.put(WorkoutZone.FITNESS, 0);
        percentInZone.put(WorkoutZone.ENDURANCE, 0);
        percentInZone.put(WorkoutZone.HARDCORE, 0);
        percentInZone.put(WorkoutZone.RED_LINE, 0);

        // A null list and an empty list both return all zeros, because percentages are computed
        // only when there is at least one sample.
        if (hrData != null)
        {
            Map<WorkoutZone, Integer> dataPointsInZone = new HashMap<>();
            dataPointsInZone.put(WorkoutZone.WARM_UP, 0);
            dataPointsInZone.put(WorkoutZone.FITNESS, 0);
            dataPointsInZone.put(WorkoutZone.ENDURANCE, 0);
            dataPointsInZone.put(WorkoutZone.HARDCORE, 0);
            dataPointsInZone.put(WorkoutZone.RED_LINE, 0);

            // Put each data point in a bucket
            for (int hr : hrData)
            {
                WorkoutZone zone = getZoneForHr(hr);
                dataPointsInZone.put(zone, dataPointsInZone.get(zone) + 1);
            }

            // Calculate a percentage based on the number of data points in the bucket
            int percentTotal = 0;
            if (hrData.size() > 0)
            {
                for (WorkoutZone zone : WorkoutZone.values())
                {
                    // Integer division truncates, so the total can fall short: two FITNESS samples
                    // and one ENDURANCE sample give 66 and 33, a total of 99.
                    int percent = dataPointsInZone.get(zone) * 100 / hrData.size();
                    percentTotal += percent;
                    percentInZone.put(zone, percent);
                }

                // Account for rounding issues by giving the remainder to the zone of the last data point.
                if(percentTotal != 100)
                {
                    // In that example the last sample is in ENDURANCE, so ENDURANCE gets the
                    // missing 1 and becomes 34.
                    WorkoutZone lastZone = getZoneForHr(hrData.get(hrData.size() - 1));
                    percentInZone.put(lastZone, percentInZone.get(lastZone) + (100 - percentTotal));
                }
            }
        }

        return percentInZone;
    }
}

/*
 * Pairs a zone's display name, which setName can change, with its background color held as an int
 * and returned by getColor.
 */
package co.lantavio.motifitshared.common;

public class WorkoutZoneInfo
{
    public String mName;
    public int mBackgroundColor;

    public WorkoutZoneInfo(String name, int backgroundColor)
    {
        mName = name;
        mBackgroundColor = backgroundColor;
    }

    public int getColor()
    {
        return mBackgroundColor;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String zoneName)
    {
        mName = zoneName;
    }
}

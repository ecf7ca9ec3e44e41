// Stands in for com.google.android.gms.fitness.data.Value of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.data;

/** The value of one field of a data point. */
public final class Value {
    /**
     * Holds only float and int32 values; Play services' Value also takes strings, maps and arrays.
     */
    private final int format;
    private boolean set;
    private float floatValue;
    private int intValue;

    Value(int format) {
        this.format = format;
    }

    public float asFloat() {
        if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Value is not in float format");
        return floatValue;
    }

    public int asInt() {
        if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not in int format");
        return intValue;
    }

    public void setFloat(float value) {
        if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Value is not in float format");
        set = true;
        floatValue = value;
    }

    public void setInt(int value) {
        if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not in int format");
        set = true;
        intValue = value;
    }

    @Override
    public String toString() {
        if (!set) return "unset";
        return format == Field.FORMAT_FLOAT ? Float.toString(floatValue) : Integer.toString(intValue);
    }
}

// Stands in for com.google.android.gms.fitness.data.DataPoint of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** One reading of a data type: values for its fields over a time interval (or at an instant). */
public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startTimeNanos;
    private long endTimeNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        this.values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(dataSource.getDataType().getFields().get(i).getFormat());
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public Value getValue(Field field) {
        return values[getDataType().indexOf(field)];
    }

    public DataPoint setFloatValues(float... floatValues) {
        if (floatValues.length != values.length) throw new IllegalArgumentException("Wrong number of values");
        for (int i = 0; i < values.length; i++) {
            values[i].setFloat(floatValues[i]);
        }
        return this;
    }

    public DataPoint setIntValues(int... intValues) {
        if (intValues.length != values.length) throw new IllegalArgumentException("Wrong number of values");
        for (int i = 0; i < values.length; i++) {
            values[i].setInt(intValues[i]);
        }
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startTimeNanos = timeUnit.toNanos(startTime);
        endTimeNanos = timeUnit.toNanos(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        startTimeNanos = 0;
        endTimeNanos = timeUnit.toNanos(timestamp);
        return this;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeNanos, TimeUnit.NANOSECONDS);
    }

    public long getTimestamp(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "DataPoint{" + Arrays.toString(values) + "@[" + startTimeNanos + ", " + endTimeNanos + "] "
                + dataSource + "}";
    }
}

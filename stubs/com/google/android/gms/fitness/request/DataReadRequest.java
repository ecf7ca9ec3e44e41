// Stands in for com.google.android.gms.fitness.request.DataReadRequest of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A read of the history: data types over a time range, the latest points only when limited. */
public final class DataReadRequest {

    /** Builds a DataReadRequest. */
    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private long startTimeMillis;
        private long endTimeMillis;
        private int limit;

        /**
         * Reads raw points by data type only; the aggregation and time buckets of the Play
         * services builder are not imitated.
         */
        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(start);
            endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder setLimit(int limit) {
            if (limit <= 0) throw new IllegalArgumentException("Invalid limit " + limit);
            this.limit = limit;
            return this;
        }

        public DataReadRequest build() {
            if (dataTypes.isEmpty()) throw new IllegalStateException("Must add at least one data type");
            if (startTimeMillis <= 0 || endTimeMillis < startTimeMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            return new DataReadRequest(this);
        }
    }

    private final List<DataType> dataTypes;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final int limit;

    private DataReadRequest(Builder builder) {
        this.dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        this.startTimeMillis = builder.startTimeMillis;
        this.endTimeMillis = builder.endTimeMillis;
        this.limit = builder.limit;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    /** The most points to read, the latest ones; 0 for all. */
    public int getLimit() {
        return limit;
    }
}

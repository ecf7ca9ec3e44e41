// Stands in for com.google.android.gms.fitness.request.DataDeleteRequest of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A deletion from the history: data types over a time interval. */
public final class DataDeleteRequest {

    /** Builds a DataDeleteRequest. */
    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private long startTimeMillis;
        private long endTimeMillis;
        private boolean deleteAllSessions;

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(startTime);
            endTimeMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder deleteAllSessions() {
            deleteAllSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            if (startTimeMillis <= 0 || endTimeMillis < startTimeMillis) {
                throw new IllegalStateException("Must specify a valid time interval");
            }
            if (dataTypes.isEmpty() && !deleteAllSessions) {
                throw new IllegalStateException("No data or session marked for deletion");
            }
            return new DataDeleteRequest(this);
        }
    }

    private final List<DataType> dataTypes;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private DataDeleteRequest(Builder builder) {
        // deleteAllSessions only eases the check in build() and is not kept, so unlike Play
        // services the request cannot report it.
        this.dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        this.startTimeMillis = builder.startTimeMillis;
        this.endTimeMillis = builder.endTimeMillis;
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
}

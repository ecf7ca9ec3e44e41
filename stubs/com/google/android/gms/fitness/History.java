// Part of the stand-in for Google Play services' Google Fit History API (play-services-fitness): Google Fit is not
// here, so inserted data points are kept in memory, per application (a new application, as each Robolectric test
// makes, starts with an empty history), and reads and deletes are answered from them.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class History implements HistoryApi {
    /** CommonStatusCodes.API_NOT_CONNECTED */
    private static final int API_NOT_CONNECTED = 17;

    /**
     * Google Fit keeps history outside the app. Here the points sit in static fields shared by
     * every client, and points(client) empties them whenever a client with another application
     * context calls. Only the latest application's inserts can then be read or deleted.
     */
    private static Context application;
    private static final List<DataPoint> points = new ArrayList<>();

    @Override
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) return PendingResults.immediatePendingResult(new Status(API_NOT_CONNECTED));
        synchronized (points) {
            List<DataPoint> stored = points(client);
            DataSet copy = DataSet.create(dataSet.getDataSource());
            for (DataPoint point : dataSet.getDataPoints()) {
                stored.add(copyInto(copy, point));
            }
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!client.isConnected()) {
            return PendingResults.immediatePendingResult(
                    new DataReadResult(Collections.<DataSet>emptyList(), new Status(API_NOT_CONNECTED)));
        }
        List<DataSet> dataSets = new ArrayList<>();
        synchronized (points) {
            List<DataPoint> stored = points(client);
            for (DataType dataType : request.getDataTypes()) {
                List<DataPoint> found = new ArrayList<>();
                for (DataPoint point : stored) {
                    if (point.getDataType() == dataType && within(point,
                            request.getStartTime(TimeUnit.NANOSECONDS), request.getEndTime(TimeUnit.NANOSECONDS))) {
                        found.add(point);
                    }
                }
                Collections.sort(found, new Comparator<DataPoint>() {
                    @Override
                    public int compare(DataPoint a, DataPoint b) {
                        return Long.compare(a.getEndTime(TimeUnit.NANOSECONDS), b.getEndTime(TimeUnit.NANOSECONDS));
                    }
                });
                if (request.getLimit() > 0 && found.size() > request.getLimit()) {
                    found = found.subList(found.size() - request.getLimit(), found.size());
                }
                DataSet dataSet = DataSet.create(new DataSource.Builder()
                        .setType(DataSource.TYPE_DERIVED).setDataType(dataType).setName("merged").build());
                for (DataPoint point : found) {
                    copyInto(dataSet, point);
                }
                dataSets.add(dataSet);
            }
        }
        return PendingResults.immediatePendingResult(new DataReadResult(dataSets, new Status(0)));
    }

    @Override
    public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        if (!client.isConnected()) return PendingResults.immediatePendingResult(new Status(API_NOT_CONNECTED));
        synchronized (points) {
            for (Iterator<DataPoint> it = points(client).iterator(); it.hasNext(); ) {
                DataPoint point = it.next();
                if (request.getDataTypes().contains(point.getDataType()) && within(point,
                        request.getStartTime(TimeUnit.NANOSECONDS), request.getEndTime(TimeUnit.NANOSECONDS))) {
                    it.remove();
                }
            }
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    private static List<DataPoint> points(GoogleApiClient client) {
        Context app = client.getContext().getApplicationContext();
        if (app != application) {
            application = app;
            points.clear();
        }
        return points;
    }

    /** Whether the point (an instant, or an interval) lies in [start, end]. */
    private static boolean within(DataPoint point, long startNanos, long endNanos) {
        long end = point.getEndTime(TimeUnit.NANOSECONDS);
        long start = point.getStartTime(TimeUnit.NANOSECONDS);
        if (start == 0) start = end;
        return start >= startNanos && end <= endNanos;
    }

    /** Adds to the data set a new point with the times and values of the given one. */
    private static DataPoint copyInto(DataSet dataSet, DataPoint point) {
        DataPoint copy = dataSet.createDataPoint();
        if (point.getStartTime(TimeUnit.NANOSECONDS) == 0) {
            copy.setTimestamp(point.getEndTime(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        } else {
            copy.setTimeInterval(point.getStartTime(TimeUnit.NANOSECONDS), point.getEndTime(TimeUnit.NANOSECONDS),
                    TimeUnit.NANOSECONDS);
        }
        for (Field field : point.getDataType().getFields()) {
            if (field.getFormat() == Field.FORMAT_FLOAT) {
                copy.getValue(field).setFloat(point.getValue(field).asFloat());
            } else {
                copy.getValue(field).setInt(point.getValue(field).asInt());
            }
        }
        dataSet.add(copy);
        return copy;
    }
}

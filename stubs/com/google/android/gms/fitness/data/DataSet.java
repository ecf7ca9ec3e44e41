// Stands in for com.google.android.gms.fitness.data.DataSet of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The data points of one data source. */
public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A null source throws here, as it does in Play services.
     */
    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) throw new NullPointerException("DataSource should be specified");
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    public void add(DataPoint dataPoint) {
        // This stub compares sources by reference, so a point made from an equal but separately
        // built DataSource is refused; Play services compares the sources' stream identifiers.
        if (dataPoint.getDataSource() != dataSource) {
            throw new IllegalArgumentException("Data point's source does not match the data set's");
        }
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + " " + dataPoints + "}";
    }
}

// Stands in for com.google.android.gms.fitness.result.DataReadResult of Google Play services (play-services-fitness).
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

/** The data sets a history read found, one per data type asked for. */
public class DataReadResult implements Result {
    private final Status status;
    private final List<DataSet> dataSets;

    public DataReadResult(List<DataSet> dataSets, Status status) {
        this.status = status;
        this.dataSets = dataSets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The data set of the given type; an empty one when the read found none. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == dataType) return dataSet;
        }
        return DataSet.create(new DataSource.Builder().setType(DataSource.TYPE_RAW).setDataType(dataType).build());
    }

    @Override
    public String toString() {
        return "DataReadResult{status=" + status + ", dataSets=" + dataSets + "}";
    }
}

// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The x labels of a line chart and the data sets drawn over them. */
public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}

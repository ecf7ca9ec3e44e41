// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components;

/**
 * A y axis: its range is fixed by setAxisMinValue/setAxisMaxValue, otherwise it follows the data
 * (from zero while startAtZero is on). When enabled the chart draws its line.
 */
public class YAxis extends ComponentBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean startAtZero = true;
    private Float axisMinValue;
    private Float axisMaxValue;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /** The lowest value shown, given the lowest value of the data. */
    public float getAxisMinimum(float dataMin) {
        if (axisMinValue != null) {
            return axisMinValue;
        }
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The highest value shown, given the highest value of the data. */
    public float getAxisMaximum(float dataMax) {
        return axisMaxValue != null ? axisMaxValue : dataMax;
    }
}

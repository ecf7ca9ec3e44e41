// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/** The entries of one line with its drawing style (the label would only show in a legend, which is not drawn). */
public class LineDataSet {
    private final List<Entry> yVals;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean drawCubic;
    private float cubicIntensity = 0.2f;
    private boolean drawFilled;
    private boolean drawCircles = true;
    private float lineWidth = 1f;
    private int highLightColor = Color.rgb(255, 187, 115);
    private DashPathEffect dashPathEffectHighlight;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }

    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public float getCubicIntensity() {
        return cubicIntensity;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setLineWidth(float width) {
        // The width is kept as given and used as pixels; MPAndroidChart limits it to 0.2 to 10 and
        // converts it from dp.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        dashPathEffectHighlight = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** The dash of the highlight line, null for a solid line. */
    public DashPathEffect getDashPathEffectHighlight() {
        return dashPathEffectHighlight;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    /** The chart here never writes the values beside the points. */
    public void setDrawValues(boolean enabled) {
    }
}

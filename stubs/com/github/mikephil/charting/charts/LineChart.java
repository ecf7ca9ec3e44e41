// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A line chart view: keeps its LineData and draws each data set as a line (straight or cubic,
 * optionally filled) over the x indices. A tap selects the nearest entry, draws a highlight line
 * there and tells the OnChartValueSelectedListener; a second tap on it clears the selection.
 * Dragging and zooming are not offered, so their switches only keep their value.
 */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private OnChartValueSelectedListener listener;
    private String description = "Description";
    private float offsetLeft = 10f, offsetTop = 10f, offsetRight = 10f, offsetBottom = 10f;
    private boolean drawBorders;
    private boolean drawGridBackground = true;
    private boolean drawMarkerViews = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private Highlight highlight;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
    }

    public LineData getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawMarkerViews(boolean enabled) {
        drawMarkerViews = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** Selects the entry at the given x index of the given data set, or clears with null. */
    public void highlightValue(Highlight h) {
        Entry entry = h == null ? null : entryAt(h.getDataSetIndex(), h.getXIndex());
        highlight = entry == null ? null : h;
        invalidate();
        if (listener != null) {
            if (entry == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(entry, h.getDataSetIndex(), h);
            }
        }
    }

    private Entry entryAt(int dataSetIndex, int xIndex) {
        if (data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            return null;
        }
        for (Entry e : data.getDataSetByIndex(dataSetIndex).getYVals()) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getDataSetCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xIndex = Math.round((event.getX() - offsetLeft) / xScale());
            // A tap always selects data set 0; MPAndroidChart picks the data set whose value lies
            // nearest to the touch.
            Highlight h = new Highlight(Math.max(0, Math.min(xIndex, lastXIndex())), 0);
            boolean same = highlight != null && highlight.getXIndex() == h.getXIndex();
            highlightValue(same ? null : h);
        }
        return true;
    }

    private int lastXIndex() {
        int last = data.getXValCount() - 1;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                last = Math.max(last, e.getXIndex());
            }
        }
        return last;
    }

    private float xScale() {
        float width = getWidth() - offsetLeft - offsetRight;
        return width / Math.max(1, lastXIndex());
    }

    private float pixelY(float min, float max, float val) {
        float height = getHeight() - offsetTop - offsetBottom;
        float range = max - min == 0 ? 1 : max - min;
        return offsetTop + height * (1 - (val - min) / range);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = offsetLeft, top = offsetTop;
        float right = getWidth() - offsetRight, bottom = getHeight() - offsetBottom;
        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF000000);
        if (drawBorders) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
        // The axes are drawn as bare lines, with no labels and no grid lines, which MPAndroidChart
        // draws by default.
        if (xAxis.isEnabled()) {
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(right, top, right, bottom, paint);
        }
        if (description != null && !description.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, bottom - 4, paint);
        }
        // With no data the view stays blank past the frame, where MPAndroidChart draws its no-data
        // text instead.
        if (data == null) {
            return;
        }
        float xScale = xScale();
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getYVals();
            if (entries.isEmpty()) {
                continue;
            }
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
            for (Entry e : entries) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
            }
            float min = axis.getAxisMinimum(dataMin), max = axis.getAxisMaximum(dataMax);

            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = left + e.getXIndex() * xScale, y = pixelY(min, max, e.getVal());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.isDrawCubicEnabled()) {
                    // Control points follow the slope between the neighbours, as MPAndroidChart does.
                    Entry prevPrev = entries.get(Math.max(i - 2, 0)), prev = entries.get(i - 1);
                    Entry next = entries.get(Math.min(i + 1, entries.size() - 1));
                    float k = set.getCubicIntensity();
                    float prevX = left + prev.getXIndex() * xScale, prevY = pixelY(min, max, prev.getVal());
                    float dx1 = (e.getXIndex() - prevPrev.getXIndex()) * xScale * k;
                    float dy1 = (pixelY(min, max, e.getVal()) - pixelY(min, max, prevPrev.getVal())) * k;
                    float dx2 = (next.getXIndex() - prev.getXIndex()) * xScale * k;
                    float dy2 = (pixelY(min, max, next.getVal()) - prevY) * k;
                    path.cubicTo(prevX + dx1, prevY + dy1, x - dx2, y - dy2, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(left + entries.get(entries.size() - 1).getXIndex() * xScale, bottom);
                fill.lineTo(left + entries.get(0).getXIndex() * xScale, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth());
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                for (Entry e : entries) {
                    canvas.drawCircle(left + e.getXIndex() * xScale, pixelY(min, max, e.getVal()), 4f, paint);
                }
            }
            if (highlight != null && data.getDataSets().indexOf(set) == highlight.getDataSetIndex()) {
                float x = left + highlight.getXIndex() * xScale;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(set.getHighLightColor());
                paint.setPathEffect(set.getDashPathEffectHighlight());
                canvas.drawLine(x, top, x, bottom, paint);
                paint.setPathEffect(null);
            }
        }
    }
}

/*
 * Shows one workout's heart rate on a line chart next to five coloured zone bands, and prints the
 * value at a tapped point. The constructor first works out each zone's share of the maximum heart
 * rate from zoneStarts. It then sizes, colours and labels the zone layouts, recording each zone's
 * heart-rate text view, and configures the chart. showWorkout must come after construction because
 * it fills those recorded views with zone start values, then plots the samples (optionally as a
 * moving average). onValueSelected depends on sampleInterval and dataSet, which showWorkout sets.
 */
package co.lantavio.motifit.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastWorkoutView implements OnChartValueSelectedListener {
    private final View view;
    private final Resources resources;
    private final LineChart chart;
    private final TextView heartRateText;
    /**
     * Filled once per zone by setupZoneView and read back by showZoneStarts.
     */
    private final Map<WorkoutZone, TextView> zoneHeartRateViews = new HashMap<>();
    private Map<WorkoutZone, Integer> zoneStarts;
    private Map<WorkoutZone, Float> zoneFractions;
    private final String bpmLabel;
    /**
     * Set by showWorkout; onValueSelected multiplies a chart x index by it to get elapsed seconds.
     */
    private int sampleInterval;
    private final int highlightColor;
    /**
     * Stays null until showWorkout runs; onValueSelected uses that to ignore taps before data
     * exists.
     */
    private LineDataSet dataSet;
    private boolean hidePercent;

    /**
     * zoneStarts must hold FITNESS through RED_LINE, and zoneNames must hold all five zones. A
     * missing entry fails on unboxing.
     */
    public LastWorkoutView(View view, Resources resources, Map<WorkoutZone, Integer> zoneStarts,
                           Map<WorkoutZone, String> zoneNames, boolean hidePercent, int maxHeartRate) {
        this.view = view;
        this.resources = resources;
        this.zoneStarts = zoneStarts;
        this.hidePercent = hidePercent;

        // Opaque highlight color taken from the window background
        int windowColor = resources.getColor(R.color.defaultWindowBackgroundColor);
        // Color.rgb always produces alpha 255, so any transparency in the window colour is
        // dropped.
        this.highlightColor = Color.rgb(Color.red(windowColor), Color.green(windowColor), Color.blue(windowColor));

        // String resources
        this.bpmLabel = resources.getString(R.string.title_heart_rate_bpm);

        // Load the chart
        this.chart = (LineChart) view.findViewById(R.id.lastWorkoutChart);
        this.heartRateText = (TextView) view.findViewById(R.id.txtHeartRateBpm);

        // Compute the percentages of HR zones for the view
        computeZoneFractions(maxHeartRate);

        // Callouts
        setupZoneView(WorkoutZone.WARM_UP, view.findViewById(R.id.layoutWarmUpZone),
                R.color.zoneWarmUpColor, zoneNames.get(WorkoutZone.WARM_UP),
                R.string.workout_zone_warmup_percent, zoneFractions.get(WorkoutZone.WARM_UP));
        setupZoneView(WorkoutZone.FITNESS, view.findViewById(R.id.layoutFitnessZone),
                R.color.zoneFitnessColor, zoneNames.get(WorkoutZone.FITNESS),
                R.string.workout_zone_fitness_percent, zoneFractions.get(WorkoutZone.FITNESS));
        setupZoneView(WorkoutZone.ENDURANCE, view.findViewById(R.id.layoutEnduranceZone),
                R.color.zoneEnduranceColor, zoneNames.get(WorkoutZone.ENDURANCE),
                R.string.workout_zone_endurance_percent, zoneFractions.get(WorkoutZone.ENDURANCE));
        setupZoneView(WorkoutZone.HARDCORE, view.findViewById(R.id.layoutHardcoreZone),
                R.color.zoneHardCoreColor, zoneNames.get(WorkoutZone.HARDCORE),
                R.string.workout_zone_hardcore_percent, zoneFractions.get(WorkoutZone.HARDCORE));
        setupZoneView(WorkoutZone.RED_LINE, view.findViewById(R.id.layoutRedlineZone),
                R.color.zoneRedLineColor, zoneNames.get(WorkoutZone.RED_LINE),
                R.string.workout_zone_red_line_percent, zoneFractions.get(WorkoutZone.RED_LINE));

        // Setup the chart
        configureChart();
    }

    /**
     * maxHeartRate arrives as a float, so every division below is floating point; a zero maximum
     * gives infinity or NaN rather than an exception.
     */
    private void computeZoneFractions(float maxHeartRate) {
        // Example: with starts FITNESS 100, ENDURANCE 130, HARDCORE 150, RED_LINE 170 and a
        // maximum of 190, the widths are 99, 29, 19, 19 and 20, giving fractions of about 0.521,
        // 0.153, 0.100, 0.100 and 0.105.
        float warmupInterval = zoneStarts.get(WorkoutZone.FITNESS) - 1;
        float fitnessInterval = (zoneStarts.get(WorkoutZone.ENDURANCE) - 1) - (zoneStarts.get(WorkoutZone.FITNESS));
        float enduranceInterval = (zoneStarts.get(WorkoutZone.HARDCORE) - 1) - (zoneStarts.get(WorkoutZone.ENDURANCE));
        float hardcoreInterval = (zoneStarts.get(WorkoutZone.RED_LINE) - 1) - (zoneStarts.get(WorkoutZone.HARDCORE));
        float redlineInterval = maxHeartRate - zoneStarts.get(WorkoutZone.RED_LINE);
        this.zoneFractions = new HashMap<>();
        zoneFractions.put(WorkoutZone.WARM_UP, warmupInterval / maxHeartRate);
        zoneFractions.put(WorkoutZone.FITNESS, fitnessInterval / maxHeartRate);
        zoneFractions.put(WorkoutZone.ENDURANCE, enduranceInterval / maxHeartRate);
        zoneFractions.put(WorkoutZone.HARDCORE, hardcoreInterval / maxHeartRate);
        zoneFractions.put(WorkoutZone.RED_LINE, redlineInterval / maxHeartRate);
    }

    public void showWorkout(int maxHeartRate, List<Integer> heartRateData, int interval) {
        this.sampleInterval = interval;

        // Show the HR zone starts
        showZoneStarts(maxHeartRate);

        // Update the max heart rate for the Y-axis
        YAxis yAxis = chart.getAxisLeft();
        // The visible range runs from 30% of the maximum up to the maximum; for example, 190 gives
        // 57 to 190. setupZoneView trims the warm-up band by the same 0.3.
        yAxis.setStartAtZero(false);
        yAxis.setAxisMinValue(maxHeartRate * 0.3f);
        yAxis.setAxisMaxValue(maxHeartRate);

        // Add all the data points for each index
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        int dataSize = heartRateData.size();
        int xIndex = 0;
        int runningSum = 0;
        // Example with sampleInterval 3 and samples 90, 93, 96, 99, 102: i=0 plots 90/1=90 at x 0
        // with label "0". At i=3 the sum 378 drops sample 0 to leave 288, and 288/3=96 is plotted
        // at x 1 with label "3".
        for (int i = 0; i < dataSize; i++) {
            if (sampleInterval > 1) {
                // Moving average over the last sampleInterval samples
                runningSum += heartRateData.get(i);
                int count;
                // From this point the oldest sample leaves the window, so the sum always covers
                // exactly sampleInterval samples; before it, count grows from 1.
                if (i >= sampleInterval) {
                    runningSum -= heartRateData.get(i - sampleInterval);
                    count = sampleInterval;
                } else {
                    count = i + 1;
                }
                if (i % sampleInterval == 0) {
                    labels.add(Integer.toString(i));
                    // Integer division truncates the average. The x value is the compact xIndex,
                    // not i, so onValueSelected must scale it back by sampleInterval.
                    values.add(new Entry(runningSum / count, xIndex));
                    xIndex++;
                }
            } else {
                // With an interval of 1 or less, including 0 or a negative value, every raw sample
                // is plotted at x equal to its position.
                labels.add(Integer.toString(i));
                values.add(new Entry(heartRateData.get(i), i));
            }
        }

        // Build the chart data set
        dataSet = new LineDataSet(values, "Heart Rate");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setDrawCubic(true); // Smooth
        dataSet.setCubicIntensity(0.2f);
        dataSet.setDrawFilled(true);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(1f);
        dataSet.setHighLightColor(highlightColor);
        dataSet.enableDashedHighlightLine(10f, 10f, 0f);
        dataSet.setColor(Color.rgb(255, 255, 255));
        dataSet.setFillColor(Color.rgb(255, 255, 255));
        dataSet.setFillAlpha(96);
        dataSet.setDrawValues(false);

        // Add the data points to the chart
        LineData lineData = new LineData(labels, Collections.singletonList(dataSet));
        chart.setData(lineData);

        // Force the chart to be redrawn
        chart.invalidate();
    }

    private void setupZoneView(WorkoutZone zone, View zoneView, int colorResource, String title, int percentLabelResource, float percentage) {
        // Set the background color
        zoneView.setBackgroundColor(resources.getColor(colorResource));

        // Set the layout weight
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) zoneView.getLayoutParams();
        // Example: a warm-up fraction of 0.521 becomes 0.7 × 0.221 ≈ 0.155, and a fitness fraction
        // of 0.153 becomes about 0.107. Weights only matter relative to each other, so the band
        // heights keep the zones' proportions above the 30% axis floor.
        float scaledPercentage = 0.7f * (zone == WorkoutZone.WARM_UP ? (percentage - 0.3f) : percentage); // Warm up doesn't show the bottom 0.3
        // A warm-up fraction below 0.3 would give a negative weight, so it is clamped to zero.
        layoutParams.weight = (scaledPercentage < 0) ? 0 : scaledPercentage;
        zoneView.setLayoutParams(layoutParams);

        // Elapsed HR text
        TextView heartRateText = (TextView) zoneView.findViewById(R.id.txtHeartRate);
        // showZoneStarts later looks these views up by zone, so each zone must be set up here
        // first.
        zoneHeartRateViews.put(zone, heartRateText);
        heartRateText.setText("");
        dimText(heartRateText);

        // Zone name
        TextView nameText = (TextView) zoneView.findViewById(R.id.txtZoneName);
        nameText.setText(title);
        dimText(nameText);

        // Zone percent
        TextView percentText = (TextView) zoneView.findViewById(R.id.txtZonePercent);
        if (hidePercent) {
            percentText.setText("");
        } else {
            // The percent text is a fixed resource string, not the computed fraction.
            percentText.setText(resources.getString(percentLabelResource));
        }
        dimText(percentText);
    }

    /**
     * Keeps the current RGB and sets alpha to 127. Alpha is replaced rather than scaled, so
     * calling it again on the same view does not dim it further.
     */
    private void dimText(TextView textView) {
        int textColor = textView.getCurrentTextColor();
        textView.setTextColor(Color.argb(127, Color.red(textColor),
                Color.green(textColor), Color.blue(textColor)));
    }

    /**
     * The parameter is not read; the values come from the zoneStarts map.
     */
    private void showZoneStarts(int maxHeartRate) {
        // WARM_UP is skipped because its band begins at the bottom of the chart, so zoneStarts
        // needs no entry for it.
        for (WorkoutZone zone : WorkoutZone.values()) {
            if (zone != WorkoutZone.WARM_UP) {
                zoneHeartRateViews.get(zone).setText(Integer.toString(zoneStarts.get(zone)));
            }
        }
    }

    private void configureChart() {
        // Setup the chart's properties
        chart.setOnChartValueSelectedListener(this);
        chart.setDescription("");
        chart.getLegend().setEnabled(false);
        // Zero offsets and hidden axes let the plot fill the view edge to edge, so it lines up
        // with the zone bands laid out beside it.
        chart.setViewPortOffsets(0, 0, 0, 0);
        chart.setDrawBorders(false);
        chart.setDrawGridBackground(false);
        chart.setDrawMarkerViews(false);
        // Dragging and every form of zoom are turned off, so only selecting a point responds to
        // touch.
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
        // Only when chart data has been set
        if (dataSet != null) {
            // Get the current elapsed time as well
            int index = entry.getXIndex();
            int seconds;
            if (sampleInterval > 1) {
                // Example: with an interval of 5, index 12 maps to 60 seconds, the start of that
                // averaged window.
                seconds = index * sampleInterval;
            } else {
                seconds = index;
            }

            String timeString = Utils.secondsToHHMMSS(seconds);
            // The cast truncates the entry's float value, giving for example "152 bpm (time for 60
            // s)" in the label's format.
            String bpmString = Integer.toString((int) entry.getVal()) + " " + bpmLabel + " (" + timeString + ")";
            heartRateText.setText(bpmString);
        }
    }

    @Override
    public void onNothingSelected() {
        // Reset the text
        heartRateText.setText("");
    }
}

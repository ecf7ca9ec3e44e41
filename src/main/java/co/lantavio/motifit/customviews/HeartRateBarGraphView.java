package co.lantavio.motifit.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.WorkoutZone;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Draws the current heart-rate zone as a wide column at the right edge, with history bars to its
 * left. Each bar is a stack of bands from zone 0 up to that entry's zone.
 */
public class HeartRateBarGraphView extends View {
    /**
     * Private data members.
     */
    // Configuration / Options.
    private int maxDisplayableHeartRate = MotifitConstants.DEFAULT_USER_MAX_HEART_RATE;
    private boolean isFrozen = false;
    private boolean isSummary;

    // Zone index for each entry in history. Index 0 = warmup, 1 = fitness, etc.
    private List<Integer> zoneHistory = new LinkedList<>();

    /**
     * Holds one entry per WorkoutZone, with index 0 being the bottom band.
     */
    private ZoneBar[] zonePaints;
    /**
     * Flips on every draw while not frozen, so the current zone's top band alternates between full
     * and active opacity.
     */
    private boolean isHighlightVisible;

    // Avg and Max labels.
    private String avgLabel = "";
    private String avgLabelPrefix = "";
    private String maxLabel = "";
    private String maxLabelPrefix = "";
    private String placeholderLabel = "";
    private Rect avgLabelBounds;
    private Rect maxLabelBounds;

    // Calculated fields when view is resized/invalidated.
    private int avgHeartRate;
    private int horizontalPadding;
    private int verticalPadding;
    private int barSpacing;
    private int zoneBandHeight;
    private int barWidth;
    private int rightMargin;
    private int usableHeight; // i.e. total height minus the top and bottom padding.

    // General config / layout.
    private Paint strokePaint;
    private Paint maxLabelPaint;
    private Paint avgLabelPaint;
    private Rect tempBounds;
    private int maxBars;
    private int measuredWidth; // View dimensions (px)
    private int measuredHeight;
    private float density; // True pixels = density * dp.
    private boolean isTablet; // 720dp wide and up = tablet = larger layout

    /**
     * Constructors.
     */
    public HeartRateBarGraphView(Context context) {
        super(context);
        initialize();
    }

    public HeartRateBarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HeartRateBarGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Public methods.
     */

    // Sets the max heart rate.
    public void setMaxDisplayableHeartRate(int maxHeartRate) {
        maxDisplayableHeartRate = maxHeartRate;
        refreshLayout();
    }

    // Sets the latest heart rate data.
    public void setHeartRateData(boolean isActive, int avgHeartRate, int maxHeartRate, List<Integer> history, boolean isSummary) {
        // Inactive data freezes the blinking highlight.
        isFrozen = !isActive;

        // In summary mode, all bars are drawn full and dimmed, without labels.
        this.isSummary = isSummary;

        // Set labels.
        this.avgHeartRate = avgHeartRate;
        avgLabel = avgLabelPrefix + Integer.toString(this.avgHeartRate);
        maxLabel = maxLabelPrefix + Integer.toString(maxHeartRate);

        // Set heart rate history, and update layout if necessary.
        zoneHistory = history;
        refreshLayout();
    }

    // Called when history is frozen/unfrozen
    public void setFrozen(boolean isFrozen) {
        // Does not invalidate; the change is seen on the next draw.
        this.isFrozen = isFrozen;
    }

    /**
     * Paint and update methods.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the current zone bar, the history bars, then labels
        drawBars(canvas);
        drawHistory(canvas);
        if(!isSummary)
            drawLabels(canvas);
    }

    private void drawBars(Canvas canvas) {
        // Fill the vertical bar.
        if(zoneHistory.size() > 0) {
            // The last history entry is the current zone.
            int currentZone = zoneHistory.get(zoneHistory.size() - 1);
            if(isSummary)
                currentZone = zonePaints.length - 1;

            int x = measuredWidth - horizontalPadding - rightMargin; // Always draw at the right-most position.

            // Fill the bar for the current zone + lower zones (currentZone is 0-based).
            for(int j = 0; j <= currentZone; j++) {
                int startY = zonePaints[j].getY();
                if(this.isHighlightVisible && currentZone == j && !isSummary)
                    canvas.drawRect(x, startY, x + rightMargin, startY + zoneBandHeight, zonePaints[j].getFillPaint());
                else
                    canvas.drawRect(x, startY, x + rightMargin, startY + zoneBandHeight, zonePaints[j].getActivePaint());
            }

            // Toggle this for next draw.
            if(!isFrozen)
                this.isHighlightVisible = !this.isHighlightVisible;
        }
    }

    private void drawHistory(Canvas canvas) {
        // Number of history bars shown, capped at maxBars. For example, 30 entries with maxBars 20
        // shows the last 20, starting at index 10.
        int firstZoneIndex = zoneHistory.size() > maxBars ? maxBars : zoneHistory.size();
        int beginningZoneIndex = zoneHistory.size() - firstZoneIndex;
        // Start x example: width 400, padding 10, rightMargin 12, 20 bars of width 5 plus spacing
        // 3 gives 400 - 10 - 12 - 160 = 218.
        int distance = maxBars;
        // Summary mode ignores history and fills all maxBars slots with full-height dim bars.
        if(isSummary)
            beginningZoneIndex = 0;
        else
            distance = firstZoneIndex;

        // Starting position for the first bar. Other bars will be in the same y value, but will
        // be tracking rightwards.
        int x = measuredWidth - horizontalPadding - rightMargin - distance * (barWidth + barSpacing);

        if (isSummary) {
            for(int i = beginningZoneIndex; i < maxBars; i++) {
                // Draw x/y padding +  offset from x.
                drawBarsUpTo(zonePaints.length - 1, x, canvas);
                x += barSpacing + barWidth; // Next bar moves right by value of bar
            }
        }
        else
        {
            for(int i = beginningZoneIndex; i < zoneHistory.size(); i++) {
                // Draw x/y padding +  offset from x.
                drawBarsUpTo(zoneHistory.get(i), x, canvas);
                x += barSpacing + barWidth; // Next bar moves right by value of bar
            }
        }
    }

    /**
     * Recurses downward until zone is negative, drawing one band per level.
     */
    void drawBarsUpTo(Integer zone, int x, Canvas canvas) {
        if(zone < 0)
            return;

        // Draw the current zone, and then draw the lower zones.
        ZoneBar bar = zonePaints[zone];

        // Draw the current bar.
        int startY = bar.getY();
        if(isSummary)
            canvas.drawRect(x, startY, x + barWidth, startY + zoneBandHeight, bar.getDimPaint());
        else
            canvas.drawRect(x, startY, x + barWidth, startY + zoneBandHeight, bar.getActivePaint());

        // Draw the lower bars.
        drawBarsUpTo(zone - 1, x, canvas);
    }

    private void drawLabels(Canvas canvas) {
        // Draw max and avg heart rate labels.
        if(!avgLabel.isEmpty()) {
            canvas.drawText(maxLabel, maxLabelBounds.left, maxLabelBounds.top, maxLabelPaint);
            canvas.drawText(avgLabel, avgLabelBounds.left, avgLabelBounds.top, avgLabelPaint);
        }
    }

    /**
     * Layout methods.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Call super.onMeasure to create the default size, then measureSize width and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size chosen by super.onMeasure.
        this.measureSize(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        // Set text size.
        float fontSize;
        if(isTablet) {
            fontSize = this.dpToPx(28);
        }
        else {
            fontSize = this.dpToPx(20);
        }
        maxLabelPaint.setTextSize(fontSize);
        avgLabelPaint.setTextSize(fontSize);

        // Re-calculate layout from measured size.
        layoutBars();
        updateLabelBounds();
    }

    /**
     * Bar geometry is not recomputed here; only onMeasure calls layoutBars.
     */
    private void refreshLayout() {
        // Recalculate layout and then invalidate to trigger the redraw.
        updateLabelBounds();
        invalidate();
    }

    private void measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure width and height.
        measuredWidth = resolveMeasureSpec(widthMeasureSpec);
        measuredHeight = resolveMeasureSpec(heightMeasureSpec);

        // Calculate padding.
        horizontalPadding = this.dpToPx(10);
        verticalPadding = this.dpToPx(10);
        if(isTablet) {
            horizontalPadding *= 2;
            verticalPadding *= 2;
        }
    }

    private void layoutBars() {
        // Calculate the bar spacing and width.
        barWidth = this.dpToPx(5);
        // With density 2, barWidth is 10 and rightMargin is 25.
        rightMargin = (int)(barWidth * 2.5f);
        barSpacing = this.dpToPx(2.5f);
        if(isTablet) {
            // The compound assignment truncates back to int.
            barWidth *= 2.0f;
            rightMargin *= 2;
            barSpacing *= 2.0f;
        }

        // Calculate how many bars can "fit" in the width.
        maxBars = (measuredWidth - (horizontalPadding * 2) - rightMargin) / (barWidth + barSpacing);

        // Calculate the height available between the top/bottom padding.
        usableHeight = measuredHeight - (verticalPadding * 2);

        // Calculate the individual zoneBandHeight for each of the workout zones.
        WorkoutZone[] workoutZones = WorkoutZone.values();
        // Example: usableHeight 180, 5 zones and spacing 3 give (180 - 15) / 5 = 33 px per band.
        zoneBandHeight = (usableHeight - barSpacing * workoutZones.length) / workoutZones.length;

        // Bands are laid out bottom-up, so zonePaints[0] is the lowest.
        int startBarY = measuredHeight - verticalPadding - zoneBandHeight;
        for(ZoneBar zoneBar : this.zonePaints) {
            zoneBar.setY(startBarY);
            startBarY -= zoneBandHeight + barSpacing;
        }
    }

    private void updateLabelBounds() {
        // Calculate the bounds/position of the avg and max labels.
        if(!avgLabel.isEmpty()) {
            avgLabelPaint.getTextBounds(avgLabel, 0, avgLabel.length(), avgLabelBounds);
            maxLabelPaint.getTextBounds(maxLabel, 0, maxLabel.length(), maxLabelBounds);

            int textWidth = avgLabelBounds.width();
            int textHeight = avgLabelBounds.height();
            avgLabelBounds.left = horizontalPadding;
            avgLabelBounds.right = avgLabelBounds.left + textWidth;
            // drawLabels uses top as the text baseline.
            avgLabelBounds.top = measuredHeight - (int)(verticalPadding * 1.5f);
            avgLabelBounds.bottom = avgLabelBounds.top + textHeight;

            int margin = (int)(textHeight * 0.3f);
            maxLabelBounds.left = horizontalPadding;
            maxLabelBounds.right = maxLabelBounds.left + textWidth;
            // The max label goes above the avg label if it fits below the top padding; otherwise
            // it goes below.
            if(maxLabelBounds.height() + margin + verticalPadding < avgLabelBounds.top)
                maxLabelBounds.top = avgLabelBounds.top - (maxLabelBounds.height() + margin);
            else
                maxLabelBounds.top = avgLabelBounds.bottom + margin;
            maxLabelBounds.bottom = maxLabelBounds.top + maxLabelBounds.height();
        }
    }

    private int resolveMeasureSpec(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result;
        switch (specMode) {
            // UNSPECIFIED and any unknown mode fall back to 100 px.
            default:
            case MeasureSpec.UNSPECIFIED:
                result = 100;
                break;

            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Misc helper methods.
     */
    private void initialize() {
        // Get system resources for later use.
        Resources res = this.getResources();

        // Get the density so we can calculate px from dp, i.e. multiply by density.
        DisplayMetrics dm = res.getDisplayMetrics();
        this.density = dm.density;

        // Screens 720dp wide and up are treated as tablets.
        if((dm.widthPixels / dm.density) >= 720)
            isTablet = true;
        else
            isTablet = false;

        // Set text labels.
        avgLabelPrefix = res.getString(R.string.title_avg_heart_rate_abbr) + ": ";
        maxLabelPrefix = res.getString(R.string.title_max_heart_rate_abbr) + ": ";
        placeholderLabel = avgLabelPrefix + "0000";

        // Init label bound rects.
        avgLabelBounds = new Rect();
        maxLabelBounds = new Rect();

        // Init paints.
        maxLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maxLabelPaint.setColor(Color.LTGRAY);
        maxLabelPaint.setTextAlign(Paint.Align.LEFT);
        avgLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        avgLabelPaint.setColor(Color.LTGRAY);
        avgLabelPaint.setTextAlign(Paint.Align.LEFT);
        tempBounds = new Rect();

        // Initialize the stroke paint.
        strokePaint = new Paint();
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);

        this.initZonePaints(res);

        // Layout editor previews show sample history.
        if(this.isInEditMode()) {
            loadPreviewData();
        }
    }

    /**
     * Builds a zigzag 0,1,2,3,4,3,2,1,0... with each value repeated twice, giving 100 entries in
     * total.
     */
    private void loadPreviewData() {
        List<Integer> zones = new ArrayList<Integer>();
        int maxZones = WorkoutZone.values().length;
        int zone = 0;
        int delta = 1;
        int reps = 2;
        for(int j = 0; j < 50; j++) {
            for(int i = 0; i < reps; i++) {
                zones.add(zone);
            }

            zone += delta;
            if(zone >= maxZones) {
                delta = -1;
                zone = maxZones - 1;
            }
            else if(zone <= 0) {
                delta = 1;
                zone = 1;
            }
        }

        setHeartRateData(true, 120, 180, zones, false);
    }

    private int dpToPx(float dp) {
        // Rounds up, e.g. 2.5dp at density 1.5 gives 3.75, which becomes 4.
        return (int)Math.ceil((double) dp * this.density);
    }

    private void initZonePaints(Resources res) {
        // Initialize paints.
        zonePaints = new ZoneBar[WorkoutZone.values().length];
        int zoneColor, alpha;

        zoneColor = res.getColor(R.color.zoneWarmUpColor);
        alpha = 50;
        zonePaints[0] = new ZoneBar(zoneColor, alpha);
        zoneColor = res.getColor(R.color.zoneFitnessColor);
        alpha = 50;
        zonePaints[1] = new ZoneBar(zoneColor, alpha);
        zoneColor = res.getColor(R.color.zoneEnduranceColor);
        alpha = 50;
        zonePaints[2] = new ZoneBar(zoneColor, alpha);
        zoneColor = res.getColor(R.color.zoneHardCoreColor);
        alpha = 50;
        zonePaints[3] = new ZoneBar(zoneColor, alpha);
        zoneColor = res.getColor(R.color.zoneRedLineColor);
        alpha = 50;
        zonePaints[4] = new ZoneBar(zoneColor, alpha);
        // An enum with fewer than 5 values fails earlier, on an index assignment above, so this
        // check only catches one with more than 5.
        if(5 != WorkoutZone.values().length) {
            throw new AssertionError("Number of mWorkoutZoneInfo entries doesn't match enum size.");
        }
    }

    /**
     * Helper classes.
     */
    private static class ZoneBar {
        private Paint fillPaint;
        private Paint activePaint;
        private Paint dimPaint;
        private int y;

        /**
         * alpha is a percentage from 0 to 100.
         */
        public ZoneBar(int color, float alpha) {
            // Create paint and full fill color.
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(color);

            // Create paint and active color.
            activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            activePaint.setColor(color);
            // 50% gives alpha 127; the dim paint uses a quarter of that percentage, 12.5%, which
            // gives 31.
            activePaint.setAlpha((int)((alpha / 100.0f) * 255));

            // Create paint and dim color.
            dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dimPaint.setColor(color);
            dimPaint.setAlpha((int)(((alpha / 4.0f) / 100) * 255));
        }

        public Paint getFillPaint() { return this.fillPaint; }
        public Paint getActivePaint() { return this.activePaint; }
        public Paint getDimPaint() { return this.dimPaint; }
        public int getY() { return this.y; }
        public void setY(int y) { this.y = y; }
    }
}

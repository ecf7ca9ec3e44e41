/*
 * Draws a square dial made of a ring of heart-rate-zone wedges around a centre readout. The centre
 * shows the current rate or intensity, a blinking heart, the calories count and a units label.
 * setWorkoutData is the entry point for new data: it stores the values, scales each wedge's
 * thickness against the largest zone value, recomputes the cached text and image positions,
 * advances the heart frame and invalidates. onMeasure fixes the diameter and ring radii, then
 * calcTextDimensions derives font sizes and centre-relative rects from them, and onDraw draws from
 * those cached rects. Free mode replaces the readout and coloured wedges with an upgrade message,
 * and watch layout drops calories and units.
 */
package co.lantavio.motifitshared.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import co.lantavio.motifitshared.R;
import co.lantavio.motifitshared.common.WorkoutZone;

import java.util.HashMap;
import java.util.Map;

public class HeartRateZoneView extends View {

	private static final String TAG = "HeartRateZoneView";

	/**
	 * Pixel size getMeasurement returns for an UNSPECIFIED spec, so an unconstrained parent gets a
	 * 100 px square.
	 */
	private static final int MIN_VIEW_MEASUREMENT = 100;

	private static final int COLOR_NORMAL_WARMUP = 0xff386989;
	private static final int COLOR_NORMAL_FITNESS = 0xff32805d;
	private static final int COLOR_NORMAL_ENDURANCE = 0xff8b7d33;
	private static final int COLOR_NORMAL_HARDCORE = 0xff674f40;
	private static final int COLOR_NORMAL_RED_LINE = 0xffcc7700;

	private static final int COLOR_BACKGROUND_WARMUP = 0xff364a58;
	private static final int COLOR_BACKGROUND_FITNESS = 0xff354f4e;
	private static final int COLOR_BACKGROUND_ENDURANCE = 0xff484e45;
	private static final int COLOR_BACKGROUND_HARDCORE = 0xff474746;
	private static final int COLOR_BACKGROUND_RED_LINE = 0xff474248;

	/**
	 * Percent of the radius, not the diameter, left on each side of the ring.
	 */
	private static final float DEFAULT_OUTER_PADDING_PERCENT = 1.0f;
	private static final float PIE_MAX_THICKNESS_PERCENT = 30.0f;

	/**
	 * Centre-number font size in pixels for a 1080 px diameter; calcTextDimensions scales it
	 * linearly, so a 540 px view gets 75.
	 */
	private static final float CUR_RATE_TEXT_SIZE_AT_1080 = 150.0f;
	private static final float CUR_RATE_TEXT_SIZE_AT_1080_WATCH = 170.0f;

	/**
	 * These text percents are of the centre-number size: at 1080 px, free mode text is 60,
	 * calories 75, units 45 and zone labels 94.5.
	 */
	private static final float FREE_MODE_TEXT_SIZE_PERCENT = 40.0f;

	private static final float CALORIES_BURNED_TEXT_SIZE_PERCENT = 50.0f;
	private static final float CALORIES_BURNED_UNITS_TEXT_SIZE_PERCENT = 30.0f;
	private static final float ZONE_PERCENT_TEXT_SIZE_PERCENT = 63.0f;
	private static final float CALORIES_BURNED_TEXT_SIZE_PERCENT_WATCH = CALORIES_BURNED_TEXT_SIZE_PERCENT / 2.0f;
	private static final float HEART_IMAGE_PERCENT_OF_CUR_RATE_TEXT_HEIGHT = 50.0f;
	/**
	 * Percent of the diameter, not of a font size: 97.2 px at 1080, or 75.6 in watch layout.
	 */
	private static final float SPACE_BELOW_CUR_RATE_TEXT_PERCENT = 9.0f;
	private static final float SPACE_BELOW_CUR_RATE_TEXT_PERCENT_WATCH = 7.0f;

	private static final float SPACE_BELOW_CALORIES_BURNED_PERCENT = 1.5f;

	private static final float BACKGROUND_ROUNDED_CORNER_PERCENT = 1.0f;

	/**
	 * The rounded pill behind the units text is the measured text box enlarged by these factors.
	 */
	private static final float ENERGY_UNITS_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND = 1.4f;
	private static final float ENERGY_UNITS_TEXT_SIZE_WIDTH_MULTIPLIER_FOR_BACKGROUND = 1.3f;

	/**
	 * Per-zone drawing state: the percentage value, the wedge's current thickness, its fixed arc
	 * angles, its label position and five stroke paints. Instances are created once in
	 * initWorkoutZoneInfoMap and then mutated in place.
	 */
	private static final class WorkoutZoneInfo {

		private int mValue;
		private int mWedgeThickness;

		private float mWedgeStart;
		private float mWedgeSweep;

		/**
		 * Label anchor as a percent of the ring's outer radius, measured from the centre; positive
		 * y points down.
		 */
		private float mTextXOffCenterPercent;
		private float mTextYOffCenterPercent;

		// Need position calculated
		private Rect mPercentTextRect;

		/**
		 * All paints use STROKE because each wedge is a thick arc, and drawArc with a stroke width
		 * paints a band centred on the arc path.
		 */
		private Paint mPaintActive;
		private Paint mPaintNormal;
		private Paint mPaintAmbientActive;
		private Paint mPaintAmbientNormal;
		private Paint mPaintBackground;

		/**
		 * Value and thickness start at zero until setWorkoutData fills them. Both ambient paints
		 * use the same fixed colours for every zone, whatever colours are passed in.
		 */
		public WorkoutZoneInfo(final float wedgeStart, final float wedgeSweep, final int activeColor, final int normalColor, final int backgroundColor, final float textXOffCenterPercent, final float textYOffCenterPercent) {
			mValue = 0;
			mWedgeThickness = 0;

			mWedgeStart = wedgeStart;
			mWedgeSweep = wedgeSweep;

			mTextXOffCenterPercent = textXOffCenterPercent;
			mTextYOffCenterPercent = textYOffCenterPercent;

			mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintActive.setColor(activeColor);
			mPaintActive.setStyle(Paint.Style.STROKE);

			mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintNormal.setColor(normalColor);
			mPaintNormal.setStyle(Paint.Style.STROKE);

			mPaintAmbientActive = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintAmbientActive.setColor(0xff888888);
			mPaintAmbientActive.setStyle(Paint.Style.STROKE);

			mPaintAmbientNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintAmbientNormal.setColor(0xff444444);
			mPaintAmbientNormal.setStyle(Paint.Style.STROKE);

			mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintBackground.setColor(backgroundColor);
			mPaintBackground.setStyle(Paint.Style.STROKE);


			mPercentTextRect = new Rect();
		}

		public int getValue() {
			return mValue;
		}

		public void setValue(int value) {
			mValue = value;
		}

		public int getWedgeThickness() {
			return mWedgeThickness;
		}

		public void setWedgeThickness(int wedgeThickness) {
			mWedgeThickness = wedgeThickness;
		}

		public float getWedgeStart() {
			return mWedgeStart;
		}

		public float getWedgeSweep() {
			return mWedgeSweep;
		}

		/**
		 * In ambient mode every zone is drawn with the shared ambient paints instead of its own
		 * colours.
		 */
		public Paint getPaintActive(boolean ambient) {
			return ambient ? mPaintAmbientActive : mPaintActive;
		}

		public Paint getPaintNormal(boolean ambient) {
			return ambient ? mPaintAmbientNormal : mPaintNormal;
		}

		public Paint getPaintBackground() {
			return mPaintBackground;
		}

		public Rect getPercentTextRect() {
			return mPercentTextRect; }

		public float getTextYOffCenterPercent() {
			return mTextYOffCenterPercent;
		}

		public float getTextXOffCenterPercent() {
			return mTextXOffCenterPercent;
		}
	}

	/**
	 * mPieInnerRadius and mPieMaxThickness are set in calcPieDimensions. The ring runs from the
	 * inner radius out to inner plus max thickness.
	 */
	private int mPieInnerRadius;
	private int mPieMaxThickness;
	private RectF mRectBackgroundPie;
	private RectF mEnergyUnitsBackgroundRect;
	private float mRoundedCornerRadius;

	private int mCurRate;

	private Rect mCurRateTextRect;
	private Rect mFreeModeTextRect;
	private Rect mCaloriesBurnedTextRect;
	private Rect mEnergyUnitsTextRect;

	/**
	 * Reused by drawWedgeForZone so onDraw does not allocate a rect for each wedge.
	 */
	private RectF mTempWedgeRect = new RectF();

	private Paint mPaintCurRateText;
	private Paint mPaintFreeModeText;
	private Paint mPaintCaloriesBurnedText;
	private Paint mPaintEnergyUnitsText;
	private Paint mPaintCurrentZonePercentText;
	private Paint mPaintOtherZonePercentText;
	private Paint mPaintEnergyUnitsBackground;

	private WorkoutZone mCurrentWorkoutZone;

	/**
	 * Side of the square, set in onMeasure. It is 0 before the first measure, so every size
	 * computed from it during init is zero.
	 */
	private int mCanvasDiameter;

	private float mSpaceBelowCurRateText;
	private float mSpaceBelowCalsBurnedText;

	/**
	 * Starts true, so the heart stays on frame 0 until setWorkoutData is called with animate set.
	 */
	private boolean mPauseAnimations = true;

	private Map<WorkoutZone, WorkoutZoneInfo> mWorkoutZoneInfoMap;

	/**
	 * Two frames; updateHeartAnimationFrame alternates between them once per data update, so the
	 * heart blinks as data arrives.
	 */
	private Drawable[] mHeartImages;
	private int mHeartImageIndex;

	private String mEnergyUnitsText;

	private String mFreeModeText = "";

	private boolean mIsFreeMode;
	private boolean mIsWatchLayout;
	private boolean mWorkoutStarted;
	private boolean mIsAmbientMode = false;

	private boolean mShowIntensity;
	private int mCaloriesBurned;
	private int mIntensityPercent;

	private void initWorkoutZoneInfoMap(final Resources res) {

		mWorkoutZoneInfoMap = new HashMap<>();

		// Zones are laid out in map-insertion order starting at -90, which is 12 o'clock, because
		// drawArc measures from 3 o'clock going clockwise. mWedgeSweep is passed to drawArc as
		// the sweep angle.
		final float sweep = 360.0f / WorkoutZone.values().length;
		float start = -90.0f; // We start from 12 _clockwise_. 9 would  be 180.

		// Each arc reaches 0.1 degree into the next zone's start, so neighbouring arcs overlap
		// instead of leaving a seam.
		final float sweepWithOverlap = sweep + 0.1f;

		// TODO: Proper colours here...

		mWorkoutZoneInfoMap.put(WorkoutZone.WARM_UP, new WorkoutZoneInfo(start, sweepWithOverlap, res.getColor(R.color.zoneWarmUpColor), COLOR_NORMAL_WARMUP, COLOR_BACKGROUND_WARMUP, 43.0f, -58.0f));
		// If WorkoutZone has exactly these five constants, sweep is 72 and the wedges start at
		// -90, -18, 54, 126 and 198. The label offsets follow that clockwise order: WARM_UP upper
		// right, RED_LINE upper left.
		start += sweep;
		mWorkoutZoneInfoMap.put(WorkoutZone.FITNESS, new WorkoutZoneInfo(start, sweepWithOverlap,  res.getColor(R.color.zoneFitnessColor), COLOR_NORMAL_FITNESS, COLOR_BACKGROUND_FITNESS, 66.0f, 20.0f));
		start += sweep;
		mWorkoutZoneInfoMap.put(WorkoutZone.ENDURANCE, new WorkoutZoneInfo(start, sweepWithOverlap,  res.getColor(R.color.zoneEnduranceColor), COLOR_NORMAL_ENDURANCE, COLOR_BACKGROUND_ENDURANCE, 0.0f, 67.0f));
		start += sweep;
		mWorkoutZoneInfoMap.put(WorkoutZone.HARDCORE, new WorkoutZoneInfo(start, sweepWithOverlap,   res.getColor(R.color.zoneHardCoreColor), COLOR_NORMAL_HARDCORE, COLOR_BACKGROUND_HARDCORE, -66.0f, 20.0f));
		start += sweep;
		mWorkoutZoneInfoMap.put(WorkoutZone.RED_LINE, new WorkoutZoneInfo(start, sweepWithOverlap,   res.getColor(R.color.zoneRedLineColor), COLOR_NORMAL_RED_LINE, COLOR_BACKGROUND_RED_LINE, -43.0f, -58.0f));
	}

	private void init() {

		final Resources res = getResources();

		// The heart images and the zone map must exist before calcTextDimensions, which sets the
		// heart bounds and measures every zone's label.
		initHeartAnimation(res);
		initWorkoutZoneInfoMap(res);

		mFreeModeText = res.getString(R.string.upgrade_to_view_heart_rate_data);

		mCurrentWorkoutZone = null;
		mCurRateTextRect = new Rect();
		mFreeModeTextRect = new Rect();
		mCaloriesBurnedTextRect = new Rect();
		mEnergyUnitsTextRect = new Rect();

		mEnergyUnitsBackgroundRect = new RectF();

		mEnergyUnitsText = res.getString(R.string.energy_units);

		mPaintFreeModeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintFreeModeText.setColor(Color.WHITE);
		mPaintFreeModeText.setTextAlign(Paint.Align.CENTER);

		mPaintCurRateText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurRateText.setColor(Color.WHITE);
		mPaintCurRateText.setTextAlign(Paint.Align.CENTER);

		mPaintCurrentZonePercentText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurrentZonePercentText.setColor(Color.WHITE);
		mPaintCurrentZonePercentText.setTextAlign(Paint.Align.CENTER);

		mPaintOtherZonePercentText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintOtherZonePercentText.setColor(res.getColor(R.color.burnUnitsBackgroundColor));
		mPaintOtherZonePercentText.setTextAlign(Paint.Align.CENTER);

		mPaintCaloriesBurnedText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCaloriesBurnedText.setColor(Color.WHITE);
		mPaintCaloriesBurnedText.setTextAlign(Paint.Align.CENTER);

		mPaintEnergyUnitsText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintEnergyUnitsText.setColor(Color.BLACK);
		mPaintEnergyUnitsText.setTextAlign(Paint.Align.CENTER);

		mPaintEnergyUnitsBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintEnergyUnitsBackground.setColor(res.getColor(R.color.burnUnitsBackgroundColor));

		// Runs while mCanvasDiameter is still 0, so fonts and rects stay zero-sized until
		// onMeasure repeats this.
		calcTextDimensions();

		// Show some data on preview
		if(this.isInEditMode()) {
			createFakeDataForEditorPreview();
		}
	}


	public HeartRateZoneView(Context context) {
		super(context);
		init();
	}

	public HeartRateZoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HeartRateZoneView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Only sets the flag; drawCurrentHeartRate reads it on the next draw.
	 */
	public void setShowIntensity(final boolean showIntensity) {
		mShowIntensity = showIntensity;
	}

	/**
	 * Stores the data, then recomputes layout and requests a redraw. maxHeartRate is not read
	 * here. Thicknesses are computed from mPieMaxThickness as it stands at this call, and
	 * onMeasure does not redo them.
	 */
	public void setWorkoutData(final boolean animate, final int curRate, final int caloriesBurned, final WorkoutZone currentZone, final Map<WorkoutZone, Integer> workoutZoneValues, final boolean freeMode, final boolean isWatchLayout, final int maxHeartRate, final int intensityPercent) {

		mWorkoutStarted = true;
		mPauseAnimations = !animate;

		mCurRate = curRate;
		mCaloriesBurned = caloriesBurned;
		mCurrentWorkoutZone = currentZone;

		mIsFreeMode = freeMode;
		mIsWatchLayout = isWatchLayout;

		mIntensityPercent = intensityPercent;

		int highValue = 0;
		// Zones absent from workoutZoneValues keep their previous value. highValue starts at 0, so
		// it stays 0 when every value is zero or negative.
		for (final Map.Entry<WorkoutZone, Integer> entry : workoutZoneValues.entrySet()) {
			mWorkoutZoneInfoMap.get(entry.getKey()).setValue(entry.getValue());
			highValue = entry.getValue() > highValue ? entry.getValue() : highValue;
		}

		calculateWedgeThicknesses(highValue);

		// Do we need to recalc all the rects here?
		calcTextDimensions();

		// One frame step per call; with animate false the frame stays where it is.
		updateHeartAnimationFrame();

		invalidate();
	}

	public void setAmbientMode(boolean enable) {
		mIsAmbientMode = enable;

		// Text anti-aliasing is off in ambient mode. Wedge paints are not changed here, because
		// drawWedgeForZone picks the ambient paints on each draw instead. No invalidate is issued
		// here.
		updateTextAntiAliasFlags(!mIsAmbientMode);
	}

	private void updateTextAntiAliasFlags(boolean enable) {
		mPaintEnergyUnitsBackground.setAntiAlias(enable);
		mPaintEnergyUnitsText.setAntiAlias(enable);
		mPaintCaloriesBurnedText.setAntiAlias(enable);
		mPaintOtherZonePercentText.setAntiAlias(enable);
		mPaintCurrentZonePercentText.setAntiAlias(enable);
		mPaintCurRateText.setAntiAlias(enable);
		mPaintFreeModeText.setAntiAlias(enable);
	}

	/**
	 * Each thickness is proportional to the largest value. At 1080 px with the preview data,
	 * FITNESS 45 gets the full 321 and WARM_UP 10 gets 10/45*321 = 71. If highValue is 0, 0f/0f is
	 * NaN and the int cast gives 0.
	 */
	private void calculateWedgeThicknesses(final int highValue) {

		for (final WorkoutZoneInfo z : mWorkoutZoneInfoMap.values()) {
			z.setWedgeThickness((int)(((float)z.getValue()/(float)highValue) * (float)mPieMaxThickness));
		}
	}

	/**
	 * setWorkoutData overwrites this from its animate argument, so a pause set here lasts only
	 * until the next data update.
	 */
	public void pauseAnimations(final boolean pause) {
		mPauseAnimations = pause;
	}

	private void updateHeartAnimationFrame() {

		// The index wraps at the array length: 0, 1, 0, ...
		if(!mPauseAnimations) {
			if(++mHeartImageIndex >= mHeartImages.length) {
				mHeartImageIndex = 0;
			}
		}
	}

	private void initHeartAnimation(final Resources res) {
		mHeartImages = new Drawable[] {
				res.getDrawable(R.mipmap.ic_favorite_white_48dp),
				res.getDrawable(R.mipmap.ic_favorite_light_gray_48dp)
		};

		mHeartImageIndex = 0;
	}

	/**
	 * Used only when isInEditMode() is true. The zone values sum to 100, and animate=true moves
	 * the heart to frame 1.
	 */
	private void createFakeDataForEditorPreview() {

		final Map<WorkoutZone, Integer> fakeValues = new HashMap<WorkoutZone, Integer>(WorkoutZone.values().length);
		fakeValues.put(WorkoutZone.WARM_UP, 10);
		fakeValues.put(WorkoutZone.FITNESS, 45);
		fakeValues.put(WorkoutZone.ENDURANCE, 30);
		fakeValues.put(WorkoutZone.HARDCORE, 10);
		fakeValues.put(WorkoutZone.RED_LINE, 5);

		setWorkoutData(true, 208, 597, WorkoutZone.ENDURANCE, fakeValues, false, false, 170, 34);
	}

	/*
	 * Saved instance state
	 */

	private static class SavedState extends BaseSavedState {
		/**
		 * Only these six scalars are parcelled; zone values, thicknesses and the watch, ambient
		 * and intensity flags are not.
		 */
		public boolean WorkoutStarted;
		public int CaloriesBurned;
		public int CurRate;
		public WorkoutZone Zone;
		public boolean IsFreeMode;
		public int IntensityPercent;

		SavedState(Parcelable superState) {
			super(superState);
		}

	    /**
	     * Reads must follow exactly the order writeToParcel writes, one int per field, with
	     * booleans stored as 1 or 0.
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        WorkoutStarted = in.readInt() == 1;
	        CaloriesBurned = in.readInt();
	        CurRate = in.readInt();
			int zoneOrdinal = in.readInt();
	        // A negative ordinal stands for a null zone, matching the -1 written below.
	        if(zoneOrdinal >= 0) {
				Zone = WorkoutZone.values()[zoneOrdinal];
			}
	        IsFreeMode = in.readInt() == 1;
			IntensityPercent = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(WorkoutStarted ? 1 : 0);
	        dest.writeInt(CaloriesBurned);
	        dest.writeInt(CurRate);
	        // Storing the ordinal ties the parcel to WorkoutZone's declaration order.
	        if(null != Zone) {
				dest.writeInt(Zone.ordinal());
			} else {
				dest.writeInt(-1);
			}
	        dest.writeInt(IsFreeMode ? 1 : 0);
			dest.writeInt(IntensityPercent);
	    }

	    /**
	     * Parcelable requires a static CREATOR to rebuild SavedState from a parcel.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.WorkoutStarted = this.mWorkoutStarted;
		ss.CaloriesBurned = this.mCaloriesBurned;
		ss.CurRate = this.mCurRate;
		ss.Zone = this.mCurrentWorkoutZone;
		ss.IsFreeMode = this.mIsFreeMode;
		ss.IntensityPercent = this.mIntensityPercent;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not produced by onSaveInstanceState goes to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		mWorkoutStarted = ss.WorkoutStarted;
		mCaloriesBurned = ss.CaloriesBurned;
		mCurRate = ss.CurRate;
		mCurrentWorkoutZone = ss.Zone;
		mIsFreeMode = ss.IsFreeMode;
		mIntensityPercent = ss.IntensityPercent;
		// The restored rate and calories can change the text bounds, so the rects are rebuilt. No
		// invalidate follows.
		calcTextDimensions();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// All cached rects are relative to this centre, and centre-aligned text drawn at x = 0 is
		// horizontally centred. With integer division, a 1081 px view translates by 540.
		canvas.translate(mCanvasDiameter / 2, mCanvasDiameter / 2); // Center pie

		// The wedges go down first so the centre text and heart draw on top of them.
		drawPieWedges(canvas);
		if(!mIsFreeMode) {
			drawAnimatedHeart(canvas);
			drawCurrentHeartRate(canvas);
			if (!mIsWatchLayout) {
				drawCaloriesBurned(canvas);
				drawEnergyUnits(canvas);
			}
		} else {
			drawFreeModeText(canvas);
		}
	}

	private void drawFreeModeText(final Canvas canvas) {
		// The rect's top is passed as the baseline y, so the text sits just above the centre.
		canvas.drawText(mFreeModeText, mFreeModeTextRect.left, mFreeModeTextRect.top, mPaintFreeModeText);
	}

	private void drawAnimatedHeart(final Canvas canvas) {
		mHeartImages[mHeartImageIndex].draw(canvas);
	}

	private void drawCurrentHeartRate(final Canvas canvas) {
		// A non-positive value shows as "--". Intensity 34 shows as "34%" and rate 208 as "208".
		String text = "--";
		if(mShowIntensity) {
			if(mIntensityPercent > 0) {
				text = String.format("%s%%", mIntensityPercent);
			}
		} else {
			if(mCurRate > 0) {
				text = Integer.toString(mCurRate);
			}
		}
		canvas.drawText(text, mCurRateTextRect.left, mCurRateTextRect.top, mPaintCurRateText);
	}

	private void drawCaloriesBurned(final Canvas canvas) {
		canvas.drawText(Integer.toString(mCaloriesBurned), mCaloriesBurnedTextRect.left, mCaloriesBurnedTextRect.top, mPaintCaloriesBurnedText);
	}

	private void drawEnergyUnits(final Canvas canvas) {

		// The pill is drawn before the text so the text stays visible on top of it.
		canvas.drawRoundRect(mEnergyUnitsBackgroundRect, mRoundedCornerRadius, mRoundedCornerRadius, mPaintEnergyUnitsBackground);

		canvas.drawText(mEnergyUnitsText, mEnergyUnitsTextRect.left, mEnergyUnitsTextRect.top, mPaintEnergyUnitsText);
	}

	private void drawBackgroundWedgeForZone(final Canvas canvas, final WorkoutZoneInfo zone) {

		final Paint paint = zone.getPaintBackground();

		// The stroke width is set on every draw because mPieMaxThickness changes whenever the view
		// is re-measured.
		paint.setStrokeWidth(mPieMaxThickness);
		canvas.drawArc(mRectBackgroundPie, zone.getWedgeStart(), zone.getWedgeSweep(), false, zone.getPaintBackground());
	}

	private void drawPieWedges(final Canvas canvas) {

		// TODO: Prealloc these?
		for (final WorkoutZone k : WorkoutZone.values()) {
			// Iterating enum order, not map order, keeps the draw order fixed. Each constant needs
			// an entry in the map.
			final WorkoutZoneInfo z = mWorkoutZoneInfoMap.get(k);

			// Draw the background sector
			if(!mIsAmbientMode) {
				drawBackgroundWedgeForZone(canvas, z);
			}

			if(!mIsFreeMode) {
				// A null current zone makes every wedge use its normal paint.
				boolean active = mCurrentWorkoutZone != null && mCurrentWorkoutZone == k;

				drawWedgeForZone(canvas, z, active);
				drawWedgeTextForZone(canvas, z, active);
			}
		}
	}

	private void drawWedgeTextForZone(final Canvas canvas, final WorkoutZoneInfo zone, final boolean active) {

		// The label is drawn even when the value is 0 ("0%"), although drawWedgeForZone skips that
		// wedge.
		final String val = String.format("%d%%", zone.getValue());
		final Rect textRect = zone.getPercentTextRect();
		final Paint paint = active ? mPaintCurrentZonePercentText : mPaintOtherZonePercentText;

		canvas.drawText(val, textRect.left, textRect.top, paint);
	}

	private void drawWedgeForZone(final Canvas canvas, final WorkoutZoneInfo zone, final boolean active) {

		// If it's no value, don't draw?
		if(zone.getValue() > 0) {

			// The arc path sits at half the wedge thickness past the inner radius, so the stroke
			// spans from the inner radius outward. With inner 214 and thickness 321, the path is
			// at 374 and the band covers about 214 to 535.
			final int thickness = zone.getWedgeThickness() / 2;
			final int d = mPieInnerRadius + thickness;
			mTempWedgeRect.left = -d;
			mTempWedgeRect.top = -d;
			mTempWedgeRect.right = d;
			mTempWedgeRect.bottom = d;

			Paint paint = active ? zone.getPaintActive(mIsAmbientMode) : zone.getPaintNormal(mIsAmbientMode);

			paint.setStrokeWidth(zone.getWedgeThickness());
			canvas.drawArc(mTempWedgeRect, zone.getWedgeStart(), zone.getWedgeSweep(), false, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The superclass result is replaced by setMeasuredDimension below; calling super first
		// keeps the measure contract.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Always square
		mCanvasDiameter = Math.min(getMeasurement(widthMeasureSpec), getMeasurement(heightMeasureSpec));
		// The side is the smaller of the two specs, so a 1080x1920 slot yields a 1080 px square.
		setMeasuredDimension(mCanvasDiameter, mCanvasDiameter);

		// Pie dimensions must come before text dimensions, because the zone labels are placed
		// relative to the ring's outer radius.
		calcPieDimensions();

		calcTextDimensions();
	}

	private void calcTextDimensions() {

		// Adjust the font size based on the view size
		final float sizePx;
		// Watch layout uses a larger centre font: 170 versus 150 px at 1080.
		if(mIsWatchLayout) {
			sizePx = CUR_RATE_TEXT_SIZE_AT_1080_WATCH * (mCanvasDiameter / 1080.0f);
		} else {
			sizePx = CUR_RATE_TEXT_SIZE_AT_1080 * (mCanvasDiameter / 1080.0f);
		}

		// Adjust font sizes based on what we know about the pie size
		mPaintCurRateText.setTextSize(sizePx);
		mPaintFreeModeText.setTextSize(sizePx * (FREE_MODE_TEXT_SIZE_PERCENT/100.0f));
		mPaintCurrentZonePercentText.setTextSize(sizePx * (ZONE_PERCENT_TEXT_SIZE_PERCENT/100.0f));
		mPaintOtherZonePercentText.setTextSize(sizePx * (ZONE_PERCENT_TEXT_SIZE_PERCENT/100.0f));

		if(mIsWatchLayout) {
			mPaintCaloriesBurnedText.setTextSize(sizePx * (CALORIES_BURNED_TEXT_SIZE_PERCENT_WATCH / 100.0f));
			mSpaceBelowCurRateText = mCanvasDiameter * (SPACE_BELOW_CUR_RATE_TEXT_PERCENT_WATCH / 100.0f);
		} else {
			mPaintCaloriesBurnedText.setTextSize(sizePx * (CALORIES_BURNED_TEXT_SIZE_PERCENT / 100.0f));
			mSpaceBelowCurRateText = mCanvasDiameter * (SPACE_BELOW_CUR_RATE_TEXT_PERCENT / 100.0f);
		}

		mPaintEnergyUnitsText.setTextSize(sizePx * (CALORIES_BURNED_UNITS_TEXT_SIZE_PERCENT / 100.0f));
		mSpaceBelowCalsBurnedText = mCanvasDiameter * (SPACE_BELOW_CALORIES_BURNED_PERCENT / 100.0f);

		mRoundedCornerRadius = mCanvasDiameter * (BACKGROUND_ROUNDED_CORNER_PERCENT / 100.0f);

		// Order matters: the heart, free-mode text and calories all read mCurRateTextRect, and the
		// units read mCaloriesBurnedTextRect.
		calcPiePiecePercentTextDimensions();

		calcCurRateTextDimensions();

		calcHeartDimensions();

		calcCaloriesBurnedTextDimensions();

		calcUnitsTextDimensions();

		// In watch layout mFreeModeTextRect is left as it was last computed.
		if(!mIsWatchLayout) {
			calcFreeModeTextDimensions();
		}
	}

	private void calcFreeModeTextDimensions() {

		// Only the call's side effect is used; the measured bounds are replaced by the
		// current-rate rect's size, and top = 0 puts the baseline at the centre.
		mPaintFreeModeText.getTextBounds(mFreeModeText, 0, mFreeModeText.length(), mFreeModeTextRect);

		// Calculate based on current rate string, as that is what will be centered
		final int width = mCurRateTextRect.width();
		final int height = mCurRateTextRect.height();

		// Center the text horizontally and vertically
		mFreeModeTextRect.left = 0; // Center already
		mFreeModeTextRect.right = width + mFreeModeTextRect.left;
		mFreeModeTextRect.top = 0;
		mFreeModeTextRect.bottom = height + mFreeModeTextRect.top;
	}

	private void calcCurRateTextDimensions() {

		final int maxNumberLength = 100;
		String maxSizeNumStub = "";
		// The text is measured from a stub with the same digit count as the rate, not from the
		// rate itself. For example, 75 measures "00" and 208 measures "100". A negative rate
		// leaves the stub empty and the bounds zero.
		if(mCurRate >= maxNumberLength) {
			maxSizeNumStub = "100";
		} else if(mCurRate >= 10) {
			maxSizeNumStub = "00"; // For centering consistency
		} else if(mCurRate >= 0) {
			maxSizeNumStub = "0";
		}

		mPaintCurRateText.getTextBounds(maxSizeNumStub, 0, maxSizeNumStub.length(), mCurRateTextRect);

		final int width = mCurRateTextRect.width();
		final int height = mCurRateTextRect.height();
		mCurRateTextRect.left = 0;
		mCurRateTextRect.right = width + mCurRateTextRect.left;


		// In watch layout the baseline drops half the text height below centre, so the digits
		// straddle the centre. Otherwise the baseline sits exactly at the centre.
		if(mIsWatchLayout) {
			// Centered vertically
			mCurRateTextRect.top = height / 2;
			mCurRateTextRect.bottom = height + mCurRateTextRect.top;
		} else {

			mCurRateTextRect.top = 0;
			mCurRateTextRect.bottom = height + mCurRateTextRect.top;
		}
	}

	private void calcHeartDimensions() {

		// Base on text height? Just reuse the bounds of curRate
		final int sizePx = (int)(mCurRateTextRect.height() * (HEART_IMAGE_PERCENT_OF_CUR_RATE_TEXT_HEIGHT / 100.0f));


		// Shifts the heart left by an extra 10% of its half-width. With sizePx 50, -25 + -2.5 =
		// -27.5 truncates to -27, so it spans -27 to 23.
		final float widthOffCenterPercent = 10.0f;

		final int widthOffCenter = (int)((-(sizePx/2)) + ((widthOffCenterPercent/100.0f)*(-(sizePx/2))));

		final float spaceBelowHeart = mIsWatchLayout ? 1.5f : 1.2f; // Spacing as multiplier of heart image height
		final int space = (int)(spaceBelowHeart * sizePx);

		// The baseline is at top, so the digits reach up to top - height. The heart is placed
		// above that, separated by the gap.
		final int top =  mCurRateTextRect.top - mCurRateTextRect.height() - space;

		for (int i = 0; i < mHeartImages.length; i++) {
			mHeartImages[i].setBounds(widthOffCenter, top, widthOffCenter + sizePx, top + sizePx);
		}
	}

	private void calcCaloriesBurnedTextDimensions() {

		final String calValue = Integer.toString(mCaloriesBurned);

		mPaintCaloriesBurnedText.getTextBounds(calValue, 0, calValue.length(), mCaloriesBurnedTextRect);

		final int width = mCaloriesBurnedTextRect.width();

		mCaloriesBurnedTextRect.left = 0;
		mCaloriesBurnedTextRect.right = width + mCaloriesBurnedTextRect.left;
		// The calories baseline sits mSpaceBelowCurRateText below the rate's baseline.
		mCaloriesBurnedTextRect.top = mCurRateTextRect.top + (int)mSpaceBelowCurRateText;
		mCaloriesBurnedTextRect.bottom = mCaloriesBurnedTextRect.top + mCaloriesBurnedTextRect.height();
	}

	private void calcPiePiecePercentTextDimensions() {

		final int d = mPieInnerRadius + mPieMaxThickness;

		for (final WorkoutZoneInfo z : mWorkoutZoneInfoMap.values()) {

			// Just measure the current value
			final String percentText = String.format("%d%%", z.getValue());
			final Rect rect = z.getPercentTextRect();

			mPaintOtherZonePercentText.getTextBounds(percentText, 0, percentText.length(), rect);

			final int width = rect.width();
			final int height = rect.height();

			// At 1080 px the outer radius is 535. FITNESS (66, 20) lands at x 353 and y 107 plus
			// half the text height, which centres the label vertically on that point. Both label
			// paints share one text size, so measuring with one serves both.
			rect.left = (int)((z.getTextXOffCenterPercent()/100.0f) * d);
			rect.right = width + rect.left;
			rect.top = (int)((z.getTextYOffCenterPercent()/100.0f) * d) + (height/2);
			rect.bottom = rect.top + height;
		}
	}

	private void calcUnitsTextDimensions() {

		// Calculate the size of units text
		mPaintEnergyUnitsText.getTextBounds(mEnergyUnitsText, 0, mEnergyUnitsText.length(), mEnergyUnitsTextRect);

		// At a text size of 100x40, the pill is 130x56.
		final int backgroundWidth = (int)((float)mEnergyUnitsTextRect.width() * ENERGY_UNITS_TEXT_SIZE_WIDTH_MULTIPLIER_FOR_BACKGROUND);
		final int backgroundHeight = (int)((float)mEnergyUnitsTextRect.height() * ENERGY_UNITS_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND);

		mEnergyUnitsBackgroundRect.left = -(backgroundWidth / 2);
		mEnergyUnitsBackgroundRect.right = backgroundWidth + mEnergyUnitsBackgroundRect.left;
		// The pill starts below the calories text, after both the rate gap and the calories gap.
		mEnergyUnitsBackgroundRect.top = mCaloriesBurnedTextRect.bottom + mSpaceBelowCurRateText + mSpaceBelowCalsBurnedText;
		mEnergyUnitsBackgroundRect.bottom = mEnergyUnitsBackgroundRect.top + backgroundHeight;

		final int width = mEnergyUnitsTextRect.width();
		final int height = mEnergyUnitsTextRect.height();
		final int topOffset = (backgroundHeight-height)/2;

		// Align text below the cal burned text
		mEnergyUnitsTextRect.left = 0;
		mEnergyUnitsTextRect.right = width + mEnergyUnitsTextRect.left;
		// The same offsets as the pill, truncated to int, then shifted by topOffset to centre
		// vertically and by height to reach the baseline. With height 40 and a pill of 56,
		// topOffset is 8.
		mEnergyUnitsTextRect.top = mCaloriesBurnedTextRect.bottom + (int)mSpaceBelowCurRateText + (int)mSpaceBelowCalsBurnedText + height + topOffset;
		mEnergyUnitsTextRect.bottom = mEnergyUnitsTextRect.top + height;
	}

	/**
	 * pieDiameter is the view size minus padding on both sides. For a 1080 px
	 * view, padding is 5, pieDiameter 1070, mPieMaxThickness 321 and mPieInnerRadius 535 - 321 =
	 * 214. The ring therefore runs from 214 out to 535, the full outer radius.
	 */
	private void calcPieDimensions() {
		// At 1080 px: 540 * 0.01 = 5.4, truncated to 5.
		final int padding = (int)(((float)(mCanvasDiameter / 2)) * (DEFAULT_OUTER_PADDING_PERCENT/100.0f));

		final int pieDiameter = mCanvasDiameter - (padding*2);
		mPieMaxThickness = (int)(((float)pieDiameter) * (PIE_MAX_THICKNESS_PERCENT/100.0f));
		mPieInnerRadius = (pieDiameter / 2) - mPieMaxThickness;

		// Bounds of the background ring
		int d = mPieInnerRadius + (mPieMaxThickness / 2);
		// The background band is drawn at mid-thickness with the full max stroke, so it covers the
		// whole ring.
		mRectBackgroundPie = new RectF(-d, -d, d, d);
	}

	private int getMeasurement(final int spec) {
		int specMode = MeasureSpec.getMode(spec);
		int specSize = MeasureSpec.getSize(spec);

		// For AT_MOST and EXACTLY specs alike, the spec size is returned as it stands.
		return specMode == MeasureSpec.UNSPECIFIED ? MIN_VIEW_MEASUREMENT : specSize;
	}

}

/*
 * Draws a circular heart-rate display: up to four concentric arcs (a full background track plus
 * max, current and average rate), with the current rate or intensity and a heart icon at the
 * centre, the zone label above, and either calories with an energy-unit badge or active and
 * wall-clock time below. Callers push values through setWorkoutData, which stores them,
 * re-measures every text block and requests a redraw. onMeasure forces a square and derives ring
 * radii, stroke widths and text sizes from its side. Every rectangle is computed relative to the
 * view centre, and onDraw moves the canvas origin there before painting. SavedState carries the
 * workout values across instance-state save and restore.
 */
package co.lantavio.motifitshared.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import co.lantavio.motifitshared.R;
import co.lantavio.motifitshared.common.Utils;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneInfo;

import java.util.HashMap;
import java.util.Map;

public class HeartRateHaloView extends View {
	private static final String TAG = "HeartRateHaloView";

	/**
	 * Ring widths are percentages of the padded diameter and the gap between rings is a percentage
	 * of the full diameter; see calcRingDimensions.
	 */
	private final static float SMALL_RING_WIDTH_PERCENT = 2f;
	private final static float LARGE_RING_WIDTH_PERCENT = 6.5f;
	private final static float SPACE_BETWEEN_RINGS_PERCENT = 1f;

	/**
	 * Vertical gaps are percentages of the canvas diameter, with larger values for the watch
	 * layout.
	 */
	private final static float SPACE_ABOVE_CUR_RATE_TEXT_PERCENT = 4f;
	private final static float SPACE_ABOVE_CUR_RATE_TEXT_PERCENT_WATCH = 8f;

	private final static float SPACE_AFTER_CUR_RATE_PERCENT = 3f;

	private final static float SPACE_BELOW_CUR_RATE_TEXT_PERCENT = 5f;
	private final static float SPACE_BELOW_CUR_RATE_TEXT_PERCENT_WATCH = 8f;

	/**
	 * Text sizes in this block are percentages of the current-rate text size, not of the diameter.
	 */
	private final static float ACTIVE_TIME_TEXT_SIZE_PERCENT = 40f;
	private final static float SPACE_BELOW_ACTIVE_TIME_TEXT_PERCENT = 3f;

	private final static float CALORIES_BURNED_TEXT_SIZE_PERCENT = 39f;
	private final static float CALORIES_BURNED_UNITS_TEXT_SIZE_PERCENT = 24f;
	private final static float SPACE_AFTER_CALORIES_BURNED_PERCENT = 3f;

	private final static float ENERGY_UNITS_TEXT_SIZE_WIDTH_MULTIPLIER_FOR_BACKGROUND = 1.3f;
	private final static float ENERGY_UNITS_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND = 1.4f;

	private final static float ZONE_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND = 2f;
	private final static float ZONE_TEXT_SIZE_WIDTH_PADDING_FOR_BACKGROUND_PERCENT = 5f;

	private final static float BACKGROUND_ROUNDED_CORNER_PERCENT = 1f;

	private final static float DEFAULT_OUTER_PADDING_PERCENT = 1f;
	/**
	 * drawArc angles run clockwise from three o'clock, so -90 is twelve o'clock; arcs start half a
	 * degree past it and never sweep more than 359 degrees.
	 */
	private final static  float RING_START_ANGLE = -89.5f;
	private final static float RING_MAX_SWEEP_ANGLE = 359f;

	private final static float ZONE_TEXT_SIZE_PERCENT = 21;
	private final static float ZONE_TEXT_SIZE_PERCENT_WATCH = 25;
	private final static int ZONE_TEXT_MAX_LENGTH = 12;


	/**
	 * The current-rate text is 252 px on a 1080 px canvas and scales linearly, so a 540 px canvas
	 * gets 126 px.
	 */
	private final static float CUR_RATE_TEXT_SIZE_AT_1080 = 252f;
	private final static float CURRENT_TIME_TEXT_SIZE_PERCENT = 30f;

	/**
	 * Side length used for an axis whose measure spec is UNSPECIFIED.
	 */
	private final static int MIN_VIEW_MEASUREMENT = 100;

	/**
	 * Gradient stops for the current-rate ring, spread evenly round the sweep from its start; the
	 * background and avg/max palettes are derived from this array.
	 */
	private final static int[] COLORS_CURRENT_RING = {
			-13330213, -13330213, -13330213, -13330213, -13460014, -13720380,
			-13717836, -13715040, -13712500, -13710727, -13120407, -11350953, -9122747, -7091145, -4731865, -2438632,
			-932849, -934897, -937457, -940784, -943595, -1274341, -1604832, -1738716, -1806551, -1874898, -1876941,
			-1944521, -2011589, -2012611, -2012611, -2012611
	};

	/**
	 * The percentages used here are declared below, but they are compile-time constants, so their
	 * values are already in place when these arrays are built.
	 */
	private final static int[] COLORS_CURRENT_RING_BACKGROUND =
			createModifiedColorArray(COLORS_CURRENT_RING, HeartRateHaloView.BACKGROUND_RING_BRIGHTNESS_PERCENT, HeartRateHaloView.BACKGROUND_RING_ALPHA_PERCENT);
	private final static int[] COLORS_AVG_AND_MAX_RINGS =
			createModifiedColorArray(COLORS_CURRENT_RING, HeartRateHaloView.AVG_AND_MAX_RING_BRIGHTNESS_PERCENT, HeartRateHaloView.AVG_AND_MAX_RING_ALPHA_PERCENT);

	private final static float AVG_AND_MAX_RING_BRIGHTNESS_PERCENT = 170;
	private final static float AVG_AND_MAX_RING_ALPHA_PERCENT = 80;

	private final static float BACKGROUND_RING_BRIGHTNESS_PERCENT = 35;
	private final static float BACKGROUND_RING_ALPHA_PERCENT = 70;


	/**
	 * The heart icon is a square whose side is this percentage of the measured current-rate text
	 * height.
	 */
	private final static float HEART_IMAGE_PERCENT_OF_CUR_RATE_TEXT_HEIGHT = 65f;

	/**
	 * Takes a color array and creates a new color array that is a modified
	 * version of the original one. The brightness and alpha are modified.
	 * The original array is left unchanged.
	 *
	 * @param colorArray the array you want modified
	 * @param brightnessPercent the brightness percentage to apply to each color
	 * @param alphaPercent a number from 0 to 100 to change the alpha of each color to
	 * 
	 * @return the new modified color array
     */
	private static int[] createModifiedColorArray(int[] colorArray, float brightnessPercent, float alphaPercent) {
		// Each entry is rebuilt into a new array, so the shared source palette keeps its values.
		int[] result = new int[colorArray.length];

		for(int i = 0; i < colorArray.length; i++) {
			int color = colorArray[i];
			
			int origAlpha = Color.alpha(color);
			// Scales the existing alpha rather than setting it, so an opaque 255 at 70 percent
			// becomes (int) 178.5 = 178.
			int newAlpha = (int)(origAlpha * (alphaPercent/100));
			color = Utils.changeColorBrightness(color, brightnessPercent);
			// Discards whatever alpha the brightness change produced and puts the scaled alpha in
			// the top byte, keeping the RGB bits.
			color = (newAlpha << 24) | (color & 0x00ffffff);

			result[i] = color;
		}

		return result;
	}
	
	/**
	 * Side of the square view in pixels, set in onMeasure; it is 0 until the first measure, so
	 * text sizes computed earlier are 0.
	 */
	private int mCanvasDiameter;
	private Paint mPaintMaxRing;
	private Paint mPaintMaxRingAmbient;
	private int mWidthMaxRing;
	private int mInnerRadiusMaxRing;
	private RectF mRectMaxRing;

	private Paint mPaintCurRing;
	private Paint mPaintCurRingAmbient;
	private int mWidthCurRing;
	private int mInnerRadiusCurRing;
	private RectF mRectCurRing;

	private int mWidthAvgRing;
	private int mInnerRadiusAvgRing;
	private Paint mPaintAvgRing;
	private Paint mPaintAvgRingAmbient;
	private RectF mRectAvgRing;

	private Paint mPaintCurRingBackground;

	private Paint mPaintCurRateText;
	private Paint mPaintZoneText;
	private Paint mPaintCurrentTimeText;
	private Paint mPaintActiveTimeText;
	private Paint mPaintZoneBackground;
	private Paint mPaintCaloriesBurnedText;
	private Paint mPaintEnergyUnitsText;
	private Paint mPaintEnergyUnitsBackground;
	/**
	 * For the text rectangles below, left and top hold the x and baseline y passed to drawText,
	 * both relative to the view centre, and right and bottom are bookkeeping only.
	 */
	private Rect mCurRateTextRect;
	private RectF mZoneBackgroundRect;
	private Rect mZoneTextRect;
	private Rect mActiveTimeTextRect;
	private Rect mCurrentTimeTextRect;
	private Rect mCaloriesBurnedTextRect;
	private Rect mEnergyUnitsTextRect;
	private RectF mEnergyUnitsBackgroundRect;

	private String mEnergyUnitsText;

	private int mCaloriesBurned;
	private int mCurRate;
	private int mMaxRate;
	/**
	 * Heart rates mapped to the start and end of the ring; mDegreesPerBeat converts a rate above
	 * the start into sweep degrees.
	 */
	private int mRingStartHeartRate;
	private int mRingEndHeartRate;
	private int mAvgRate;
	private WorkoutZone mWorkoutZone;
	private int mActiveSeconds;
	/**
	 * Placeholder strings so the time texts can be measured before any data arrives.
	 */
	private String mStrActiveTime = "00:00:00";
	private String mStrCurrentTime = "12:00 PM";

	/**
	 * Frames of the beating-heart icon; mHeartImageIndex selects the one drawn and all frames
	 * share the same bounds.
	 */
	private Drawable[] mHeartImages;
	private int mHeartImageIndex;

	private float mDegreesPerBeat;
	private boolean mWorkoutStarted;
	private boolean mIsFreeMode;
	/**
	 * True until setWorkoutData is called with animate set, so the heart frame does not advance by
	 * default.
	 */
	private boolean mPauseAnimations = true;
	private boolean mIsAmbientMode = false;
	private boolean mIsWatchLayout;
	/**
	 * Display name and colour per zone, filled once in init; setWorkoutZoneNames edits the entries
	 * in place.
	 */
	private Map<WorkoutZone, WorkoutZoneInfo> mWorkoutZoneInfoMap;

	/**
	 * Layout gaps and corner radius in pixels, recomputed from mCanvasDiameter in
	 * calcTextDimensions.
	 */
	private float mSpaceAboveCurRateText;
	private float mSpaceBelowCurRateText;
	private float mSpaceBelowActiveTimeText;
	private float mRoundedCornerRadius;
	private float mZoneTextBackgroundWidthPadding;
	private int mIntensityPercent;

	private boolean mShowIntensity;
	private Context mContext;

	public HeartRateHaloView(Context context) {
		super(context);
		mContext = context;
		// Each constructor stores the context because setWorkoutData uses it to format the current
		// time.
		init();
	}

	public HeartRateHaloView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public HeartRateHaloView(Context context, AttributeSet attrs,   int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public void useWatchLayout() {
		// Takes effect on the next calcTextDimensions, which runs on the next measure or data
		// update.
		mIsWatchLayout = true;
	}

	public void setRingStartHeartRate(int rate) {
		// A rate is accepted only if non-negative; if the new range is not positive,
		// updateDegreesPerBeat keeps the previous scale.
		if(rate >= 0) {
			mRingStartHeartRate = rate;
			updateDegreesPerBeat();
		}
	}

	public void setRingEndHeartRate(int rate) {
		if(rate > 0) {
			mRingEndHeartRate = rate;
			updateDegreesPerBeat();
		}
	}

	/**
	 * Sets or replaces workout zone names with the specified names. Only the
	 * zones specified in the map will have their names changed.
	 * @param zoneNames
     */
	public void setWorkoutZoneNames(Map<WorkoutZone, String> zoneNames) {
		int textViewMaxLength = ZONE_TEXT_MAX_LENGTH;

		// Zones missing from the map and null names are skipped; other names are cut to
		// ZONE_TEXT_MAX_LENGTH characters, so a 15-character name keeps its first 12.
		for(Map.Entry<WorkoutZone, String> entry : zoneNames.entrySet()) {
			WorkoutZoneInfo zoneInfo = mWorkoutZoneInfoMap.get(entry.getKey());
			if(zoneInfo != null) {

				String name = entry.getValue();
				if(name != null){
					if(name.length() > textViewMaxLength) {
						name = name.substring(0, textViewMaxLength);
					}
					// The new name is drawn at once, but the zone background is only resized on
					// the next calcTextDimensions.
					zoneInfo.setName(name);
				}
			}
		}
	}

	public void setShowIntensity(boolean showIntensity) {
		// Switches the centre text between the intensity percentage and the heart rate, for both
		// drawing and the placeholder used to measure it.
		mShowIntensity = showIntensity;
	}

	public void setWorkoutData(boolean animate, int curHeartRate, int avgHeartRate, int maxHeartRate, int totalCaloriesBurned,  WorkoutZone workoutZone, int activeSeconds, boolean isFreeMode, int intensityPercent) {
		// Setting this flag is what enables the max, current and average arcs in drawRings, unless
		// free mode is on.
		mWorkoutStarted = true;
		mPauseAnimations = !animate;

		mCurRate = curHeartRate;

		mAvgRate = avgHeartRate;
		mMaxRate = maxHeartRate;

		mCaloriesBurned = totalCaloriesBurned;
		mWorkoutZone = workoutZone;

		mActiveSeconds = activeSeconds;
		mIsFreeMode = isFreeMode;

		// The time of day is captured at each data update, formatted with the device's time
		// settings, and is not refreshed in between.
		mStrCurrentTime = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
		mStrActiveTime = Utils.secondsToHHMMSS(mActiveSeconds);
		mIntensityPercent = intensityPercent;
		// The zone colour and all text bounds are refreshed before the heart frame advances and
		// the view is invalidated, so the next onDraw sees consistent layout.
		updateZoneInfo();
		calcTextDimensions();

		// Advances one frame per update, so with two frames the icon alternates on each call while
		// animations run.
		updateHeartAnimationFrame();

		this.invalidate();
	}

	public void setAmbientMode(boolean isAmbientMode) {
		mIsAmbientMode = isAmbientMode;
		// Anti-aliasing is turned off for text in ambient mode; ring paints are chosen separately
		// in drawRings.
		updateTextAntiAliasFlags(!isAmbientMode);
	}

	/**
	 * Turns on/off the anti-aliasing of the text. Anti-aliasing is turned off
	 * while the view is in ambient mode.
	 * @param enable true to turn anti aliasing on, false to turn it off
	 */
	private void updateTextAntiAliasFlags(boolean enable) {
		mPaintEnergyUnitsBackground.setAntiAlias(enable);
		mPaintEnergyUnitsText.setAntiAlias(enable);
		mPaintCaloriesBurnedText.setAntiAlias(enable);
		mPaintCurRateText.setAntiAlias(enable);
		mPaintZoneText.setAntiAlias(enable);
		mPaintCurrentTimeText.setAntiAlias(enable);
		mPaintActiveTimeText.setAntiAlias(enable);
	}

	public void pauseAnimations(boolean state) {
		mPauseAnimations = state;
	}

	private void updateZoneInfo() {
		// The zone background paint is only recoloured for a non-null zone; with no zone,
		// drawWorkoutZone draws nothing.
		if (mWorkoutZone != null) {
			WorkoutZoneInfo workoutZoneInfo = mWorkoutZoneInfoMap.get(mWorkoutZone);

			mPaintZoneBackground.setColor(workoutZoneInfo.getColor());
		}
	}

	private void initWorkoutZoneInfoMap(Resources resources) {
		mWorkoutZoneInfoMap = new HashMap<>();

		mWorkoutZoneInfoMap.put(WorkoutZone.WARM_UP,
				new WorkoutZoneInfo(resources.getString(R.string.workout_zone_warmup),
						resources.getColor(R.color.zoneWarmUpColor)));

		mWorkoutZoneInfoMap.put(WorkoutZone.FITNESS,
				new WorkoutZoneInfo(resources.getString(R.string.workout_zone_fitness),
						resources.getColor(R.color.zoneFitnessColor)));

		mWorkoutZoneInfoMap.put(WorkoutZone.ENDURANCE,
				new WorkoutZoneInfo(resources.getString(R.string.workout_zone_endurance),
						resources.getColor(R.color.zoneEnduranceColor)));

		mWorkoutZoneInfoMap.put(WorkoutZone.HARDCORE,
				new WorkoutZoneInfo(resources.getString(R.string.workout_zone_hardcore),
						resources.getColor(R.color.zoneHardCoreColor)));

		mWorkoutZoneInfoMap.put(WorkoutZone.RED_LINE,
				new WorkoutZoneInfo(resources.getString(R.string.workout_zone_red_line),
						resources.getColor(R.color.zoneRedLineColor)));
	}

    /**
     * Inits objects that need to be initialized
     */
	private void init() {
		// Order matters: the heart frames, zone map and every paint must exist before
		// calcTextDimensions runs below, because it measures with these paints and sets the heart
		// bounds.
		final Resources res = getResources();
		initHeartAnimation(res);
		initWorkoutZoneInfoMap(res);
		
		mWorkoutZone = null;

		mZoneTextRect= new Rect();

		mActiveTimeTextRect = new Rect();
		mCurrentTimeTextRect = new Rect();

		mZoneBackgroundRect= new RectF();

		mCurRateTextRect = new Rect();

		mCaloriesBurnedTextRect = new Rect();

		mEnergyUnitsTextRect = new Rect();
		mEnergyUnitsBackgroundRect = new RectF();

		mEnergyUnitsText = res.getString(R.string.energy_units);

		// Rotates the sweep gradients so that they start at the top of the ring
		Matrix matrix = new Matrix();
		matrix.reset();
		// The shaders are centred at (0, 0), which matches the canvas origin after onDraw moves it
		// to the view centre.
		matrix.preRotate(270, 0, 0);

		SweepGradient maxRingGradientShader = new SweepGradient(0, 0, COLORS_AVG_AND_MAX_RINGS, null);
		maxRingGradientShader.setLocalMatrix(matrix);

		mPaintMaxRing = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintMaxRing.setStyle(Paint.Style.STROKE);
		mPaintMaxRing.setShader(maxRingGradientShader);
		
		// Ambient ring paints have a flat grey colour and no anti-alias flag, in contrast to the
		// gradient paints.
		mPaintMaxRingAmbient = new Paint();
		mPaintMaxRingAmbient.setStyle(Paint.Style.STROKE);
		mPaintMaxRingAmbient.setColor(Color.GRAY);


		SweepGradient curRingBackgroundGradientShader =
				new SweepGradient(0, 0, COLORS_CURRENT_RING_BACKGROUND, null);
		curRingBackgroundGradientShader.setLocalMatrix(matrix);

		mPaintCurRingBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurRingBackground.setStyle(Paint.Style.STROKE);
		mPaintCurRingBackground.setShader(curRingBackgroundGradientShader);

		SweepGradient curRingGradientShader = new SweepGradient(0, 0, COLORS_CURRENT_RING, null);
		curRingGradientShader.setLocalMatrix(matrix);

		mPaintCurRing = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurRing.setStyle(Paint.Style.STROKE);
		mPaintCurRing.setShader(curRingGradientShader);
		
		
		mPaintCurRingAmbient = new Paint();
		mPaintCurRingAmbient.setStyle(Paint.Style.STROKE);
		mPaintCurRingAmbient.setColor(Color.LTGRAY);

		SweepGradient avgRingGradientShader = new SweepGradient(0, 0,COLORS_AVG_AND_MAX_RINGS,null);
		avgRingGradientShader.setLocalMatrix(matrix);

		mPaintAvgRing = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAvgRing.setStyle(Paint.Style.STROKE);
		mPaintAvgRing.setShader(avgRingGradientShader);

		mPaintAvgRingAmbient = new Paint();
		mPaintAvgRingAmbient.setStyle(Paint.Style.STROKE);
		mPaintAvgRingAmbient.setColor(Color.GRAY);

		mPaintCurRateText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurRateText.setColor(Color.WHITE);
		mPaintCurRateText.setTextAlign(Paint.Align.LEFT);

		
		mPaintZoneText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintZoneText.setColor(Color.WHITE);
		mPaintZoneText.setTextAlign(Paint.Align.CENTER);

		mPaintCurrentTimeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCurrentTimeText.setColor(Color.WHITE);
		mPaintCurrentTimeText.setTextAlign(Paint.Align.CENTER);

		mPaintActiveTimeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintActiveTimeText.setColor(Color.WHITE);
		mPaintActiveTimeText.setTextAlign(Paint.Align.CENTER);

		mPaintZoneBackground = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaintCaloriesBurnedText= new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintCaloriesBurnedText.setColor(Color.WHITE);
		mPaintCaloriesBurnedText.setTextAlign(Paint.Align.LEFT);

		mPaintEnergyUnitsText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintEnergyUnitsText.setColor(Color.BLACK);
		mPaintEnergyUnitsText.setTextAlign(Paint.Align.LEFT);

		mPaintEnergyUnitsBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintEnergyUnitsBackground.setColor(res.getColor(R.color.burnUnitsBackgroundColor));

		//default values for ring min and max
		mRingStartHeartRate = 60;
		mRingEndHeartRate = 220;
		updateDegreesPerBeat();
		calcTextDimensions();

		if(isInEditMode()) {
			// Only runs in the layout editor, where it fills the view with sample values through
			// the public setters.
			createFakeDataForEditorPreview();
		}
	}

	/**
	 * Creates fake data to show us what this View looks like in the editor.
	 */
	private void createFakeDataForEditorPreview() {
		setRingStartHeartRate(90);
		setRingEndHeartRate(180);
		// Range 90 to 180 gives 4 degrees per beat, so the 208 and 200 rates in this sample clamp
		// to a 359-degree sweep.
		setWorkoutData(true, 208, 180, 200, 1425, WorkoutZone.RED_LINE, -1, false, 32);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Only the values copied here survive; the intensity flag, active seconds, heart frame and
		// custom zone names are not stored in the parcel.
		SavedState ss = new SavedState(superState);

		ss.WorkoutStarted = mWorkoutStarted;
		ss.RingEndHeartRate = mRingEndHeartRate;
		ss.RingStartHeartRate = mRingStartHeartRate;
		ss.CaloriesBurned = mCaloriesBurned;
		ss.CurRate = mCurRate;
		ss.MaxRate = mMaxRate;
		ss.AvgRate = mAvgRate;
		ss.Zone = mWorkoutZone;
		ss.IsFreeMode = mIsFreeMode;
		ss.IsAmbientMode = mIsAmbientMode;
		ss.IsWatchLayout = mIsWatchLayout;
		ss.StrCurrentTime = mStrCurrentTime;
		ss.StrActiveTime = mStrActiveTime;
		ss.IntensityPercent = mIntensityPercent;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// A state from another source is handed straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		mWorkoutStarted = ss.WorkoutStarted;
		// Fields are assigned directly, bypassing the setters, so the degrees-per-beat scale is
		// recomputed below.
		mRingEndHeartRate = ss.RingEndHeartRate;
		mRingStartHeartRate= ss.RingStartHeartRate;
		mCaloriesBurned= ss.CaloriesBurned;
		mCurRate = ss.CurRate;
		mMaxRate = ss.MaxRate;
		mAvgRate = ss.AvgRate;
		mWorkoutZone = ss.Zone;
		mIsFreeMode = ss.IsFreeMode;
		mIntensityPercent = ss.IntensityPercent;
		mStrActiveTime = ss.StrActiveTime;
		mStrCurrentTime = ss.StrCurrentTime;
		mIsWatchLayout = ss.IsWatchLayout;
		// Called through the setter so the text anti-alias flags match the restored ambient state.
		setAmbientMode(ss.IsAmbientMode);
		updateZoneInfo();
		updateDegreesPerBeat();
		// Re-measures text with the restored strings and layout flag; ring geometry comes from
		// onMeasure.
		calcTextDimensions();
	}


    /**
     * Draws the rings and texts, centered in the canvas
     * @param canvas
     */
	@Override
	protected void onDraw(Canvas canvas) {
		// Integer halving puts the origin at the centre, so every rect computed around (0, 0)
		// lands centred in the square view.
		canvas.translate(mCanvasDiameter /2, mCanvasDiameter /2);

		drawRings(canvas);

		drawCurrentHeartRate(canvas);
		drawWorkoutZone(canvas);

		// The watch layout shows active time and clock time below the rate; otherwise the calories
		// row with its unit badge is shown.
		if(mIsWatchLayout) {
			drawActiveTime(canvas);
			drawCurrentTime(canvas);
		} else {
			drawCaloriesBurned(canvas);
			drawEnergyUnits(canvas);
		}
	}

	/**
	 * Updates the current heart image frame showing us the heart beating
	 */
	private void updateHeartAnimationFrame() {
		if (!mPauseAnimations) {
			mHeartImageIndex++;
			// Wraps back to the first frame after the last, cycling through mHeartImages.
			if (mHeartImageIndex >= mHeartImages.length) {
				mHeartImageIndex = 0;
			}
		}
	}

	/**
	 * Inits frame animation for heart beating
	 * @param res
     */
	private void initHeartAnimation(Resources res) {
		mHeartImages = new Drawable[2];
		mHeartImages[0] = res.getDrawable(R.mipmap.ic_favorite_white_48dp);
		mHeartImages[1] = res.getDrawable(R.mipmap.ic_favorite_light_gray_48dp);

		mHeartImageIndex = 0;
	}

	private void drawCurrentHeartRate(Canvas canvas) {
		// Shown when the chosen value is zero or negative.
		String strRate = "--";
		if (mShowIntensity) {
			if(mIntensityPercent > 0) {
				strRate = String.format("%s%%", mIntensityPercent);
			}
		} else {
			if(mCurRate> 0){
				strRate= Integer.toString(mCurRate);
			}
		}
		// The y passed is the text baseline, which calcCurRateTextDimensions sets to half the text
		// height below the centre, so the digits sit vertically around the centre.
		canvas.drawText(strRate, mCurRateTextRect.left, mCurRateTextRect.top, mPaintCurRateText);

		// Drawn at the bounds set in calcCurRateTextDimensions, to the right of the rate text.
		mHeartImages[mHeartImageIndex].draw(canvas);
	}

	private void drawWorkoutZone(Canvas canvas) {
		if (mWorkoutZone != null) {

			if (!mIsAmbientMode) {
				// The coloured rounded background is skipped in ambient mode, leaving only the
				// label.
				canvas.drawRoundRect(mZoneBackgroundRect, mRoundedCornerRadius, mRoundedCornerRadius, mPaintZoneBackground);
			}

			// The zone paint is centre-aligned and the x is 0, so the label is centred
			// horizontally whatever its width.
			canvas.drawText(mWorkoutZoneInfoMap.get(mWorkoutZone).getName(), mZoneTextRect.left, mZoneTextRect.top, mPaintZoneText);
		}
	}

	private void drawCaloriesBurned(Canvas canvas) {
		canvas.drawText(Integer.toString(mCaloriesBurned), mCaloriesBurnedTextRect.left, mCaloriesBurnedTextRect.top, mPaintCaloriesBurnedText);
	}

	private void drawEnergyUnits(Canvas canvas) {
		// The rounded badge is drawn first so the energy-unit text paints on top of it.
		canvas.drawRoundRect(this.mEnergyUnitsBackgroundRect, mRoundedCornerRadius, mRoundedCornerRadius, mPaintEnergyUnitsBackground);

		canvas.drawText(mEnergyUnitsText, mEnergyUnitsTextRect.left, mEnergyUnitsTextRect.top, mPaintEnergyUnitsText);
	}

	private void drawCurrentTime(Canvas canvas) {
		canvas.drawText(mStrCurrentTime, mCurrentTimeTextRect.left, mCurrentTimeTextRect.top, mPaintCurrentTimeText);
	}

	private void drawActiveTime(Canvas canvas) {
		canvas.drawText(mStrActiveTime, mActiveTimeTextRect.left, mActiveTimeTextRect.top, mPaintActiveTimeText);
	}

	private void drawRings(Canvas canvas) {
        if(!mIsAmbientMode) {
			// The full-length track is drawn first, so the coloured arcs paint over it; in ambient
			// mode it is left out.
			canvas.drawArc(mRectCurRing, RING_START_ANGLE, RING_MAX_SWEEP_ANGLE, false, mPaintCurRingBackground);
        }

		// In free mode or before any data, only the background track is drawn.
		if(mWorkoutStarted && !mIsFreeMode) {
			// Sweep is (rate minus ring start) beats times mDegreesPerBeat, at least half a beat
			// and at most 359 degrees. With 60 to 220 (2.25 degrees per beat), a max of 140 gives
			// 180 degrees, a max of 250 gives 427.5 and is capped at 359, and a rate below 60
			// shows a half-beat sliver.
			float maxRateAngle = mMaxRate - mRingStartHeartRate;
			if (maxRateAngle < 0.5f) maxRateAngle = 0.5f;
			if(!mIsAmbientMode) {
				canvas.drawArc(mRectMaxRing, RING_START_ANGLE, Math.min(maxRateAngle * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintMaxRing);
			} else {
				canvas.drawArc(mRectMaxRing, RING_START_ANGLE, Math.min(maxRateAngle * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintMaxRingAmbient);
			}

			float curRateAngle = mCurRate - mRingStartHeartRate;
			if (curRateAngle < 0.5f) curRateAngle = 0.5f;

			if(!mWorkoutStarted || mIsFreeMode) curRateAngle = RING_MAX_SWEEP_ANGLE;

			if(!mIsAmbientMode) {
				canvas.drawArc(mRectCurRing, RING_START_ANGLE, Math.min(curRateAngle * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintCurRing);
			} else {
				canvas.drawArc(mRectCurRing, RING_START_ANGLE, Math.min(curRateAngle * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintCurRingAmbient);
			}

			float avgRateAngle = mAvgRate - mRingStartHeartRate;
			if (avgRateAngle < .5f) avgRateAngle = 0.5f;
			if(!mWorkoutStarted || mIsFreeMode) avgRateAngle = RING_MAX_SWEEP_ANGLE;
			
			if(!mIsAmbientMode) {
				canvas.drawArc(mRectAvgRing, RING_START_ANGLE, Math.min(avgRateAngle * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintAvgRing);
			} else {
				canvas.drawArc(mRectAvgRing, RING_START_ANGLE, Math.min(avgRateAngle  * mDegreesPerBeat, RING_MAX_SWEEP_ANGLE), false, mPaintAvgRingAmbient);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Takes the smaller available side so the view is square; a parent that allows 400 by 600
		// gets 400 by 400.
		final int minSize = Math.min(getMeasurement(widthMeasureSpec), getMeasurement(heightMeasureSpec));
		mCanvasDiameter = minSize;
		setMeasuredDimension(minSize, minSize);

		// The outer padding is one percent of the radius, as an int: a 400 px canvas gets 2 px per
		// side and 396 px of ring space.
		int padding = (int)((mCanvasDiameter /2) * (DEFAULT_OUTER_PADDING_PERCENT /100));
		calcRingDimensions(mCanvasDiameter - (2* padding));
		// Ring geometry must be computed before the paint parameters, which read the radii and
		// widths.
		updateRingPaintParams();

		calcTextDimensions();
	}

	private void calcTextDimensions() {
		// All text sizes below follow from this one value, so they scale with the view size.
		float curRateTextSize = CUR_RATE_TEXT_SIZE_AT_1080 * (mCanvasDiameter / 1080f);

		mPaintCurRateText.setTextSize(curRateTextSize);

		if(mIsWatchLayout) {
			mPaintZoneText.setTextSize(curRateTextSize * (ZONE_TEXT_SIZE_PERCENT_WATCH / 100));
		} else {
			mPaintZoneText.setTextSize(curRateTextSize * (ZONE_TEXT_SIZE_PERCENT / 100));
		}

		mPaintActiveTimeText.setTextSize(curRateTextSize * (ACTIVE_TIME_TEXT_SIZE_PERCENT / 100));
		mPaintCurrentTimeText.setTextSize(curRateTextSize * (CURRENT_TIME_TEXT_SIZE_PERCENT / 100));
		mPaintCaloriesBurnedText.setTextSize(curRateTextSize * (CALORIES_BURNED_TEXT_SIZE_PERCENT / 100));
		mPaintEnergyUnitsText.setTextSize(curRateTextSize * (CALORIES_BURNED_UNITS_TEXT_SIZE_PERCENT / 100 ));

		if(mIsWatchLayout) {
			mSpaceAboveCurRateText =  mCanvasDiameter * (SPACE_ABOVE_CUR_RATE_TEXT_PERCENT_WATCH / 100);
			mSpaceBelowCurRateText = mCanvasDiameter * (SPACE_BELOW_CUR_RATE_TEXT_PERCENT_WATCH / 100);
		} else {
			mSpaceAboveCurRateText =  mCanvasDiameter * (SPACE_ABOVE_CUR_RATE_TEXT_PERCENT / 100);
			mSpaceBelowCurRateText = mCanvasDiameter * (SPACE_BELOW_CUR_RATE_TEXT_PERCENT / 100);
		}

		// The spacing values are set before the per-block calculations, which read them.
		mSpaceBelowActiveTimeText = mCanvasDiameter * (SPACE_BELOW_ACTIVE_TIME_TEXT_PERCENT/100);
		mRoundedCornerRadius = mCanvasDiameter * ( BACKGROUND_ROUNDED_CORNER_PERCENT / 100);
		mZoneTextBackgroundWidthPadding = mCanvasDiameter * ( ZONE_TEXT_SIZE_WIDTH_PADDING_FOR_BACKGROUND_PERCENT / 100);
		
		// Order matters: the zone, calories and active-time blocks are placed relative to the
		// current-rate rectangle, and the current-time block is placed below the active-time
		// block.
		calcCurRateTextDimensions();
		calcZoneTextDimensions();
		calcActiveTimeTextDimensions();
		calcCaloriesBurnedTextDimensions();
		calcCurrentTimeTextDimensions();
	}

	private void calcCurRateTextDimensions() {
		String curRateText = "";

		// Measuring a placeholder with the same digit count as the value keeps the block steady
		// until the digit count changes.
		if(mShowIntensity) {
			if(mIntensityPercent >= 100) {
				curRateText = "100%";
			} else if(mIntensityPercent >= 10) {
				curRateText = "00%";
			} else if(mIntensityPercent > 0) {
				curRateText = "0%";
			} else {
				curRateText = "0";
			}
		} else {
			if(mCurRate>= 100) {
				curRateText = "000";
			} else if(mCurRate>= 10) {
				curRateText = "00";
			} else if(mCurRate>= 0) {
				curRateText = "0";
			}
		}

		// Measuring placeholder text instead of the actual value prevents the text from "jumping around" when
		// the value changes but keeps its length. For example, going from 101 BPM to 188 BPM the text does not move.
		mPaintCurRateText.getTextBounds(curRateText, 0, curRateText.length(), mCurRateTextRect);

		int curRateTextWidth = mCurRateTextRect.width();
		int curRateTextHeight = mCurRateTextRect.height();

		int heartImageDimension = (int)((mCurRateTextRect.height()) * (HEART_IMAGE_PERCENT_OF_CUR_RATE_TEXT_HEIGHT / 100));
		int spaceAfterCurRate = (int)(mCanvasDiameter * (SPACE_AFTER_CUR_RATE_PERCENT /100));

		// Centres the rate text, gap and heart icon as one group. Example: text 200 wide and 90
		// high, gap 16, icon 58 gives left -137, text right 63, icon from 79 to 137, symmetric
		// about 0.
		mCurRateTextRect.left = -((curRateTextWidth + spaceAfterCurRate + heartImageDimension)/2);
		mCurRateTextRect.right= mCurRateTextRect.left + curRateTextWidth;
		// Stored as the baseline for drawText, half the text height below the centre.
		mCurRateTextRect.top = curRateTextHeight/2;
		mCurRateTextRect.bottom = mCurRateTextRect.top + curRateTextHeight;

		// ALL images are going to be the same dimensions:
		// The space after the current rate and the height and width will be
		// HEART_IMAGE_PERCENT_OF_CUR_RATE_TEXT_HEIGHT percent of the current
		// rate text size
		int left = mCurRateTextRect.right + spaceAfterCurRate;
		// The icon is centred vertically on the view centre, from -29 to 29 for a 58 px icon.
		int top = -heartImageDimension/2;
		int right = left + heartImageDimension;
		int bottom = top + heartImageDimension;

		// Every frame gets the same bounds, so switching frames never moves the icon.
		for(Drawable drawable : mHeartImages) {
			drawable.setBounds(left, top, right, bottom);
		}
	}

	private void calcZoneTextDimensions() {
		String zoneText = "";
		if (mWorkoutZone != null) {
			WorkoutZoneInfo workoutZoneInfo = mWorkoutZoneInfoMap.get(mWorkoutZone);
			// With no zone the empty string is measured, giving zero-size bounds.
			zoneText = workoutZoneInfo.getName();
		}

		mPaintZoneText.getTextBounds(zoneText, 0, zoneText.length(), mZoneTextRect);

		int zoneTextWidth = mZoneTextRect.width();
		int zoneTextHeight = mZoneTextRect.height();

		mZoneTextRect.left = 0;
		mZoneTextRect.right= zoneTextWidth;
		// The label baseline lies the rate text height plus the gap above the rate baseline,
		// raised by half the label height; mCurRateTextRect.height() is still the measured height
		// because top and bottom were moved together.
		mZoneTextRect.top =
				mCurRateTextRect.top - mCurRateTextRect.height()
						- (int)mSpaceAboveCurRateText - zoneTextHeight/2;
		mZoneTextRect.bottom = mZoneTextRect.top + zoneTextHeight;


		float zoneBackgndWidth = zoneTextWidth + mZoneTextBackgroundWidthPadding;
		// The background is twice the label height. If B is its bottom edge and h the label
		// height, its top is B-2h and the label spans roughly B-1.5h to B-0.5h, so the label is
		// centred inside it.
		float zoneBackgndHeight = zoneTextHeight * ZONE_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND;

		// The background is centred on x = 0, matching the centre-aligned label, with
		// mZoneTextBackgroundWidthPadding split between both sides.
		mZoneBackgroundRect.left = -(zoneBackgndWidth/2);
		mZoneBackgroundRect.right = mZoneBackgroundRect.left + zoneBackgndWidth;
		mZoneBackgroundRect.top =
				mCurRateTextRect.top - mCurRateTextRect.height() -
						mSpaceAboveCurRateText - zoneBackgndHeight;
		mZoneBackgroundRect.bottom = mZoneBackgroundRect.top + zoneBackgndHeight;
	}

	private void calcCaloriesBurnedTextDimensions() {
		String sCaloriesBurnedText = Integer.toString(mCaloriesBurned);

		mPaintCaloriesBurnedText.getTextBounds(
				sCaloriesBurnedText, 0, sCaloriesBurnedText.length(), mCaloriesBurnedTextRect);

		int caloriesBurnedTextWidth = mCaloriesBurnedTextRect.width();
		int caloriesBurnedTextHeight = mCaloriesBurnedTextRect.height();


		// The unit text is measured before it is positioned; its width and height drive the badge
		// size.
		mPaintEnergyUnitsText.getTextBounds(mEnergyUnitsText, 0, mEnergyUnitsText.length(), mEnergyUnitsTextRect);

		int energyUnitsTextWidth = mEnergyUnitsTextRect.width();
		int energyUnitsTextHeight = mEnergyUnitsTextRect.height();

		// The badge is 1.3 times the unit text width and 1.4 times its height, truncated to ints.
		int backgroundWidth = (int)(mEnergyUnitsTextRect.width() * ENERGY_UNITS_TEXT_SIZE_WIDTH_MULTIPLIER_FOR_BACKGROUND);
		int backgroundHeight = (int)(mEnergyUnitsTextRect.height() * ENERGY_UNITS_TEXT_SIZE_HEIGHT_MULTIPLIER_FOR_BACKGROUND);



		int spaceAfterCaloriesBurned = (int)(mCanvasDiameter * (SPACE_AFTER_CALORIES_BURNED_PERCENT /100));

		// Centres the calories number, gap and badge as one horizontal group around x = 0, as is
		// done for the rate row.
		mCaloriesBurnedTextRect.left = -((caloriesBurnedTextWidth + spaceAfterCaloriesBurned + backgroundWidth)/2);
		mCaloriesBurnedTextRect.right= mCaloriesBurnedTextRect.left + caloriesBurnedTextWidth;
		// The row top is the rate baseline plus the gap below it; the calories baseline is one
		// calories text height lower.
		mCaloriesBurnedTextRect.top = mCurRateTextRect.top + (int)mSpaceBelowCurRateText + caloriesBurnedTextHeight;

		// Centres the badge on the calories digits. With digits 40 high and a 35 px badge, the
		// offset is ceil(2.5) = 3, so the badge spans row top +3 to +38.
		float backgroundOffsetY = (float)Math.ceil((caloriesBurnedTextHeight - backgroundHeight) / 2.0f);


		mEnergyUnitsBackgroundRect.left = mCaloriesBurnedTextRect.right + spaceAfterCaloriesBurned;
	    mEnergyUnitsBackgroundRect.right = mEnergyUnitsBackgroundRect.left + backgroundWidth;
		mEnergyUnitsBackgroundRect.top = mCurRateTextRect.top + mSpaceBelowCurRateText + backgroundOffsetY;
		mEnergyUnitsBackgroundRect.bottom = mEnergyUnitsBackgroundRect.top + backgroundHeight;

		int txtOffsetY =  (caloriesBurnedTextHeight - energyUnitsTextHeight) / 2;

		// The unit paint is left-aligned, so the x is shifted by half the spare badge width to
		// centre the text in the badge.
		mEnergyUnitsTextRect.left = (int)mEnergyUnitsBackgroundRect.left + (backgroundWidth - energyUnitsTextWidth) / 2;
		mEnergyUnitsTextRect.right = mEnergyUnitsTextRect.left + energyUnitsTextWidth;
		// The unit baseline is raised by half the height difference, so shorter unit text sits
		// vertically centred against the calories digits.
		mEnergyUnitsTextRect.top = mCurRateTextRect.top + (int)mSpaceBelowCurRateText + caloriesBurnedTextHeight - txtOffsetY;
	}

	private void calcActiveTimeTextDimensions() {
		mPaintActiveTimeText.getTextBounds(mStrActiveTime, 0, mStrActiveTime.length(), mActiveTimeTextRect);

		int activeTimeTextWidth = mActiveTimeTextRect.width();
		int activeTimeTextHeight = mActiveTimeTextRect.height();

		
		mActiveTimeTextRect.left = 0;
		mActiveTimeTextRect.right= activeTimeTextWidth;
		// Placed below the rate baseline by mSpaceAboveCurRateText plus its own height; the paint
		// is centre-aligned at x = 0.
		mActiveTimeTextRect.top = mCurRateTextRect.top + (int)mSpaceAboveCurRateText + activeTimeTextHeight;
		mActiveTimeTextRect.bottom = mActiveTimeTextRect.top + activeTimeTextHeight;
	}

	private void calcCurrentTimeTextDimensions() {
		mPaintCurrentTimeText.getTextBounds(mStrCurrentTime, 0, mStrCurrentTime.length(), mCurrentTimeTextRect);

		int currentTimeTextWidth = mCurrentTimeTextRect.width();
		int currentTimeTextHeight = mCurrentTimeTextRect.height();

		mCurrentTimeTextRect.left = 0;
		mCurrentTimeTextRect.right= currentTimeTextWidth;
		// Depends on mActiveTimeTextRect, so it must be computed after
		// calcActiveTimeTextDimensions.
		mCurrentTimeTextRect.top = mActiveTimeTextRect.top + (int)mSpaceBelowActiveTimeText + currentTimeTextHeight;
		mCurrentTimeTextRect.bottom = mCurrentTimeTextRect.top + currentTimeTextHeight;
	}

	private void calcRingDimensions(int availableSpace) {
		// The gap uses the full diameter but the widths use the padded space. For 400 px with 396
		// available: gap 4, max ring width 7, inner radii 191 for max, 162 for current (width 25)
		// and 151 for average (width 7).
		int spaceBetweenRings= (int)(mCanvasDiameter * (SPACE_BETWEEN_RINGS_PERCENT /100));

		mWidthMaxRing = (int) (availableSpace * (SMALL_RING_WIDTH_PERCENT /100));
		
		mInnerRadiusMaxRing = (availableSpace / 2) - mWidthMaxRing;

		mWidthCurRing = (int) (availableSpace * (LARGE_RING_WIDTH_PERCENT /100));
		mInnerRadiusCurRing = mInnerRadiusMaxRing - spaceBetweenRings - mWidthCurRing;
		
		mWidthAvgRing = (int) (availableSpace * (SMALL_RING_WIDTH_PERCENT /100));
		mInnerRadiusAvgRing = mInnerRadiusCurRing - spaceBetweenRings - mWidthAvgRing;
	}

	private void updateRingPaintParams() {
		// A stroke is centred on its path, so the arc radius is the inner radius plus half the
		// width: 191 + 3 = 194 for the max ring, whose outer edge then stays within the 198 px
		// half of the available space.
		int mMaxRadiusMaxRing = mInnerRadiusMaxRing + (mWidthMaxRing /2);
		
		mRectMaxRing = new RectF(-mMaxRadiusMaxRing, -mMaxRadiusMaxRing, mMaxRadiusMaxRing, mMaxRadiusMaxRing);
		mPaintMaxRing.setStrokeWidth(mWidthMaxRing);
		mPaintMaxRingAmbient.setStrokeWidth(mWidthMaxRing);
		
		int mMaxRadiusCurRing = mInnerRadiusCurRing + (mWidthCurRing/2);
		mRectCurRing = new RectF(-mMaxRadiusCurRing, -mMaxRadiusCurRing, mMaxRadiusCurRing, mMaxRadiusCurRing);
		mPaintCurRing.setStrokeWidth(mWidthCurRing);
		mPaintCurRingAmbient.setStrokeWidth(mWidthCurRing);
		
		// The background track shares the current ring's rectangle and width, so the current arc
		// covers it exactly.
		mPaintCurRingBackground.setStrokeWidth(mWidthCurRing);
		
		int mMaxRadiusAvgRing = mInnerRadiusAvgRing + (mWidthAvgRing/2);
		mRectAvgRing = new RectF(-mMaxRadiusAvgRing, -mMaxRadiusAvgRing, mMaxRadiusAvgRing, mMaxRadiusAvgRing);
		mPaintAvgRing.setStrokeWidth(mWidthAvgRing);
		mPaintAvgRingAmbient.setStrokeWidth(mWidthAvgRing);
	}

	private int getMeasurement(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int measurement = 0;

		// AT_MOST is treated like EXACTLY, so the view takes all the space it is offered.
		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				measurement = MIN_VIEW_MEASUREMENT;
				break;
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				measurement = specSize;
				break;
		}

		return measurement;
	}

	private void updateDegreesPerBeat() {
		// Only a positive span updates the scale; an end at or below the start leaves the previous
		// value, and 60 to 220 gives 360 / 160 = 2.25.
		if(mRingEndHeartRate - mRingStartHeartRate > 0) {
			mDegreesPerBeat = (360f / (mRingEndHeartRate - mRingStartHeartRate));
		}
	}

	/**
	 * Parcelable snapshot of the view's workout values; writeToParcel and the Parcel constructor
	 * must list the fields in the same order, or values are read into the wrong fields.
	 */
	private static class SavedState extends BaseSavedState {
		public boolean WorkoutStarted;
		public int RingEndHeartRate;
		public int RingStartHeartRate;

		public int CaloriesBurned;

		public int CurRate;
		public int MaxRate;
		public int AvgRate;
		public WorkoutZone Zone;
		public boolean IsFreeMode;

		public boolean IsAmbientMode;
		public boolean IsWatchLayout;
		public String StrActiveTime;
		public String StrCurrentTime;

		public int IntensityPercent;
		
		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Booleans travel as ints, 1 for true and 0 for false.
			WorkoutStarted = in.readInt() == 1;
			RingEndHeartRate = in.readInt();
			RingStartHeartRate = in.readInt();
			CaloriesBurned = in.readInt();
			CurRate = in.readInt();
			MaxRate = in.readInt();
			AvgRate= in.readInt();

			// The zone travels as its enum ordinal, with -1 for no zone, so the enum order must
			// match between write and read.
			int workoutZoneIndex = in.readInt();

			if(workoutZoneIndex >= 0) {
				Zone = WorkoutZone.values()[workoutZoneIndex];
			}

			IsFreeMode = in.readInt() == 1;

			IsAmbientMode = in.readInt() == 1;
			IsWatchLayout = in.readInt() == 1;

			StrActiveTime = in.readString();
			StrCurrentTime = in.readString();
			
			IntensityPercent = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(WorkoutStarted ? 1 : 0);
			out.writeInt(RingEndHeartRate);
			out.writeInt(RingStartHeartRate);
			out.writeInt(CaloriesBurned);

			out.writeInt(CurRate);
			out.writeInt(MaxRate);
			out.writeInt(AvgRate);

			if(Zone != null) {
				// An ordinal is written so the parcel holds only ints and strings for the zone.
				out.writeInt(Zone.ordinal());
			} else {
				out.writeInt(-1);
			}

			out.writeInt(IsFreeMode ? 1 : 0);
			
			out.writeInt(IsAmbientMode ? 1 : 0);
			out.writeInt(IsWatchLayout ? 1 : 0);

			out.writeString(StrActiveTime);
			out.writeString(StrCurrentTime);

			out.writeInt(IntensityPercent);
		}

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}

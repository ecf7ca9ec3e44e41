// Stands in for DelayedConfirmationView of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle that fills up over a countdown. start() runs the countdown on a Handler of the main
 * looper; when it ends the listener's onTimerFinished is called. A tap calls onTimerSelected.
 */
public class DelayedConfirmationView extends View {
    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private static final long TICK_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTimeMs = -1;
    private float progress;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTimeMs;
            progress = totalTimeMs <= 0 ? 1f : Math.min(1f, elapsed / (float) totalTimeMs);
            invalidate();
            if (progress >= 1f) {
                startTimeMs = -1;
                if (listener != null) {
                    listener.onTimerFinished(DelayedConfirmationView.this);
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    /**
     * Stroke width and colour are fixed here, and attrs go only to View. The Wear library's view
     * instead extends CircledImageView, so it also shows an image and takes its look from XML
     * attributes.
     */
    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(0xFF2196F3);
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    /** Starts the countdown from the beginning. */
    public void start() {
        handler.removeCallbacks(tick);
        startTimeMs = SystemClock.uptimeMillis();
        progress = 0f;
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onTimerSelected(this);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, -90f, 360f * progress, false, paint);
    }
}

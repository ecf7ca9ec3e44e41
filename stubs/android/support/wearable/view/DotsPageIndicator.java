// Stands in for DotsPageIndicator of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/** One dot per column of the pager's current row; the dot of the shown column is opaque. */
public class DotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private GridViewPager pager;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius, spacing and a white colour are fixed here, and attrs are only handed to View. The
     * Wear library's indicator takes its dot sizes and colours from XML attributes.
     */
    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 2.5f * density;
        spacing = 10f * density;
        paint.setColor(0xFFFFFFFF);
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        pager.addPageChangeCallback(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int dotCount() {
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getRowCount() == 0) {
            return 0;
        }
        return pager.getAdapter().getColumnCount(pager.getCurrentItem().y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dotCount() * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(spacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = dotCount();
        if (count == 0) {
            return;
        }
        Point current = pager.getCurrentItem();
        float startX = (getWidth() - count * spacing) / 2f + spacing / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == current.x ? 255 : 80);
            canvas.drawCircle(startX + i * spacing, y, radius, paint);
        }
    }
}

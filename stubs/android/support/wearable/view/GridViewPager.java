// Stands in for GridViewPager of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a GridPagerAdapter at a time, filling the pager. A horizontal swipe moves to the
 * next or previous column of the row, a vertical swipe to the next or previous row (column 0). Only
 * the shown page exists: the adapter destroys the old page when the pager moves on.
 */
public class GridViewPager extends ViewGroup {
    private final int touchSlop;
    private final List<Runnable> pageChangeCallbacks = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCurrentItem(row, column);
            notifyPageChanged();
        }
    };
    private GridPagerAdapter adapter;
    private int row;
    private int column;
    private Object currentObject;
    private int shownRow;
    private int shownColumn;
    private float downX;
    private float downY;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            if (currentObject != null) {
                this.adapter.startUpdate(this);
                this.adapter.destroyItem(this, shownRow, shownColumn, currentObject);
                this.adapter.finishUpdate(this);
                currentObject = null;
            }
        }
        this.adapter = adapter;
        row = 0;
        column = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        notifyPageChanged();
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    /** The shown page: x is the column, y the row. */
    public Point getCurrentItem() {
        return new Point(column, row);
    }

    /** Moves to the page at (row, column), kept inside the adapter's rows and columns. */
    public void setCurrentItem(int row, int column) {
        if (adapter == null || adapter.getRowCount() == 0) {
            return;
        }
        row = Math.max(0, Math.min(row, adapter.getRowCount() - 1));
        column = Math.max(0, Math.min(column, adapter.getColumnCount(row) - 1));
        if (currentObject != null && row == shownRow && column == shownColumn) {
            return;
        }
        this.row = row;
        this.column = column;
        populate();
        notifyPageChanged();
    }

    void addPageChangeCallback(Runnable callback) {
        pageChangeCallbacks.add(callback);
    }

    private void notifyPageChanged() {
        for (Runnable callback : pageChangeCallbacks) {
            callback.run();
        }
    }

    /**
     * Only the shown page is ever instantiated here; the Wear library's pager also keeps
     * neighbouring pages, as many as its offscreen page count sets.
     */
    private void populate() {
        adapter.startUpdate(this);
        if (currentObject != null) {
            adapter.destroyItem(this, shownRow, shownColumn, currentObject);
            currentObject = null;
        }
        if (adapter.getRowCount() > 0 && adapter.getColumnCount(row) > 0) {
            currentObject = adapter.instantiateItem(this, row, column);
            shownRow = row;
            shownColumn = column;
        }
        adapter.finishUpdate(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The page changes at once when the finger lifts, without the page following the finger or
        // any scroll animation, unlike the Wear library's pager, which scrolls with the drag.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) >= Math.abs(dy)) {
                setCurrentItem(row, column + (dx < 0 ? 1 : -1));
            } else if (Math.abs(dy) > touchSlop) {
                int newRow = row + (dy < 0 ? 1 : -1);
                if (newRow >= 0 && newRow < adapter.getRowCount()) {
                    setCurrentItem(newRow, 0);
                }
            }
        }
        return adapter != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}

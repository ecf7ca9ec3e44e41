// Stands in for GridPagerAdapter of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of a GridViewPager: rows, each with its own number of columns. */
public abstract class GridPagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Creates the page at (row, column) inside the container; returns the key object of the page. */
    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}

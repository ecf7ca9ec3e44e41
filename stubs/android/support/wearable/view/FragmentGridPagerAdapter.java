// Stands in for FragmentGridPagerAdapter of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

/**
 * A GridPagerAdapter whose pages are android.app.Fragments: each page's fragment is added to the
 * pager (found again by its tag when it already exists) and removed when the page goes away.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    public Fragment findExistingFragment(int row, int column) {
        return fragmentManager.findFragmentByTag(makeFragmentName(row, column));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int row, int column) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = findExistingFragment(row, column);
        if (fragment == null) {
            fragment = getFragment(row, column);
            curTransaction.add(container.getId(), fragment, makeFragmentName(row, column));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int column, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        curTransaction.remove((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((Fragment) object).getView();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    private static String makeFragmentName(int row, int column) {
        return "android:switcher:" + row + ":" + column;
    }
}

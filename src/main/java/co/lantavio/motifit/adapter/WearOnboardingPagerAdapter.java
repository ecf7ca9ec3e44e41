package co.lantavio.motifit.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import co.lantavio.motifit.fragments.WearOnboardingDoneFragment;
import co.lantavio.motifit.fragments.WearOnboardingSensorFragment;

/**
 * The watch's first-run pages, in one row: the body sensor permission, then the last page.
 */
public class WearOnboardingPagerAdapter extends FragmentGridPagerAdapter
{
    public WearOnboardingPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getFragment(int row, int column)
    {
        return column == 0 ? new WearOnboardingSensorFragment() : new WearOnboardingDoneFragment();
    }

    @Override
    public int getRowCount()
    {
        return 1;
    }

    @Override
    public int getColumnCount(int row)
    {
        return 2;
    }
}

package co.lantavio.motifit.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import co.lantavio.motifit.fragments.WearControlsFragment;
import co.lantavio.motifit.fragments.WearHaloFragment;
import co.lantavio.motifit.fragments.WearZoneFragment;

/**
 * The pages of the watch workout screen, in one row: heart rate halo, zones, pause/resume.
 */
public class WorkoutPagerAdapter extends FragmentGridPagerAdapter
{
    private final boolean isRound;

    public WorkoutPagerAdapter(FragmentManager fm, boolean isRound)
    {
        super(fm);
        this.isRound = isRound;
    }

    @Override
    public Fragment getFragment(int row, int column)
    {
        switch (column)
        {
            case 0:
                return new WearHaloFragment();
            case 1:
                return new WearZoneFragment();
            default:
                return WearControlsFragment.newInstance(isRound);
        }
    }

    @Override
    public int getRowCount()
    {
        return 1;
    }

    @Override
    public int getColumnCount(int row)
    {
        return 3;
    }
}

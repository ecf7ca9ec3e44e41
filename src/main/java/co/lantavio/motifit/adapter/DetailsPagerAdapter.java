/*
 * Supplies the three pages of a details pager: graph, zone chart and notes, in that order. Each
 * time the pager asks for a page, getItem builds a fresh fragment and also stores it in a field,
 * so the activity can reach the live page objects through the three getters.
 */
package co.lantavio.motifit.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import co.lantavio.motifit.fragments.DetailsGraphFragment;
import co.lantavio.motifit.fragments.DetailsNotesFragment;
import co.lantavio.motifit.fragments.DetailsZoneChartFragment;

public class DetailsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each field holds the fragment most recently built by getItem for its position. It stays null
     * until the pager has asked for that page.
     */
    private DetailsGraphFragment firstFragment;
    private DetailsZoneChartFragment secondFragment;
    private DetailsNotesFragment thirdFragment;

    public DetailsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                // A new instance is made on every call and replaces the stored one, so the getters
                // always return the latest page built.
                firstFragment = DetailsGraphFragment.newInstance();
                return firstFragment;
            case 1:
                secondFragment = DetailsZoneChartFragment.newInstance();
                return secondFragment;
            case 2:
                thirdFragment = DetailsNotesFragment.newInstance();
                return thirdFragment;
        }
        // Unreachable while getCount returns 3, because the pager only asks for positions 0 to 2.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * May return null if the pager has not yet requested position 0.
     */
    public DetailsGraphFragment getFirstFragment() {
        return firstFragment;
    }

    public DetailsZoneChartFragment getSecondFragment() {
        return secondFragment;
    }

    public DetailsNotesFragment getThirdFragment() {
        return thirdFragment;
    }
}

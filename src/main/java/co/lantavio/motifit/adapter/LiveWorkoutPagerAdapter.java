package co.lantavio.motifit.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import co.lantavio.motifit.fragments.WorkoutHeartRateFragment;
import co.lantavio.motifit.fragments.WorkoutZoneFragment;

/**
 * Adapter used to populate the pages of a workout's detail view
 */
public class DetailPagerAdapter extends FragmentPagerAdapter {
    /**
     * Only the heart-rate page receives the workout id; the zone page is created without it.
     */
    private final int workoutId;

    public DetailPagerAdapter(FragmentManager fragmentManager, int workoutId) {
        super(fragmentManager);
        this.workoutId = workoutId;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return WorkoutHeartRateFragment.newInstance(workoutId);
            case 1:
                return WorkoutZoneFragment.newInstance();
        }
        // Positions other than 0 and 1 yield null.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}

package co.lantavio.motifit.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import co.lantavio.motifit.fragments.WorkoutHeartRateFragment;
import co.lantavio.motifit.fragments.WorkoutZoneFragment;

/**
 * Adapter used to populate the pages of a live workout
 */
public class LiveWorkoutPagerAdapter extends FragmentPagerAdapter {
    /**
     * Only the heart-rate page receives the max heart rate; the zone page is created without it.
     */
    private final int maxHeartRate;

    public LiveWorkoutPagerAdapter(FragmentManager fragmentManager, int maxHeartRate) {
        super(fragmentManager);
        this.maxHeartRate = maxHeartRate;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return WorkoutHeartRateFragment.newInstance(maxHeartRate);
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

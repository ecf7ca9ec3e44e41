/*
 * Shows a month calendar in which each day with a workout carries a coloured dot for its
 * heart-rate zone, and tapping such a day opens that workout's details. onResume asks
 * WorkoutLoader for a minimal workout list and passes this fragment as the listener.
 * showWorkoutsMinimum turns each entry into a day record in dayInfoMap and asks the calendar to
 * redraw. The decorators added in onCreateView hold no data of their own and read dayInfoMap and
 * selectedDate each time they run, so they can be registered before any workouts arrive. The zone
 * calculator built in onActivityCreated must exist before results are processed.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.callback.HistoryListener;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.data.WorkoutDataMinimum;
import co.lantavio.motifit.data.WorkoutLoader;
import co.lantavio.motifit.data.WorkoutSummary;
import timber.log.Timber;
import co.lantavio.motifitshared.common.WorkoutZone;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarFragment extends Fragment implements HistoryListener, OnDateSelectedListener {

    /**
     * Host activity, set in onActivityCreated; onDateSelected uses it to open a workout's details.
     */
    private MainActivity mainActivity;
    /**
     * Null until onActivityCreated runs, which is why onResume checks it before asking for
     * workouts.
     */
    private UserDataManager settings;
    private WorkoutZoneCalculator zoneCalculator;
    private MaterialCalendarView calendarView;
    /**
     * Keyed by calendar day, so lookups rely on that type's equals and hashCode. The whole map is
     * refilled on each showWorkoutsMinimum call.
     */
    private Map<CalendarDay, WorkoutDay> dayInfoMap = new HashMap<>();
    /**
     * Day drawn in bold, larger text by the first decorator; reset to today on every onResume.
     */
    private CalendarDay selectedDate;

    //region Lifecycle

    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_calendar, container, false);

        calendarView = (MaterialCalendarView) layout.findViewById(R.id.calendarView);
        // single selection
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        // The calendar opens on the current month when the view is first built.
        calendarView.setCurrentDate(new Date());
        // The listener passed is this fragment, so taps on a day arrive in onDateSelected.
        calendarView.setOnDateChangedListener(this);

        // Decorators are added on each view creation. The calendar calls them for every day it
        // draws, and they then consult the current map.
        addZoneDecorators(getResources());

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        settings = mainActivity.getRepository();
        // Built from the stored formula whenever the activity is created. showWorkoutsMinimum needs
        // it, so zones can only be computed after this point.
        zoneCalculator = new WorkoutZoneCalculator(settings.getZoneStarts());
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.i("CF - enter");

        // track screen
        MotiFitApplication app = (MotiFitApplication) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        if (tracker != null) {
            tracker.setScreenName("CalendarFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        selectedDate = CalendarDay.today();

        // If onActivityCreated has not run, no load is requested and the calendar keeps whatever
        // dots it already had.
        if (settings != null) {
            // request a list of workouts; we will load them using a callback
            WorkoutLoader.loadMinimumWorkouts(this, getActivity().getContentResolver(), settings.getUsername(), zoneCalculator);
        }
    }

    //endregion

    //region Zone Decorators stuff

    private void addZoneDecorators(Resources resources) {
        // show the selected day in bold, larger text
        calendarView.addDecorator(new DayViewDecorator() {

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Compared with equals, so any CalendarDay for the same date matches, not only the
                // same object.
                return day.equals(selectedDate);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new StyleSpan(Typeface.BOLD));
                // 1.4f draws the day number 40% larger than normal.
                view.addSpan(new RelativeSizeSpan(1.4f));
            }
        });

        // add different coloured dots for each zone type
        calendarView.addDecorator(new ZoneDayDecorator(WorkoutZone.WARM_UP,
                resources.getColor(R.color.zoneWarmUpColor)));
        calendarView.addDecorator(new ZoneDayDecorator(WorkoutZone.FITNESS,
                resources.getColor(R.color.zoneFitnessColor)));
        calendarView.addDecorator(new ZoneDayDecorator(WorkoutZone.ENDURANCE,
                resources.getColor(R.color.zoneEnduranceColor)));
        calendarView.addDecorator(new ZoneDayDecorator(WorkoutZone.HARDCORE,
                resources.getColor(R.color.zoneHardCoreColor)));
        calendarView.addDecorator(new ZoneDayDecorator(WorkoutZone.RED_LINE,
                resources.getColor(R.color.zoneRedLineColor)));
    }

    //endregion

    //region UI Interaction

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

        // The selected flag is ignored. A day with no entry in the map gives null, so tapping an
        // empty day does nothing.
        WorkoutDay workoutInfo = dayInfoMap.get(date);
        if (workoutInfo != null) {
            // display details for the workout
            mainActivity.openDetails(workoutInfo.workoutId);
        }
    }

    //endregion

    //region HistoryListener methods

    @Override
    public void showWorkouts(List<WorkoutSummary> workouts) {
        // not used by this fragment
    }

    @Override
    public void showWorkoutsMinimum(List<WorkoutDataMinimum> workouts) {

        Timber.d("handleWorkoutDataMinimumSearchResults(). Num workouts = %s", workouts.size());

        // Clearing first removes dots for workouts no longer in the list; an empty list leaves the
        // calendar with no zone dots at all.
        dayInfoMap.clear();

        for (WorkoutDataMinimum w : workouts) {

            // The zone comes from the average heart rate alone, through the calculator built in
            // onActivityCreated.
            WorkoutZone zone = zoneCalculator.getZoneForHr(w.avgHeartRate);
            CalendarDay date = CalendarDay.from(w.startTime);

            // The day is the key, so two workouts on the same day overwrite each other. The one
            // later in the list wins, and only its zone and id are used for the dot and the tap.
            dayInfoMap.put(date, new WorkoutDay(w.workoutId, zone));
        }

        // update the calendar with the decorations
        calendarView.invalidateDecorators();
    }

    //endregion

    //region ZoneDayDecorator implementation

    private class ZoneDayDecorator implements DayViewDecorator {

        private final WorkoutZone zone;
        private final Drawable drawable;

        public ZoneDayDecorator(WorkoutZone zone, int color) {
            this.zone = zone;

            // The dot is an oval filled with the zone's colour.
            ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
            Paint p = shapeDrawable.getPaint();
            p.setColor(color);
            // The 10-pixel inset on every side shrinks the oval so it sits inside the day cell
            // rather than filling it.
            drawable = new InsetDrawable(shapeDrawable, 10);
        }

        @Override
        public boolean shouldDecorate(CalendarDay date) {
            WorkoutDay workoutDay = dayInfoMap.get(date);
            // Each of the five decorators matches only its own zone, so a day gets at most one
            // dot. A zone that equals none of the five gets no dot.
            return (workoutDay != null) && (workoutDay.zone == zone);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Per-day record holding the workout id opened on tap and the zone that picks the dot colour.
     */
    private class WorkoutDay {

        public final int workoutId;
        public final WorkoutZone zone;

        public WorkoutDay(int id, WorkoutZone zone) {
            this.workoutId = id;
            this.zone = zone;
        }
    }

    //endregion
}

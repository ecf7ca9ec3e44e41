/*
 * Callback that receives workout history, either as full summaries or as minimal workout records.
 */
package co.lantavio.motifit.callback;

import co.lantavio.motifit.data.WorkoutSummary;
import co.lantavio.motifit.data.WorkoutDataMinimum;

import java.util.List;

public interface HistoryListener {
    void showWorkouts(List<WorkoutSummary> workouts);
    void showWorkoutsMinimum(List<WorkoutDataMinimum> workouts);
}

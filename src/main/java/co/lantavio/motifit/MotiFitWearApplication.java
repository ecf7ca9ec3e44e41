package co.lantavio.motifit;

import android.app.Application;

import co.lantavio.motifit.callback.WorkoutListener;

public class MotiFitWearApplication extends Application
{
    /**
     * Runs once per process, before any activity of this app is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        a.a.a_2.a(new WorkoutListener());
    }
}

/*
 * Installs a Timber DebugTree at startup, so Timber calls anywhere log to logcat.
 */
package co.lantavio.motifit;

import android.app.Application;

import timber.log.Timber;

public class MotiFitWearApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
    }
}

package co.lantavio.motifit;

import com.parse.ParseReset;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Robolectric runs this in place of MotiFitApplication (same package, "Test" prefix) and creates
 * one per test in the same process. After each test it undoes what onCreate set up process-wide:
 * the Parse SDK's state and the planted log trees.
 */
public class TestMotiFitApplication extends MotiFitApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseReset.reset();
        Timber.uprootAll();
    }
}

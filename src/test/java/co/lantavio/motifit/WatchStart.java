/*
 * Starts the watch app from a launcher intent and follows the activities it opens, one at a time,
 * the way a device would bring each new one to the front. The main loop advances the main looper
 * in steps and switches to each activity the app starts. At the end it prints the visible texts of
 * the front screen and renders its view tree with native graphics into a PNG. The test asserts
 * nothing; its output is the printout and the image.
 */
package co.lantavio.motifit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.lantavio.motifit.activities.WearMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the watch app as its launcher would: WearMainActivity under MotiFitWearApplication on a
 * round watch screen. Activities that the app starts come to the front in turn. After a few
 * seconds it prints the texts on screen and saves a screenshot to target/watch-start.png.
 * Run with: mvn test -Dtest=WatchStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MotiFitWearApplication.class, qualifiers = "w240dp-h240dp-round")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WearMainActivity.class);
        ActivityController<? extends Activity> front = launch(launcher);

        // Thirty steps of 100 ms give three seconds of looper time, and each step takes at most
        // one started activity. A finishing front screen is destroyed; any other is paused and
        // stopped behind the new one.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (front.get().isFinishing()) {
                    front.destroy();
                } else {
                    front.pause().stop();
                }
                front = launch(next);
            }
        }

        // Whatever is in front after the last step is the screen that gets printed and drawn.
        Activity activity = front.get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The bitmap matches the decor view's laid-out size. Native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/watch-start.png");
        // Creates the target directory first, so the file can be written even on a clean checkout.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** An activity that finishes in onCreate goes no further, as on a device. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component, so every intent passed here
        // must name an explicit component.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished during create is not started, resumed or made visible.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /**
     * Walks the view tree depth first, skipping any subtree that is not shown. It prints every
     * TextView with text, which includes buttons.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

package co.lantavio.motifit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.hrmservice.HrmManager;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifitshared.common.UserSettings;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens: each change is kept by UserDataManager and reaches the service and the
 * next workout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserDataManager settings = ((MotiFitApplication) app).getDataManager();
    private ServiceController<HrmService> service;

    @Before
    public void emulator() {
        // HrmService offers its own fake sensors in an emulator.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void profileChangesAreSavedSentToTheServiceAndUsedByTheNextWorkout() throws Exception {
        ActivityController<UserSettingsActivity> controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        UserSettingsActivity screen = controller.get();
        assertEquals("150.0 lb", text(screen, R.id.txtSettingsWeight));

        screen.findViewById(R.id.radioSettingsFemale).performClick();
        screen.findViewById(R.id.chkSettingsMetric).performClick();
        assertEquals("68.0 kg", text(screen, R.id.txtSettingsWeight));
        screen.findViewById(R.id.txtSettingsWeight).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("80");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80.0 kg", text(screen, R.id.txtSettingsWeight));
        controller.pause().stop().destroy();

        UserDataManager stored = new UserDataManager(app);
        assertFalse(stored.isMetric());
        assertTrue(stored.isUsingKilograms());
        assertEquals(80.0, stored.getWeight(), 0.01);
        UserSettings sent = (UserSettings) lastBroadcast("co.lantavio.motifit.ACTION_UPDATE_USER_SETTINGS")
                .getSerializableExtra("co.lantavio.motifit.USER_SETTINGS");
        assertFalse(sent.IsMale);
        assertTrue(sent.IsMetric);
        assertEquals(80.0, sent.Weight, 0.01);

        startNextWorkout();
        try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI,
                new String[]{"UserIsMale", "UserWeight", "IsMetric"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(80.0, c.getDouble(1), 0.01);
            assertEquals(1, c.getInt(2));
        }
    }

    @Test
    public void profilePictureIsTakenPickedAndDeleted() throws Exception {
        // A logged-in user: the picture belongs to the profile kept on the Parse server.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        final ParseUser user = new ParseUser();
        user.setUsername("pictures" + System.nanoTime() + "@example.com");
        user.setPassword("secret1");
        user.signUp();
        UserProfile profile = settings.createUserData(user, "Runner");
        profile.save();
        profile.pin();
        settings.reloadLocalData();
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        Intent camera = choosePicture(screen, R.id.btnSettingsTakePicture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor(() -> settings.getPhoto() != null);
        assertTrue(((ImageView) screen.findViewById(R.id.imgSettingsUserPicture)).getDrawable() instanceof BitmapDrawable);

        choosePicture(screen, R.id.btnSettingsDeletePicture);
        assertNull(settings.getPhoto());

        Intent picker = choosePicture(screen, R.id.btnSettingsSelectPicture);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> settings.getPhoto() != null);
        waitFor(() -> ParseQuery.getQuery(UserProfile.class).whereEqualTo("parent", user).getFirst()
                .getParseFile("ProfilePicture") != null);
    }

    /** Taps the picture, then the dialog's button; returns the activity started for the result, if any. */
    private static Intent choosePicture(UserSettingsActivity screen, int button) {
        screen.findViewById(R.id.imgSettingsUserPicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * Starts a workout as the user does: the workout screen, a sensor (the service's steady fake
     * one), Start and the first workout type. Returns the start request handed to the service.
     */
    private Intent startNextWorkout() throws Exception {
        final WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class,
                new Intent(app, WorkoutActivity.class)).setup().get();
        final HrmManager manager = workout.getHrmManager();
        service = Robolectric.buildService(HrmService.class, new Intent(app, HrmService.class)).create().startCommand(0, 1);
        manager.start();
        // Connecting waits for the scan to have found the sensor.
        waitFor(() -> {
            manager.showError("Steady HRM");
            return manager.isSensorConnected();
        });
        final Button start = workout.findViewById(R.id.btnWorkoutStartOrPause);
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(WorkoutContentProvider.WORKOUTS_URI, null, null, null, null)) {
                return c.getCount() == 1;
            }
        });
        manager.finishWorkout();
        manager.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        return lastBroadcast("co.lantavio.motifit.ACTION_START_WORKOUT");
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError(action + " was not sent");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; the service's threads run in real time. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

/*
 * Robolectric tests that drive sign-up, login, password reset, profile save and fetch, and ACL
 * tightening against a live Parse server. Each outcome is checked both on screen and through raw
 * REST calls made by rest(). Each test makes a fresh account whose email carries
 * System.nanoTime(), so runs do not reuse a user. Network work ends some time after the taps that
 * start it, so results are polled with holds. Steps share the Parse current user, the local pin
 * store, the application's UserDataManager and its default preferences.
 */
package co.lantavio.motifit.cloud;

import static co.lantavio.motifit.Looping.holds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.LoginActivity;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.activities.SignupActivity;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * Account and profile against the Parse server that .ci/run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private MotiFitApplication app;

    @Before
    public void setUp() {
        app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        // Granted at install on a phone, as the manifest asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Creates an account directly through the Parse SDK, without the sign-up screen, using one
     * generated address as both username and email. signUp() blocks until the server answers and
     * leaves the user logged in, which is why several tests call ParseUser.logOut() right after.
     */
    static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        String email = "user" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        user.signUp();
        return user;
    }

    /** A REST call to the server with the given session, or none. */
    static JSONObject rest(String method, String path, JSONObject body, String sessionToken) throws Exception {
        // Paths are passed without a leading slash and are appended straight to the server URL
        // resource.
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YourParseApplicationIdStartYourParseApplicationIdEnd");
        c.setRequestProperty("X-Parse-Client-Key", "YourParseClientKeyStartYourParseClientKeyEnd");
        // With a null token the request carries no session and acts as an anonymous client. The
        // ACL test relies on this to check what outsiders can read.
        if (sessionToken != null) {
            c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        if (body != null) {
            // Output must be enabled before getOutputStream is called. The body goes out as UTF-8
            // JSON, and GET calls pass null so that no body is sent.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so error
        // responses are read from the error stream instead. The server sends those as JSON
        // carrying a "code" field.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes the whole body a single token, so next() returns all of it. An
        // empty body would throw NoSuchElementException.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }


    private UserDataManager signUpWithProfile(ParseUser user) throws Exception {
        // As SignupActivity does after the account is made.
        UserDataManager udm = app.getDataManager();
        // Creates the user's profile with the name "Runner", saves it to the server and pins it
        // locally. reloadLocalData runs last so that the manager picks up the pinned profile.
        UserProfile profile = udm.createUserData(user, "Runner");
        profile.save();
        profile.pin();
        udm.reloadLocalData();
        return udm;
    }

    private static String profileQuery(ParseUser user) throws Exception {
        // A URL-encoded where clause that matches UserData rows whose parent pointer is this
        // user's _User object.
        return "classes/UserData?where=" + URLEncoder.encode("{\"parent\":{\"__type\":\"Pointer\","
                + "\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}", "UTF-8");
    }

    @Test
    public void settingsSavedToServerAreReadBackByFetch() throws Exception {
        final ParseUser user = signUp();
        UserDataManager udm = signUpWithProfile(user);

        // After saving 181, the test polls the server for it, because saveSettings may return
        // before the write arrives there.
        udm.setWeight(181);
        udm.saveSettings();
        final String query = profileQuery(user);
        assertTrue(holds(() -> rest("GET", query, null, user.getSessionToken())
                .getJSONArray("results").getJSONObject(0).getDouble("Weight") == 181));
        // Another phone of the user changes the weight.
        String id = rest("GET", query, null, user.getSessionToken()).getJSONArray("results").getJSONObject(0).getString("objectId");
        rest("PUT", "classes/UserData/" + id, new JSONObject().put("Weight", 190), user.getSessionToken());

        // The fetch replaces the local 181 with the server's 190.
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));
        assertEquals(190, udm.getWeight(), 0.01);

        // Saved once more, after the fetch's own save: the other phone's profile below is the newest.
        udm.setWeight(185);
        udm.saveSettings();
        assertTrue(holds(() -> rest("GET", query, null, user.getSessionToken())
                .getJSONArray("results").getJSONObject(0).getDouble("Weight") == 185));
        // Another phone of the user made a profile of its own: this one takes it.
        rest("POST", "classes/UserData", new JSONObject().put("Weight", 175).put("parent", new JSONObject()
                .put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId())), user.getSessionToken());
        // The user now owns two UserData rows, one holding 185 and the newly posted one holding
        // 175. The fetch has to pick the later row, so the expected weight is 175.
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));
        assertEquals(175, udm.getWeight(), 0.01);
    }

    @Test
    public void aclsAreRestrictedToTheUser() throws Exception {
        ParseUser user = signUp();
        UserDataManager udm = signUpWithProfile(user);
        // The profile's objectId, used to rewrite its ACL and later to read it with no session.
        String profileId = rest("GET", profileQuery(user), null, user.getSessionToken()).getJSONArray("results").getJSONObject(0).getString("objectId");
        // A profile that an older version left readable by anyone.
        rest("PUT", "classes/UserData/" + profileId, new JSONObject("{\"ACL\":{\"*\":{\"read\":true},\""
                + user.getObjectId() + "\":{\"read\":true,\"write\":true}}}"), user.getSessionToken());
        // The profile is fetched first, so the local copy holds the public-read ACL just written
        // on the server before restrictAcls runs.
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));

        udm.restrictAcls();

        // 101 is Parse's object-not-found code. Without a session, neither the profile nor the
        // user can be read anymore.
        assertEquals(101, rest("GET", "classes/UserData/" + profileId, null, null).getInt("code"));
        assertEquals(101, rest("GET", "users/" + user.getObjectId(), null, null).getInt("code"));
        // The owner's own session must still be able to fetch the profile after the change.
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));
    }

    /** The phone start past its first run: MainActivity. */
    static Activity startMain() {
        MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the version string is stored before MainActivity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFS_APP_VERSION_STRING_APP", "1.3.5").commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** MainActivity's cloud sync thread has logged its end. */
    static boolean syncEnded() {
        // Looks for the exact log message in the debug log table. Any matching row means the sync
        // thread reached its end.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                WorkoutContentProvider.DEBUG_LOGS_URI, new String[]{"Message"},
                "Message=?", new String[]{"MA - sync with cloud end"}, null);
        return c.getCount() > 0;
    }

    /**
     * Fills a field with setText, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so a polled equals() check stays false
        // until a dialog appears.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Activity signUpScreen(String name, String email, String password) {
        Activity signup = Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().get();
        type(signup, R.id.input_name, name);
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, password);
        // The method returns right after the tap. The outcome arrives later, so callers poll for
        // it with holds.
        signup.findViewById(R.id.btn_signup).performClick();
        return signup;
    }

    @Test
    public void signUpCreatesAccountAndProfile() throws Exception {
        // The address mixes upper and lower case, and users/me is expected to return it in lower
        // case.
        String email = "New" + System.nanoTime() + "@Example.com";
        final Activity signup = signUpScreen("Robin", email, "secret1");

        // On success the screen finishes with RESULT_OK once the account and the profile exist.
        assertTrue(holds(signup::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email.toLowerCase(), rest("GET", "users/me", null, user.getSessionToken()).getString("email"));
        assertEquals("Robin", rest("GET", profileQuery(user), null, user.getSessionToken())
                .getJSONArray("results").getJSONObject(0).getString("profileName"));
    }

    @Test
    public void signUpRefusesBadEmailShortPasswordAndUsedEmail() throws Exception {
        // The address has no @ and the password has three characters. Both are expected to be
        // refused on the form, with no user logged in.
        Activity bad = signUpScreen("Robin", "robin.example.com", "abc");
        assertEquals(app.getString(R.string.error_invalid_email),
                ((TextInputLayout) bad.findViewById(R.id.txtSignupInputLayoutEmail)).getError());
        assertEquals(app.getString(R.string.error_invalid_password),
                ((TextInputLayout) bad.findViewById(R.id.txtSignupInputLayoutPassword)).getError());
        assertEquals(null, ParseUser.getCurrentUser());

        // The account is made directly and then logged out, so the screen's attempt runs with no
        // current user and meets an address that is already taken.
        ParseUser used = signUp();
        ParseUser.logOut();
        Activity again = signUpScreen("Robin", used.getEmail(), "secret1");
        assertTrue(holds(() -> app.getString(R.string.parse_error_account_exists).equals(dialogMessage())));
        assertTrue(!again.isFinishing());
    }

    /** From the drawer header: log in, then MainActivity shows the loaded profile. */
    @Test
    public void logInFromDrawerLoadsProfile() throws Exception {
        ParseUser user = signUp();
        signUpWithProfile(user);
        ParseUser.logOut();
        // A phone that has never held this account.
        ParseObject.unpinAll();
        app.getDataManager().reloadLocalData();
        Activity main = startMain();
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getHeaderView(0).findViewById(R.id.navDrawerProfileName).performClick();
        // The header tap starts LoginActivity for a result. Its intent is taken from the shadow
        // and used to build the login screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        final ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        final Activity login = screen.get();
        type(login, R.id.input_email, user.getEmail());
        type(login, R.id.input_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The phone is turned while the login runs.
        Configuration turned = new Configuration(login.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange may recreate the activity, so the finish is checked on screen.get(),
        // the current instance, and not on login.
        screen.configurationChange(turned);
        assertTrue(holds(() -> screen.get().isFinishing()));
        // The two activities are built separately, so the login's result is handed to MainActivity
        // by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        assertEquals("Runner", ((TextView) nav.getHeaderView(0).findViewById(R.id.navDrawerProfileName)).getText().toString());
        // Waits until the cloud sync that follows the login logs its end.
        assertTrue(holds(CloudAccountTest::syncEnded));
    }

    @Test
    public void logInWithWrongPasswordShowsError() throws Exception {
        ParseUser user = signUp();
        ParseUser.logOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        type(login, R.id.input_email, user.getEmail());
        type(login, R.id.input_password, "wrong-one");
        login.findViewById(R.id.btn_login).performClick();

        // A wrong password is expected to bring up the failed-login dialog while the screen stays
        // open.
        assertTrue(holds(() -> app.getString(R.string.parse_failed_login_email_or_pass).equals(dialogMessage())));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsResetMail() throws Exception {
        final ParseUser user = signUp();
        ParseUser.logOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        type(login, R.id.input_email, user.getEmail());
        // Only the email is typed, because the reset request needs nothing else.
        login.findViewById(R.id.link_forgot_password).performClick();

        // The server started from the checkout writes its mail to server/mail there.
        assertTrue(holds(() -> app.getString(R.string.password_reset_email_sent).equals(dialogMessage())));
        assertTrue(holds(() -> {
            // listFiles returns null while the directory does not exist. The loop guard allows for
            // that, so holds simply polls again.
            File[] mails = new File("server/mail").listFiles();
            for (int i = 0; mails != null && i < mails.length; i++) {
                // A mail counts when its text contains a To: line with this user's address.
                if (new String(Files.readAllBytes(mails[i].toPath()), "UTF-8").contains("To: " + user.getEmail())) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void invalidSessionOffersANewLogIn() throws Exception {
        ParseUser user = signUp();
        signUpWithProfile(user);
        // The session ends on the server, e.g. revoked from elsewhere.
        rest("POST", "logout", new JSONObject(), user.getSessionToken());

        // Starting with the dead session is expected to bring up the invalid-session dialog.
        Activity main = startMain();

        assertTrue(holds(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.parse_invalid_session), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog must leave no current user and lead to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ParseUser.getCurrentUser());
        Intent started;
        String last = null;
        // Drains every started intent and keeps the class of the last one that has an explicit
        // component, so intents without a component cannot hide the login screen.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            last = started.getComponent() != null ? started.getComponent().getClassName() : last;
        }
        assertEquals(LoginActivity.class.getName(), last);
        assertTrue(holds(CloudAccountTest::syncEnded));
    }
}

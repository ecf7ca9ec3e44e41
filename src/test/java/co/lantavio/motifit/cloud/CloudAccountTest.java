package co.lantavio.motifit.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.data.UserDataManager;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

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
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YourParseApplicationIdStartYourParseApplicationIdEnd");
        c.setRequestProperty("X-Parse-Client-Key", "YourParseClientKeyStartYourParseClientKeyEnd");
        if (sessionToken != null) {
            c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private UserDataManager signUpWithProfile(ParseUser user) throws Exception {
        // As SignupActivity does after the account is made.
        UserDataManager udm = app.getDataManager();
        UserProfile profile = udm.createUserData(user, "Runner");
        profile.save();
        profile.pin();
        udm.reloadLocalData();
        return udm;
    }

    private static String profileQuery(ParseUser user) throws Exception {
        return "classes/UserData?where=" + URLEncoder.encode("{\"parent\":{\"__type\":\"Pointer\","
                + "\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}", "UTF-8");
    }

    @Test
    public void settingsSavedToServerAreReadBackByFetch() throws Exception {
        final ParseUser user = signUp();
        UserDataManager udm = signUpWithProfile(user);

        udm.setWeight(181);
        udm.saveSettings();
        final String query = profileQuery(user);
        assertTrue(waitFor(() -> rest("GET", query, null, user.getSessionToken())
                .getJSONArray("results").getJSONObject(0).getDouble("Weight") == 181));
        // Another phone of the user changes the weight.
        String id = rest("GET", query, null, user.getSessionToken()).getJSONArray("results").getJSONObject(0).getString("objectId");
        rest("PUT", "classes/UserData/" + id, new JSONObject().put("Weight", 190), user.getSessionToken());

        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));
        assertEquals(190, udm.getWeight(), 0.01);
    }

    @Test
    public void aclsAreRestrictedToTheUser() throws Exception {
        ParseUser user = signUp();
        UserDataManager udm = signUpWithProfile(user);
        String profileId = rest("GET", profileQuery(user), null, user.getSessionToken()).getJSONArray("results").getJSONObject(0).getString("objectId");
        // A profile that an older version left readable by anyone.
        rest("PUT", "classes/UserData/" + profileId, new JSONObject("{\"ACL\":{\"*\":{\"read\":true},\""
                + user.getObjectId() + "\":{\"read\":true,\"write\":true}}}"), user.getSessionToken());
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));

        udm.restrictAcls();

        assertEquals(101, rest("GET", "classes/UserData/" + profileId, null, null).getInt("code"));
        assertEquals(101, rest("GET", "users/" + user.getObjectId(), null, null).getInt("code"));
        assertEquals(UserDataManager.FetchResult.OK, udm.fetchUserDataFromServer(user));
    }
}

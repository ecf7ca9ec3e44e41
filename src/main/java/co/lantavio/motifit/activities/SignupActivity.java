/*
 * Creates a new account from a name, email and password form, then stores a profile for it. A
 * click on the sign-up button runs attemptSignup. It checks the fields with validateInput,
 * disables the button, shows a progress dialog and signs a ParseUser up in the background, using
 * the lower-cased email as both username and email. On success a worker thread runs
 * onSignupSuccess, which saves and pins the profile built by the data manager and finishes with
 * RESULT_OK. Each failure goes through handleSignupError, which on the UI thread shows a message,
 * re-enables the button and deletes the user if one was created.
 */
package co.lantavio.motifit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.cloud.WorkoutCloudSync;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.helpers.AppHelper;

import timber.log.Timber;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SignupActivity extends AppCompatActivity {
    /**
     * Taken from MotiFitApplication in onCreate; it builds the profile object for a newly created
     * user.
     */
    private UserDataManager dataManager;
    private TextInputLayout nameLayout, emailLayout, passwordLayout;
    private EditText nameInput, emailInput, passwordInput;
    private AppCompatButton signupButton;

    @Override
    public void onCreate(android.os.Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_signup);
        dataManager = ((MotiFitApplication)getApplication()).getDataManager();

        nameInput = (EditText) findViewById(R.id.input_name);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);

        nameLayout = (TextInputLayout)findViewById(R.id.txtSignupInputLayoutName);
        emailLayout = (TextInputLayout)findViewById(R.id.txtSignupInputLayoutEmail);
        passwordLayout = (TextInputLayout)findViewById(R.id.txtSignupInputLayoutPassword);

        signupButton = (AppCompatButton) findViewById(R.id.btn_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                attemptSignup();
            }
        });

        // This button is looked up with a null check, so layouts without it are tolerated;
        // pressing it simply closes this screen.
        AppCompatButton haveAccountButton = (AppCompatButton) findViewById(R.id.btn_already_have_account);
        if (haveAccountButton != null) {
            haveAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("SGN - enter");
    }

    private void attemptSignup() {
        // Invalid input passes all-null arguments, so handleSignupError shows no dialog and
        // deletes nothing. It only re-enables the button, while the field errors set by
        // validateInput stay visible.
        if (!validateInput()) {
            handleSignupError(null, null, null);
            return;
        }

        // The button stays disabled until a success or error path turns it back on, so repeated
        // taps cannot start a second sign-up while the first is in flight.
        signupButton.setEnabled(false);

        // Show the progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.StyledProgressDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_bar_creating_account));
        progressDialog.show();

        final String name = nameInput.getText().toString();
        // Mixed-case input becomes one lower-case username. Locale.ROOT avoids locale-specific
        // case mappings such as the Turkish dotless i.
        final String email = emailInput.getText().toString().toLowerCase(Locale.ROOT);
        String password = passwordInput.getText().toString();
        final ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);

        Timber.d("Creating Parse user: %s", email);
        user.signUpInBackground(new SignUpCallback() {
            // The callback holds only a weak reference, so a pending sign-up does not keep a
            // destroyed activity alive. Before reporting an error it checks that the activity
            // still exists and is not finishing, because a dialog needs a live window.
            final WeakReference<SignupActivity> activityRef = new WeakReference<>(SignupActivity.this);
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Timber.d("Created Parse user: %s", user.getUsername());
                    // The profile's save and pin wait for the server, so they run off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onSignupSuccess(user, name, progressDialog);
                        }
                    }).start();
                } else {
                    progressDialog.dismiss();
                    Timber.i("SA - failed to create user: code = %s, message = %s", e.getCode(), e.getMessage());
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        handleSignupError(null, e, activityRef.get());
                    }
                }
            }
        });
    }

    // On successful signup
    private void onSignupSuccess(ParseUser parseUser, String name, ProgressDialog progressDialog) {
        if (parseUser != null) {
            Timber.d("Creating UserData object for parse user: %s", parseUser.getUsername());
            final WeakReference<SignupActivity> activityRef = new WeakReference<>(this);
            // The profile is saved to the server first and pinned to the local datastore second. A
            // save failure returns before any pinning happens.
            final UserProfile userData = dataManager.createUserData(parseUser, name);
            try {
                // save() blocks until the server answers, which is why this method is only run
                // from the worker thread started in attemptSignup.
                userData.save();
                Timber.d("UserData object saved");
            } catch (ParseException e) {
                Timber.i("SA - save failed: code = %s, message = %s, user = %s", e.getCode(), e.getMessage(), parseUser.getUsername());
                progressDialog.dismiss();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    // Passing the user makes handleSignupError delete the account just created,
                    // because its profile could not be saved.
                    handleSignupError(parseUser, e, activityRef.get());
                }
                return;
            }
            try {
                userData.pin();
                // The result is set before finish() so the calling activity receives RESULT_OK.
                setResult(RESULT_OK);
                // This method runs on the worker thread, so the button is re-enabled through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signupButton.setEnabled(true);
                    }
                });
                progressDialog.dismiss();
                Timber.d("UserData object pinned. profileName = %s", userData.getProfileName());
                finish();
            } catch (ParseException e) {
                Timber.i("SA - pin failed: code = %s, message = %s, user = %s", e.getCode(), e.getMessage(), parseUser.getUsername());
                progressDialog.dismiss();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    handleSignupError(parseUser, e, activityRef.get());
                }
            }
        } else {
            // With no user there is nothing to save or delete, so only the progress dialog is
            // closed.
            Timber.i("SA - onSignupSuccess called with null user.");
            progressDialog.dismiss();
        }
    }

    // On unsuccessful signup
    private void handleSignupError(final ParseUser parseUser, final ParseException error, final Context context) {
        // Callers include the Parse callback and the worker thread, so all work is posted to the
        // UI thread. The dialog appears only when both an error and a context are given.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parseUser != null) {
                    parseUser.deleteInBackground();
                }
                if (error != null && context != null) {
                    AppHelper.showMessageDialog(getString(R.string.error), WorkoutCloudSync.getParseErrorMessage(error, getResources()), context);
                }
                signupButton.setEnabled(true);
            }
        });
    }

    // Validate the user input
    private boolean validateInput() {
        // All three fields are checked rather than stopping at the first failure, so every problem
        // shows at once. A field's error is cleared when it passes.
        boolean valid = true;

        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString().toLowerCase(Locale.ROOT);
        String password = passwordInput.getText().toString();

        // Names shorter than two characters, including empty ones, are rejected.
        if (name.isEmpty() || name.length() < 2) {
            nameLayout.setError(getString(R.string.error_invalid_name));
            valid = false;
        } else {
            nameLayout.setError(null);
        }

        // The email is matched against the platform EMAIL_ADDRESS pattern in the same lower-cased
        // form later used as the username.
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            valid = false;
        } else {
            emailLayout.setError(null);
        }

        // Passwords need four or more characters.
        if (password.length() < 4) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            valid = false;
        } else {
            passwordLayout.setError(null);
        }

        return valid;
    }
}

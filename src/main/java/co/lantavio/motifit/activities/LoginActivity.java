/*
 * Signs a user in to Parse with an email and password, then makes sure that user has a UserProfile
 * before the screen closes. A login click runs attemptLogin. It validates both fields, disables
 * the button and shows a progress dialog, then chains four background steps: log in, query the
 * profile whose parent is the user, save it (building a default one if none was found) and pin it
 * locally. Only a successful pin ends in finishWithResult(false), while a sign-up finished from
 * here returns true. Each failure dismisses the dialog and, if the activity is still alive, shows
 * an alert and re-enables the button.
 */
package co.lantavio.motifit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import timber.log.Timber;
import co.lantavio.motifit.R;
import co.lantavio.motifit.cloud.UserProfile;
import co.lantavio.motifit.cloud.WorkoutCloudSync;
import co.lantavio.motifit.helpers.AppHelper;

import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;


public class LoginActivity extends AppCompatActivity {
    /**
     * Request code for the sign-up screen; onActivityResult matches on it to tell that result
     * apart from any other.
     */
    private static final int REQUEST_SIGN_UP = 1;

    private AppCompatButton loginButton;
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private EditText passwordInput;
    private TextInputLayout passwordLayout;

    /**
     * Binds the input views and wires the three click targets. The sign-up button and
     * forgot-password link are null-checked, so a layout without them still inflates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get handles to views
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        emailLayout = (TextInputLayout) findViewById(R.id.txtLoginInputLayoutEmail);
        passwordLayout = (TextInputLayout) findViewById(R.id.txtLoginInputLayoutPassword);
        loginButton = (AppCompatButton) findViewById(R.id.btn_login);

        // Set button click action
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Set "no account" button click action
        AppCompatButton noAccountButton = (AppCompatButton) findViewById(R.id.btn_no_account_create_one);
        if (noAccountButton != null) {
            noAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                    // Started for a result so that a completed sign-up can close this screen
                    // through onActivityResult.
                    startActivityForResult(intent, REQUEST_SIGN_UP);
                }
            });
        }

        // Set "forgot password" link click action
        TextView forgotPasswordLink = (TextView) findViewById(R.id.link_forgot_password);
        if (forgotPasswordLink != null) {
            forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPasswordReset();
                }
            });
        }
    }

    /**
     * Logs each time the screen becomes visible, including on return from the sign-up screen.
     */
    @Override
    public void onResume()
    {
        // call the superclass method first
        super.onResume();
        Timber.i("LGN - enter");
    }

    /**
     * Only a RESULT_OK from the sign-up screen closes this activity, passing true so the caller
     * knows the account was just created. A cancelled sign-up leaves the login form open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // If we signed in OK, finish and return to main menu
        if (requestCode == REQUEST_SIGN_UP) {
            if (resultCode == RESULT_OK) {
                finishWithResult(true);
            }
        }
    }

    /**
     * Requests a Parse password-reset email, but only when the email field passes validateEmail,
     * which otherwise shows its inline error. The callback alerts either the sent message or the
     * text mapped by WorkoutCloudSync.getParseErrorMessage.
     */
    private void sendPasswordReset() {
        if (validateEmail()) {
            final WeakReference<LoginActivity> activityRef = new WeakReference<LoginActivity>(this);
            // Lowercased with Locale.ROOT, the same way attemptLogin does it, so the address sent
            // does not depend on the device locale.
            ParseUser.requestPasswordResetInBackground(emailInput.getText().toString().toLowerCase(Locale.ROOT), new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        AppHelper.showAlert(getString(R.string.app_name), getString(R.string.password_reset_email_sent), activityRef.get());
                    } else {
                        AppHelper.showAlert(getString(R.string.error), WorkoutCloudSync.getParseErrorMessage(e, getResources()), activityRef.get());
                    }
                }
            });
        }
    }

    private void attemptLogin() {
        // The && short-circuits, so with an invalid email the password is not checked and any
        // earlier password error stays on screen.
        boolean inputValid = validateEmail() && validatePassword();
        if (!inputValid) {
            enableLoginButton();
        } else {
            // Disabled before the network call so a second tap cannot start a parallel login; the
            // failure branches below turn it back on while the activity is still alive.
            loginButton.setEnabled(false);
            final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.StyledProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_bar_authenticating));
            progressDialog.show();

            // The email is lowercased with Locale.ROOT so that differently cased input signs in as
            // the same account; the password is sent exactly as typed.
            String email = emailInput.getText().toString().toLowerCase(Locale.ROOT);
            String password = passwordInput.getText().toString();
            // Call the Parse login method
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(final ParseUser user, ParseException exception) {
                    // Checked with isFinishing before each alert, so no dialog is shown on an
                    // activity that is already closing.
                    final WeakReference<LoginActivity> activityRef = new WeakReference<LoginActivity>(LoginActivity.this);
                    // A non-null user means the login succeeded. The profile steps below are
                    // nested so that each one starts only from the previous one's success
                    // callback.
                    if (user != null) {
                        Timber.d("Logged in Parse user: %s", user.getUsername());
                        // Looks up the UserProfile linked to this user through its parent field.
                        ParseQuery<UserProfile> query = ParseQuery.getQuery(UserProfile.class);
                        query.whereEqualTo("parent", user);
                        query.findInBackground(new FindCallback<UserProfile>() {
                            @Override
                            public void done(List<UserProfile> userDataObjects, ParseException exception) {
                                UserProfile userDataObject = null;
                                // Only the first match is used if several profiles share the
                                // parent. An empty or null result, including one caused by a query
                                // error, is treated as having no profile, so a default one is
                                // built instead of failing the login.
                                if (userDataObjects != null && userDataObjects.size() > 0) {
                                    userDataObject = userDataObjects.get(0);
                                    if (userDataObject != null) {
                                        Timber.d("Found UserData. profileName = %s", userDataObject.getProfileName());
                                    }
                                } else {
                                    if (exception != null) {
                                        Timber.d("Exception when reading UserData from Parse: %s", exception.getMessage());
                                    }
                                    Timber.d("Did not find UserData for this user. Creating a default object.");
                                    // Didn't find a UserData object for this user. Create one now
                                    userDataObject = new UserProfile(user, user.getUsername());
                                    userDataObject.setDefaults();
                                }
                                if (userDataObject != null) {
                                    final UserProfile userDataCopy = userDataObject;
                                    // A found profile and a newly built one both go through this
                                    // save, and pinning starts only inside a successful save
                                    // callback.
                                    userDataObject.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // Successful save
                                                Timber.d("UserData object saved");
                                                // Pins the saved profile into the Parse local
                                                // datastore, and the login completes only after this
                                                // step succeeds.
                                                userDataCopy.pinInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        Timber.d("UserData object pinned");
                                                        if (e == null) {
                                                            // Successful pin
                                                            // We're done. Exit the activity as authenticated
                                                            progressDialog.dismiss();
                                                            // false marks a returning user, unlike the sign-up
                                                            // path in onActivityResult.
                                                            finishWithResult(false);
                                                        } else {
                                                            Timber.i("LA - pin failed: code = %s, message = %s, user = %s", e.getCode(), e.getMessage(), user.getUsername());
                                                            progressDialog.dismiss();
                                                            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                                                                AppHelper.showAlert(getString(R.string.error), getString(R.string.parse_failed_login_other), activityRef.get());
                                                                enableLoginButton();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Failed save
                                                Timber.i("LA - save failed: code = %s, message = %s, user = %s", e.getCode(), e.getMessage(), user.getUsername());
                                                progressDialog.dismiss();
                                                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                                                    AppHelper.showAlert(getString(R.string.error), getString(R.string.parse_failed_login_other), activityRef.get());
                                                    enableLoginButton();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Dismissed before the isFinishing check so that the dialog closes even
                        // when no alert is shown.
                        progressDialog.dismiss();
                        // The login failed. Check the error to see why.
                        Timber.i("LA - failed to sign in user: code = %s, message = %s", exception.getCode(), exception.getMessage());
                        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                            AppHelper.showAlert(getString(R.string.error), WorkoutCloudSync.getParseErrorMessage(exception, getResources()), activityRef.get());
                            enableLoginButton();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets RESULT_OK with an Intent carrying the ARG_IS_NEW_USER flag for the activity that
     * started this one, then finishes.
     */
    private void finishWithResult(boolean isNewUser) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Pass the "new user" flag back as a parameter
        intent.putExtra("ARG_IS_NEW_USER", isNewUser);
        setResult(RESULT_OK, intent);
        loginButton.setEnabled(true);
        finish();
    }

    private void enableLoginButton() {
        loginButton.setEnabled(true);
    }

    /**
     * Lowercases the text, then requires a non-empty match of Patterns.EMAIL_ADDRESS. It sets or
     * clears the error on emailLayout, so each call also refreshes that inline message.
     */
    private boolean validateEmail() {
        boolean valid = true;

        String email = emailInput.getText().toString().toLowerCase(Locale.ROOT);

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            valid = false;
        } else {
            emailLayout.setError(null);
        }
        return valid;
    }

    /**
     * Accepts any password of at least 4 characters: 'abc' (length 3) fails and 'abcd' (length 4)
     * passes, with no other rule. It sets or clears the error on passwordLayout.
     */
    private boolean validatePassword() {
        boolean valid = true;

        String password = passwordInput.getText().toString();

        if (password.length() < 4)
        {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            valid = false;
        } else {
            passwordLayout.setError(null);
        }
        return valid;
    }
}

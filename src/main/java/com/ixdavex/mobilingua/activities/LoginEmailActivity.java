/*
 * Signs the user in or registers them through DataSyncRequest on a background UserLoginTask, using
 * either a typed email and password or an email and provider token passed from LoginActivity.
 * After a successful sign-in, a login matching the previous one goes straight to MainActivity; any
 * other login runs LoginDataSyncTask, which wipes preferences and the database, restores the
 * credentials and syncs inside a database transaction before entering. Both tasks survive
 * configuration changes: onRetainCustomNonConfigurationInstance hands the running task to the new
 * activity, which reattaches it with setContext and shows the progress view. For Facebook and
 * Google, a failed sign-in falls back to offering registration.
 */
package com.ixdavex.mobilingua.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdavex.mobilingua.DataSyncTask;
import com.ixdavex.mobilingua.LoginType;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.dialogs.RegisterDialogFragment;
import com.ixdavex.mobilingua.server.DataSyncRequest;
import com.ixdavex.mobilingua.server.ServerRequest;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.Helper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

/**
 * A login screen that offers login via email/password.
 */
public class LoginEmailActivity extends AppCompatActivity implements RegisterDialogFragment.NoticeDialogListener {
    /**
     * Page opened in the browser by the forgot-password button.
     */
    private static final String PASSWORD_URL = "https://app.example/Account/ForgotPassword";

    /**
     * Intent extra keys filled by LoginActivity for Facebook and Google sign-in; an email login
     * started from LoginActivity carries no extras.
     */
    public static String KEY_EMAIL = "EmailKey";
    public static String KEY_LOGIN_TYPE = "LoginType";
    public static String KEY_TOKEN = "Token";

    /**
     * Non-null while a sign-in or registration request runs; attemptLogin ignores calls while it
     * is set.
     */
    private UserLoginTask authTask = null;
    /**
     * Non-null while the first sync after a change of account runs; retained across configuration
     * changes like authTask.
     */
    private LoginDataSyncTask loginDataSyncTask;

    private EditText emailEditText;
    private EditText passwordEditText;
    private View progressView;
    private View loginFormView;

    /**
     * Email unless the starting intent carries KEY_LOGIN_TYPE; it selects the DataSyncRequest call
     * in UserLoginTask and whether the password is validated.
     */
    private LoginType loginType;
    /**
     * Provider token from the intent; read only for Facebook and Google.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        // Set up the login form.
        setupActionBar();

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        // Prefills the email only on first creation, because after recreation the EditText
        // restores its own text.
        if (savedInstanceState == null) {
            emailEditText.setText(PreferenceStore.getSyncPreviousLogin());
        }

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
                viewAnimation.click(new AnimationUtils.ClickListener() {
                    public void onClick() {
                        attemptLogin(false);
                    }
                });
            }
        });

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
                viewAnimation.click(new AnimationUtils.ClickListener() {
                    public void onClick() {
                        attemptLogin(true);
                    }
                });
            }
        });

        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
                viewAnimation.click(new AnimationUtils.ClickListener() {
                    public void onClick() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PASSWORD_URL));
                        startActivity(browserIntent);
                    }
                });
            }
        });

        loginFormView = findViewById(R.id.emailLoginLayout);
        progressView = findViewById(R.id.loginProgress);

        loginType = LoginType.Email;
        if (getIntent().getExtras() != null) {
            // Extras replace the prefilled email, so a provider sign-in always shows the
            // provider's address.
            emailEditText.setText(getIntent().getStringExtra(KEY_EMAIL));
            loginType = (LoginType) getIntent().getSerializableExtra(KEY_LOGIN_TYPE);

            // For provider sign-in the password, forgot-password and register controls are hidden,
            // and the email field is locked only when the provider supplied an address, so the
            // user can still type one otherwise.
            if (loginType!=LoginType.Email) {
                if (!TextUtils.isEmpty(emailEditText.getText().toString())) {
                    emailEditText.setEnabled(false);
                }

                passwordEditText.setVisibility(View.GONE);
                findViewById(R.id.forgotPasswordButton).setVisibility(View.GONE);
                findViewById(R.id.registerButton).setVisibility(View.GONE);

                token = getIntent().getStringExtra(KEY_TOKEN);
            }
        }

        // A task retained from the previous instance: a UserLoginTask is replaced by a twin bound
        // to this activity (see setContext), while a LoginDataSyncTask is kept and pointed at this
        // activity.
        Object task = getLastCustomNonConfigurationInstance();
        if (task!=null) {
            if (task instanceof UserLoginTask) {
                authTask = ((UserLoginTask)task).setContext(this);
            }
            else {
                loginDataSyncTask = (LoginDataSyncTask) task;
                loginDataSyncTask.setContext(this);
            }
        }

        // A retained task means work is still running, so only progress is shown; otherwise a
        // provider sign-in with a known email starts at once.
        if (task!=null)
            showProgress(true);
        else if ((loginType!=LoginType.Email)&&(!TextUtils.isEmpty(emailEditText.getText().toString()))) {
            attemptLogin(false);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only one task is expected at a time; authTask takes precedence, and null is returned
        // when neither is running.
        return (authTask==null) ? loginDataSyncTask : authTask;
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin(boolean register) {
        // Returning early while a request runs keeps repeated taps from starting a second task.
        if (authTask == null) {
            // Reset errors.
            emailEditText.setError(null);
            passwordEditText.setError(null);

            // Stops before any validation when Helper.isInternetConnected reports no connection.
            if (!Helper.isInternetConnected(this, true)) {
                return;
            }

            // Check for a valid password, if the user entered one.
            // Store values at the time of the login attempt.
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // For email login an empty password is reported as required and one shorter than six
            // characters as invalid; provider logins skip both because the field is hidden.
            if ((loginType == LoginType.Email) && TextUtils.isEmpty(password)) {
                passwordEditText.setError(getString(R.string.activity_login_email_error_field_required));
                focusView = passwordEditText;
                cancel = true;
            } else if ((loginType == LoginType.Email) && !isPasswordValid(password)) {
                passwordEditText.setError(getString(R.string.activity_login_email_error_invalid_password));
                focusView = passwordEditText;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                emailEditText.setError(getString(R.string.activity_login_email_error_field_required));
                focusView = emailEditText;
                cancel = true;
            } else if (!isEmailValid(email)) {
                emailEditText.setError(getString(R.string.activity_login_email_error_invalid_email));
                focusView = emailEditText;
                cancel = true;
            }

            // The email is checked after the password, so when both fail focusView ends on the
            // email field.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Stored before the request because later steps read them back:
                // UserLoginTask.onPostExecute compares getSyncLogin with the previous login, and
                // LoginDataSyncTask saves and restores both around its wipe. For provider logins
                // the password is an empty string.
                PreferenceHelper.setSyncLogin(email);
                PreferenceHelper.setSyncPassword(password);

                // Registration waits for confirmation in RegisterDialogFragment;
                // onDialogPositiveClick then starts UserLoginTask(true) with the credentials
                // stored above.
                if (register) {
                    RegisterDialogFragment dialog = new RegisterDialogFragment();
                    dialog.show(getFragmentManager(), "RegisterDialogFragment");
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // perform the user register/login attempt.
                    showProgress(true);
                    authTask = new UserLoginTask(false);
                    authTask.execute((Void) null);
                }
            }
        }
    }

    private boolean isEmailValid(String email) {
        String pattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        return email.matches(pattern);
    }

    private boolean isPasswordValid(String password) {
        // The lookahead matches any input, so this is purely a length check on a single line:
        // "abcdef" passes and "abc12" fails.
        String pattern = "^(?=.*).{6,}$";
        return password.matches(pattern);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Each view gets its final visibility immediately and again when its alpha animation
            // ends, so the end state holds however the fade finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            loginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void onDialogPositiveClick(DialogFragment dialog) {
        // Called by RegisterDialogFragment after the user confirms, relying on the credentials
        // attemptLogin(true) already stored.
        showProgress(true);
        authTask = new UserLoginTask(true);
        authTask.execute((Void) null);
    }

    /**
     * Runs the chosen DataSyncRequest call off the main thread. Registration returns the server's
     * status as is, so Conflict can reach onPostExecute; sign-in results are ignored and Ok is
     * returned unless the call throws, and any exception becomes Status.Error with its message
     * kept for the toast.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, ServerRequest.Status> {

        private final boolean register;
        private String errorMessage;
        // The same task of the screen created after a configuration change, which takes the result
        private UserLoginTask recreated;

        UserLoginTask(boolean register) {
            this.register = register;
        }

        /**
         * Called on the retained task by the new activity: it creates a twin bound to that
         * activity, which becomes that activity's authTask, because an inner task's outer activity
         * cannot be changed; onPostExecute then forwards the result to the twin.
         */
        UserLoginTask setContext(LoginEmailActivity activity) {
            recreated = activity.new UserLoginTask(register);
            return recreated;
        }

        @Override
        protected ServerRequest.Status doInBackground(Void... params) {
            DataSyncRequest dataSyncRequest = new DataSyncRequest(LoginEmailActivity.this);

            try {
                if (register) {
                    switch (loginType) {
                        case Email:
                            return dataSyncRequest.register();

                        case Facebook:
                            return dataSyncRequest.registerExternal("Facebook", token);

                        case Google:
                            return dataSyncRequest.registerExternal("Google", token);
                    }
                }
                else {
                    switch (loginType) {
                        case Email:
                            dataSyncRequest.authenticate();
                            break;

                        case Facebook:
                            dataSyncRequest.authenticateExternal("Facebook", token);
                            break;

                        case Google:
                            dataSyncRequest.authenticateExternal("Google", token);
                            break;
                    }
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return ServerRequest.Status.Error;
            }

            return ServerRequest.Status.Ok;
        }

        @Override
        protected void onPostExecute(final ServerRequest.Status status) {
            // A task from a destroyed activity passes its error text and status to the twin and
            // stops, so all UI work happens on the live screen.
            if (recreated != null) {
                recreated.errorMessage = errorMessage;
                recreated.onPostExecute(status);
                return;
            }
            // Cleared before handling the result so that attemptLogin, which returns early while
            // authTask is set, can run in the fallback below.
            authTask = null;

            if (status == ServerRequest.Status.Ok) {
                // Email registration only confirms and returns to the form for a later sign-in;
                // provider registration continues into the sign-in branch below.
                if (register&&(loginType==LoginType.Email)) {
                    // Hide the soft keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                    Toast.makeText(LoginEmailActivity.this, R.string.activity_login_email_registered, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
                else {
                    if ((PreferenceStore.getSyncPreviousLogin()!=null)&&(PreferenceStore.getSyncPreviousLogin().toUpperCase().equals(PreferenceHelper.getSyncLogin().toUpperCase()))) {
                        showProgress(false);
                        login();
                    }
                    else {
                        loginDataSyncTask = new LoginDataSyncTask(LoginEmailActivity.this);
                        loginDataSyncTask.execute();
                    }
                }
            } else {
                showProgress(false);
                // Conflict is handled only for registration and is shown as an error on the email
                // field.
                if (register&&(status == ServerRequest.Status.Conflict)) {
                    emailEditText.setError(getString(R.string.activity_login_email_error_conflict));
                    emailEditText.requestFocus();
                } else  {
                    // A failed provider sign-in retries as registration through
                    // attemptLogin(true), which shows the register dialog.
                    if (!register&&(loginType!=LoginType.Email)) {
                        attemptLogin(true);
                    }
                    else {
                        Toast.makeText(LoginEmailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        passwordEditText.setError(getString(R.string.activity_login_email_error_incorrect_password));
                        passwordEditText.requestFocus();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task and restores the form so a new attempt can start.
            authTask = null;
            showProgress(false);
        }
    }

    private void login() {
        // Marks the user logged in and opens MainActivity in a cleared task, so Back cannot return
        // to the login screens.
        PreferenceStore.setLoggedIn(true);

        Intent intent = new Intent(LoginEmailActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void deleteData() {
        // Clears all default shared preferences and deletes the database; callers that still need
        // the login and password save them first and write them back, as onPreExecute does.
        PreferenceManager.getDefaultSharedPreferences(LoginEmailActivity.this).edit().clear().commit();
        DataHelper.deleteDatabase();
    }

    /**
     * Replaces local data with the account's server data when a different user signs in:
     * preferences and database are wiped before the sync, the sync runs in one transaction, and on
     * failure everything is wiped again and the previous login is put back.
     */
    private class LoginDataSyncTask extends DataSyncTask {
        // Kept before deleteData wipes it, to be restored when the sync fails
        private String previousLogin;
        // The screen that shows the result, a new one after a configuration change
        private LoginEmailActivity screen = LoginEmailActivity.this;

        public LoginDataSyncTask(Activity activity) {
            super(activity);
        }

        @Override
        public void setContext(Activity activity) {
            super.setContext(activity);
            screen = (LoginEmailActivity) activity;
        }

        protected void onPreExecute() {
            // Reads the credentials and previous login before deleteData erases them, then writes
            // the credentials back before the base onPreExecute runs.
            String login = PreferenceHelper.getSyncLogin();
            String password = PreferenceHelper.getSyncPassword();
            previousLogin = PreferenceStore.getSyncPreviousLogin();

            // Delete data
            deleteData();

            PreferenceHelper.setSyncLogin(login);
            PreferenceHelper.setSyncPassword(password);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The transaction makes a failed sync leave nothing behind; success is recognised only
            // by an exact match with the sync_ok string.
            DataHelper.startTransaction();
            String result = super.doInBackground(params);

            if (result.equals(getString(R.string.sync_ok))) {
                DataHelper.commitTransaction();
            } else {
                DataHelper.rollbackTransaction();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Works through screen rather than the outer activity, so after a rotation the live
            // activity is the one updated and navigated.
            screen.loginDataSyncTask = null;
            screen.showProgress(false);
            if (result.equals(getString(R.string.sync_ok))) {
                screen.login();
            } else {
                // On failure the partial state is erased again and previousLogin is restored, so
                // the next attempt still prefills the email and compares against the earlier
                // account.
                deleteData();
                PreferenceStore.setSyncPreviousLogin(previousLogin);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loginDataSyncTask = null;
        }
    }
}

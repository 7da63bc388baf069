/*
 * Shows either the signed-in account name with a logout control, or the email, Facebook and Google
 * sign-in choices, depending on PreferenceStore.isLoggedIn(), and rebuilds that choice on every
 * resume. Facebook and Google sign-ins both end by starting LoginEmailActivity with the account
 * email, a LoginType and the provider token as extras, while email sign-in starts it with no
 * extras. onActivityResult offers each result to the Facebook CallbackManager first and only then
 * treats RC_SIGN_IN as a Google result. Logout ends both provider sessions, clears the stored
 * credentials and restarts the app at SplashActivity in a fresh task.
 */
package com.ixdavex.mobilingua.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixdavex.mobilingua.LoginType;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent and matched
     * again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 1000;

    private TextView userNameTextView;
    private View logoutLayout;
    private View loginEmail;
    private View loginFacebook;
    private View loginGoogle;

    /**
     * Routes Facebook login results to AppFacebookCallback; it is created and registered in
     * onCreate, before any result can arrive.
     */
    CallbackManager callbackManager;
    /**
     * Built by setupGoogle with enableAutoManage, so its connection follows this activity's
     * lifecycle; used both to start sign-in and to sign out.
     */
    GoogleApiClient googleApiClient;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameTextView = (TextView) findViewById(R.id.userName);
        logoutLayout = findViewById(R.id.logoutLayout);
        loginEmail = findViewById(R.id.loginEmail);
        loginFacebook = findViewById(R.id.loginFacebook);
        loginGoogle = findViewById(R.id.loginGoogle);

        // Registering here, before the Facebook button can be tapped, lets onActivityResult hand
        // the login result to AppFacebookCallback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new AppFacebookCallback());
        // Must run after loginGoogle is looked up, because the connection-failure listener hides
        // that view.
        setupGoogle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from LoginEmailActivity or another screen shows the
        // current logged-in state.
        updateView();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The Up button behaves like Back; every other item is left to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            // For handling action bar Up (home) button
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CallbackManager.onActivityResult returns true when the result belonged to Facebook
        // login; only when it returns false is the request code checked for a Google result.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
        }
    }

    private void setupGoogle() {
        // The ID token (for the web client id in resources) and the email are requested because
        // handleSignInResult forwards both to LoginEmailActivity.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.getString(R.string.google_web_client_id))
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    public void onConnectionFailed(ConnectionResult result) {
                        // If the connection to Play services fails, the Google sign-in button is
                        // hidden.
                        loginGoogle.setVisibility(View.GONE);
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // On success LoginEmailActivity receives the email, LoginType.Google and the ID token;
        // with a non-empty email it signs in at once without a tap. Any failure, cancellation
        // included, only shows the sync_forbidden toast.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Intent intent = new Intent(LoginActivity.this, LoginEmailActivity.class);
            intent.putExtra(LoginEmailActivity.KEY_EMAIL, acct.getEmail());
            intent.putExtra(LoginEmailActivity.KEY_LOGIN_TYPE, LoginType.Google);
            intent.putExtra(LoginEmailActivity.KEY_TOKEN, acct.getIdToken());
            startActivity(intent);
        }
        else {
            Toast.makeText(this, R.string.sync_forbidden, Toast.LENGTH_LONG).show();
        }
    }

    private void updateView() {
        // Hiding all five views first means each branch below only has to show its own views.
        userNameTextView.setVisibility(View.GONE);
        logoutLayout.setVisibility(View.GONE);
        loginEmail.setVisibility(View.GONE);
        loginFacebook.setVisibility(View.GONE);
        loginGoogle.setVisibility(View.GONE);

        if (PreferenceStore.isLoggedIn()) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            userNameTextView.setVisibility(View.VISIBLE);
            userNameTextView.setText(PreferenceHelper.getSyncLogin());

            logoutLayout.setVisibility(View.VISIBLE);
        }
        else {
            loginEmail.setVisibility(View.VISIBLE);
            loginFacebook.setVisibility(View.VISIBLE);
            loginGoogle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success it asks the Graph "me" endpoint for the user's id and email, then starts
     * LoginEmailActivity the same way the Google path does; cancel and error both show the
     * sync_forbidden toast.
     */
    private class AppFacebookCallback implements FacebookCallback<LoginResult> {
        public void onSuccess(LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            Log.v("LoginActivity", response.toString());

                            // If the JSON has no email field, the exception is logged and email
                            // stays null; LoginEmailActivity then shows an empty, editable email
                            // field and waits for the user instead of signing in automatically.
                            String email = null;
                            try {
                                email = object.getString("email");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(LoginActivity.this, LoginEmailActivity.class);
                            intent.putExtra(LoginEmailActivity.KEY_EMAIL, email);
                            intent.putExtra(LoginEmailActivity.KEY_LOGIN_TYPE, LoginType.Facebook);
                            // The current access token is set by the Facebook SDK after a
                            // successful login, and LoginEmailActivity sends it to the server as
                            // the external token.
                            intent.putExtra(LoginEmailActivity.KEY_TOKEN, AccessToken.getCurrentAccessToken().getToken());
                            startActivity(intent);
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph response to id and email; the parameters must be set before
            // executeAsync sends the request.
            parameters.putString("fields", "id,email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        public void onCancel() {
            Toast.makeText(LoginActivity.this, R.string.sync_forbidden, Toast.LENGTH_LONG).show();
        }

        public void onError(FacebookException exception) {
            Toast.makeText(LoginActivity.this, R.string.sync_forbidden, Toast.LENGTH_LONG).show();
        }
    }

    public void logout_onClick(View v) {
        AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
        viewAnimation.click(new AnimationUtils.ClickListener() {
            public void onClick() {
                // When DataHelper reports modified local data, the user must confirm in a dialog
                // before logout; "No" has no listener and just closes the dialog.
                if (DataHelper.isDataModified()) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_warning_128)
                            .setMessage(R.string.activity_login_not_sync_data)
                            .setNegativeButton(R.string.alert_dialog_no, null)
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    logout();
                                }
                            })
                            .show();
                } else {
                    logout();
                }
            }
        });
    }

    public void login_email_onClick(View v) {
        AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
        viewAnimation.click(new AnimationUtils.ClickListener() {
            public void onClick() {
                startActivity(new Intent(LoginActivity.this, LoginEmailActivity.class));
            }
        });
    }

    public void login_facebook_onClick(View v) {
        AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
        viewAnimation.click(new AnimationUtils.ClickListener() {
            public void onClick() {
                // Only the email read permission is requested, which is the field the Graph
                // request in AppFacebookCallback reads.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email"));
            }
        });
    }

    public void login_google_onClick(View v) {
        AnimationUtils.ViewAnimation viewAnimation = new AnimationUtils.ViewAnimation(v);
        viewAnimation.click(new AnimationUtils.ClickListener() {
            public void onClick() {
                // Signing out first makes the Google sign-in intent offer the account chooser
                // again rather than reuse the last account.
                Auth.GoogleSignInApi.signOut(googleApiClient);
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    private void logout() {
        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(googleApiClient);

        // The login is saved as the previous login before it is cleared; LoginEmailActivity uses
        // it to prefill the email field and to decide whether local data can be kept for the same
        // user.
        PreferenceStore.setSyncPreviousLogin(PreferenceHelper.getSyncLogin());
        PreferenceStore.setLoggedIn(false);
        PreferenceHelper.setSyncPassword(null);
        PreferenceHelper.setSyncLogin(null);

        LoginActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so Back
        // cannot return to the logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

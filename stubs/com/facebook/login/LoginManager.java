/*
 * Stand-in for the Facebook SDK's LoginManager: a plain sign-in with no Facebook behind it.
 *
 * logInWithReadPermissions starts the sign-in screen for a result, as the SDK does (request code
 * LOGIN_REQUEST_CODE); the activity hands that result to its CallbackManager. The account that
 * "signs in" is the one set with setSignInAccount (by the start command or a test): with
 * RESULT_OK and an account set the registered callback gets onSuccess with a fresh token for it;
 * otherwise (cancelled, or no account set) it gets onCancel.
 *
 * Token format: three base64url parts "header.payload.signature" like a JWT; the payload is JSON
 * with "iss" ("facebook"), "sub" (user id), "email", "iat" and "jti", so a server stand-in can tell
 * which account a token belongs to. The signature part is random: nothing signs it.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    /** Request code of the sign-in screen, the SDK's 0xface. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static LoginManager instance;

    private static String signInAccount;

    private Set<String> requestedPermissions = new HashSet<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the email of the account that the next sign-in signs in as; null makes sign-ins
     * report cancel. Called by the start command or a test, never by the app.
     */
    public static synchronized void setSignInAccount(String email) {
        signInAccount = email;
    }

    private static synchronized String getSignInAccount() {
        return signInAccount;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(int resultCode, FacebookCallback<LoginResult> callback) {
        String email = getSignInAccount();
        if (resultCode != Activity.RESULT_OK || email == null) {
            callback.onCancel();
            return;
        }

        String userId = userIdOf(email);
        AccessToken accessToken = new AccessToken(issueToken(userId, email), userId, email, requestedPermissions);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }

    /**
     * A numeric user id that stays the same for an email.
     */
    private static String userIdOf(String email) {
        long bits = UUID.nameUUIDFromBytes(("facebook:" + email.toLowerCase()).getBytes(UTF8)).getMostSignificantBits();
        return String.valueOf(bits & Long.MAX_VALUE);
    }

    private static String issueToken(String userId, String email) {
        JSONObject header = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            header.put("alg", "none");
            header.put("typ", "JWT");
            payload.put("iss", "facebook");
            payload.put("sub", userId);
            payload.put("email", email);
            payload.put("iat", System.currentTimeMillis() / 1000);
            payload.put("jti", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] signature = new byte[32];
        new SecureRandom().nextBytes(signature);
        return encode(header.toString().getBytes(UTF8)) + "." + encode(payload.toString().getBytes(UTF8)) + "." + encode(signature);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

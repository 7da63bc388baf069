/*
 * Stand-in for Google Play services' GoogleSignInApi: a plain Google sign-in with no Google behind
 * it.
 *
 * getSignInIntent gives the intent of the sign-in screen; the activity starts it for a result and
 * passes the result's data to getSignInResultFromIntent. The account that "signs in" is the one
 * set with setSignInAccount (by the start command or a test): with result data and an account set
 * the result is a success with that account (its email when the client's options request the
 * email, an ID token when they request one); a cancelled sign-in (no data) or no account set gives
 * a result without an account.
 *
 * ID token format: "header.payload.signature" in base64url like a JWT; the payload is JSON with
 * "iss" ("accounts.google.com"), "aud" (the server client id), "sub" (user id), "email", "iat",
 * "exp" and "jti", so a server stand-in can tell which account it belongs to. The signature part is
 * random: nothing signs it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.UUID;

public class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static String signInAccount;

    /** Options of the sign-in whose screen was handed out last. */
    private GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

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

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        pendingOptions = options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = getSignInAccount();
        if (data == null || email == null) {
            return new GoogleSignInResult(null);
        }

        GoogleSignInOptions options = pendingOptions;
        String userId = userIdOf(email);
        String idToken = options.getServerClientId() != null
                ? issueIdToken(userId, email, options.getServerClientId()) : null;
        return new GoogleSignInResult(new GoogleSignInAccount(options.isEmailRequested() ? email : null, idToken));
    }

    /**
     * The stand-in keeps no signed-in session between sign-ins: each one asks for the account
     * again, which is all that signing out achieves.
     */
    public void signOut(GoogleApiClient client) {
    }

    /**
     * A numeric user id that stays the same for an email.
     */
    private static String userIdOf(String email) {
        long bits = UUID.nameUUIDFromBytes(("google:" + email.toLowerCase()).getBytes(UTF8)).getMostSignificantBits();
        return String.valueOf(bits & Long.MAX_VALUE);
    }

    private static String issueIdToken(String userId, String email, String audience) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            header.put("alg", "none");
            header.put("typ", "JWT");
            payload.put("iss", "accounts.google.com");
            payload.put("aud", audience);
            payload.put("sub", userId);
            payload.put("email", email);
            payload.put("iat", now);
            payload.put("exp", now + TOKEN_LIFETIME_SECONDS);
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

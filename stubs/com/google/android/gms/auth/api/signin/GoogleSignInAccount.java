/*
 * Stand-in for Google Play services' GoogleSignInAccount: the account a Google sign-in hands
 * back, with the email and ID token when the options asked for them.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}

/*
 * Stand-in for the Facebook SDK's AccessToken: the token a Facebook sign-in hands back. The
 * stand-in issues it itself (see LoginManager); nothing talks to Facebook.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String email;
    private final Set<String> permissions;

    /**
     * A token issued to the account with this user id and email, for the permissions granted at
     * sign-in.
     */
    public AccessToken(String token, String userId, String email, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    /**
     * The token of the signed-in account, or null when nobody is signed in.
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    String getEmail() {
        return email;
    }

    Set<String> getPermissions() {
        return permissions;
    }
}

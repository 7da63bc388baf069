/*
 * Stand-in for the Facebook SDK's GraphRequest: answers the "me" request for the account a
 * stand-in token was issued to, with the fields asked for in the "fields" parameter (id, and
 * email when the email permission was granted). No request leaves the device.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, as the SDK calls back after its request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse execute() {
        // A token is valid while it is the current one: logging out revokes it.
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(400, null, "Invalid OAuth access token.");
        }

        String fields = parameters.getString("fields", "id");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.equals("email") && accessToken.getPermissions().contains("email")) {
                    me.put("email", accessToken.getEmail());
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(500, null, e.getMessage());
        }
        return new GraphResponse(200, me, null);
    }
}

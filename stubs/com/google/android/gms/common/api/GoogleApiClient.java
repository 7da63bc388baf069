/*
 * Stand-in for Google Play services' GoogleApiClient: holds the APIs and their options that the
 * app builds it with. There are no Play services behind it and nothing to connect to, so it never
 * fails and the connection-failed listener is never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Map<Api<?>, Object> apiOptions) {
        this.apiOptions = apiOptions;
    }

    /**
     * The options the client was built with for this API, or null when it was not added.
     */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public static final class Builder {

        private final Map<Api<?>, Object> apiOptions = new HashMap<>();

        /**
         * The stand-in keeps no service connection, so it needs nothing from the context.
         */
        public Builder(Context context) {
        }

        /**
         * Play services would connect and disconnect with the activity; the stand-in has nothing
         * to connect, so the activity and the listener are not needed.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new HashMap<>(apiOptions));
        }
    }
}

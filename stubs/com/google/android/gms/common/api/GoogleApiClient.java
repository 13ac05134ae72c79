// Stand-in for Google Play services' GoogleApiClient: connect() always succeeds and reports
// onConnected to the callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            }
        });
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            return this;
        }

        /**
         * The API is dropped in this stub, and build() never checks that one was added; Play
         * services' Builder.build() throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}

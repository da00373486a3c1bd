package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the HMS SDK (no registry serves it): a client of the phone's push service. connect()
 * answers on the main thread, as the phone's service would.
 */
public class HuaweiApiClient {
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final HuaweiApiClient client;

        public Builder(Context context) {
            client = new HuaweiApiClient(context);
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public HuaweiApiClient build() {
            return client;
        }
    }

    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private volatile boolean connected;

    private HuaweiApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // the push service belongs to the app's own process here, so only a missing
                // context fails
                if (context == null) {
                    if (failedListener != null)
                        failedListener.onConnectionFailed(new ConnectionResult(1));
                    return;
                }
                connected = true;
                if (callbacks != null)
                    callbacks.onConnected();
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }
}

/*
 * Drives token registration and removal through a single shared client for the Huawei push API.
 * start and stop create the singleton and its client on first use and ask it to connect, then
 * request or delete a token. If the client is not yet connected, the request is recorded in state
 * (and pendingToken) and replayed from onConnected. Token calls run on a new background thread. A
 * connection failure and a finished token deletion both report the "evregko" event through
 * PnsService.
 */
package cn.com.gf.push.huawei;

import android.content.Context;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.util.LogUtil;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;

public class HwPushManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    /**
     * STARTED and STOPPED mark work already handed to a thread, while STARTING and STOPING mark
     * work waiting for onConnected.
     */
    private enum TokenState {
        STARTING,
        STARTED,
        STOPING,
        STOPPED
    }

    /**
     * Created by ensureClient on the first start or stop and reused afterwards, so the context
     * from that first call is the one kept.
     */
    static HwPushManager instance    = null;
    Context              context     = null;
    HuaweiApiClient      apiClient   = null;
    TokenState           state       = null;
    String               pendingToken = null;

    public static void start(Context context) {
        LogUtil.Debug("PushHw", "start push service");
        ensureClient(context);
        // If the connection has not completed yet, this only records STARTING.
        instance.requestToken();
    }

    public static void stop(Context context, String token) {
        LogUtil.Debug("PushHw", "stop push service");
        ensureClient(context);
        instance.deleteToken(token);
    }

    @Override
    public void onConnected() {
        LogUtil.Info("PushHw", "onConnected ");
        // Only the latest waiting request is replayed, since state holds a single value.
        if (state == TokenState.STARTING) {
            requestToken();
        } else if (state == TokenState.STOPING) {
            deleteToken(pendingToken);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.Info("PushHw", "onConnectionFailed, ErrorCode: %d", connectionResult.getErrorCode());
        // Sent on any connection failure, whether or not a token request is waiting.
        PnsService.sendEvent(context, "evregko");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogUtil.Info("PushHw", "onConnectionSuspended, cause:%d IsConnected:%b", cause, apiClient.isConnected());
    }

    private static void ensureClient(Context context) {
        if (instance == null) {
            instance = new HwPushManager();
            instance.context = context;
            instance.apiClient = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(instance)
                    .addOnConnectionFailedListener(instance)
                    .build();
        }
        // A client whose connection failed is connected again.
        if (!instance.apiClient.isConnected())
            instance.apiClient.connect();
    }

    private void requestToken() {
        if (apiClient.isConnected()) {
            LogUtil.Debug("PushHw", "requesting token");
            new Thread() {
                @Override
                public void run() {
                    // await blocks this background thread until the call completes. Its result is
                    // not read here, and a token is reported from HwReceiver.onToken.
                    HuaweiPush.HuaweiPushApi.getToken(apiClient).await();
                    // Runs only after the token call has returned.
                    HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(apiClient, true);
                }
            }.start();
            // Set immediately, before the background thread has finished.
            state = TokenState.STARTED;
        } else {
            state = TokenState.STARTING;
        }
    }

    private void deleteToken(final String token) {
        if (apiClient.isConnected()) {
            LogUtil.Debug("PushHw", "deleting token");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Any exception is logged, and the finally block reports "evregko" whether
                        // or not the deletion succeeded.
                        HuaweiPush.HuaweiPushApi.deleteToken(apiClient, token);
                    } catch (Exception e) {
                        LogUtil.Error("PushHw", "delete token exception: %s", e.toString());
                    } finally {
                        PnsService.sendEvent(context, "evregko");
                    }
                }
            }.start();
            state = TokenState.STOPPED;
            pendingToken = token;
        } else {
            state = TokenState.STOPING;
            // The token is kept so onConnected can pass it to deleteToken.
            pendingToken = token;
        }
    }
}

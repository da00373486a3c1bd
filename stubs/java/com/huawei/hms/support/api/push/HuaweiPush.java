package com.huawei.hms.support.api.push;

import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;

import java.util.UUID;

/**
 * Stand-in of the HMS push API (no registry serves it). A token is issued for the app and
 * delivered by a broadcast to the app's PushReceiver.
 */
public class HuaweiPush {
    public static final Object PUSH_API = new Object();

    public static final Api HuaweiPushApi = new Api();

    public static class TokenResult {
        private final String token;

        TokenResult(String token) {
            this.token = token;
        }

        public String await() {
            return token;
        }
    }

    public static class Api {
        private String token;

        public synchronized TokenResult getToken(HuaweiApiClient client) {
            if (!client.isConnected())
                return new TokenResult(null);
            if (token == null)
                token = UUID.randomUUID().toString().replace("-", "");
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(client.getContext().getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            client.getContext().sendBroadcast(intent);
            return new TokenResult(token);
        }

        public void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
            // messages reach the receiver as broadcasts either way
        }

        public synchronized void deleteToken(HuaweiApiClient client, String token) {
            if (token == null || !token.equals(this.token))
                throw new IllegalArgumentException("unknown token");
            this.token = null;
        }
    }
}

package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in of the Meizu push SDK (no registry serves it). register issues a push id for the app
 * and unRegister drops it; each answers by a broadcast to the app's MzPushMessageReceiver.
 */
public class PushManager {
    private static String pushId;

    public static synchronized void register(Context context, String appId, String appKey) {
        boolean valid = appId != null && appId.length() > 0 && appKey != null && appKey.length() > 0;
        if (valid && pushId == null)
            pushId = UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, valid ? pushId : "");
        context.sendBroadcast(intent);
    }

    public static synchronized void unRegister(Context context, String appId, String appKey) {
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_UNREGISTER);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MzPushMessageReceiver.EXTRA_SUCCESS, pushId != null);
        pushId = null;
        context.sendBroadcast(intent);
    }
}

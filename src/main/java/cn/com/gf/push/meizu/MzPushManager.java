/*
 * Thin static wrappers that pass the app id and key to the Meizu PushManager to register or
 * unregister.
 */
package cn.com.gf.push.meizu;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;

public class MzPushManager {

    public static void register(Context context, String appId, String appKey) {
        PushManager.register(context, appId, appKey);
    }

    public static void unregister(Context context, String appId, String appKey) {
        PushManager.unRegister(context, appId, appKey);
    }
}

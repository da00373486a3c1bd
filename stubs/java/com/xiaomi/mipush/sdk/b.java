package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in of the MiPush SDK (no registry serves it), under the name the callers use.
 * a(Context, String, String) registers the app and answers with a register result broadcast to the
 * app's PushMessageReceiver; g(Context) unregisters; a(Context, int) sets the mode.
 */
public class b {
    private static String regId;
    private static int mode;

    public static synchronized void a(Context context, String appId, String appKey) {
        boolean valid = appId != null && appId.length() > 0 && appKey != null && appKey.length() > 0;
        if (valid && regId == null)
            regId = UUID.randomUUID().toString().replace("-", "");
        ArrayList<String> args = new ArrayList<>();
        if (valid)
            args.add(regId);
        Intent intent = new Intent(PushMessageReceiver.ACTION_REGISTER_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, "register");
        intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGS, args);
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT, valid ? 0L : 70000001L);
        intent.putExtra(PushMessageReceiver.EXTRA_REASON, valid ? null : "invalid appid or appkey");
        context.sendBroadcast(intent);
    }

    public static synchronized void g(Context context) {
        regId = null;
    }

    public static synchronized void a(Context context, int mode) {
        b.mode = mode;
    }
}

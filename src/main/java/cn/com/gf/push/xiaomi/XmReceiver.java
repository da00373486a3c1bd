/*
 * Takes callbacks from the Xiaomi push library and turns them into PnsService calls tagged with
 * the channel name "xm". Pass-through messages and arrived notifications go to sendReceive,
 * clicked notifications go to sendAction as "click", and a register result becomes an "evregok"
 * event carrying the channel id or an "evregko" event. Other command results are only logged.
 */
package cn.com.gf.push.xiaomi;

import android.content.Context;
import android.content.Intent;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.util.LogUtil;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XmReceiver extends PushMessageReceiver {
    final static String TAG = "XmReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage msg) {
        LogUtil.Debug(TAG, "ReceivePassThroughMessage: %s", msg.toString());
        // Pass-through and arrived messages take the same path, each forwarding msg.c() with the
        // flag false.
        PnsService.sendReceive(context, "xm", msg.c(), false);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage msg) {
        LogUtil.Debug(TAG, "NotificationMessageClicked: %s", msg.toString());
        PnsService.sendAction(context, "click", "xm", msg.c());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage msg) {
        LogUtil.Debug(TAG, "NotificationMessageArrived: %s", msg.toString());
        PnsService.sendReceive(context, "xm", msg.c(), false);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage cmdResult) {
        // Results of other commands are only logged, and only while debug logging is on.
        LogUtil.Debug(TAG, "onCommandResult: %s", cmdResult.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage cmdResult) {
        LogUtil.Debug(TAG, "onReceiveRegisterResult: %s", cmdResult.toString());

        String command = cmdResult.a();
        List<String> args = cmdResult.b();
        // The first argument of a register result is taken as the registration id; a null or empty
        // list gives null.
        String cmdArg1 = ((args != null && args.size() > 0) ? args.get(0) : null);
        if ("register".equals(command)) {
            // A c() of zero is the only value handled as success; any other value is logged
            // together with d() and reported as a failure.
            if (cmdResult.c() == 0) {
                LogUtil.Debug(TAG, "register success, regid: %s", cmdArg1);
                Intent intent = new Intent();
                intent.putExtra("channel", "xm");
                // The receiving side gets the channel name and the registration id as intent
                // extras along with the "evregok" event.
                intent.putExtra("channelid", cmdArg1);
                PnsService.sendEventWithIntent(context, "evregok", intent);
            } else {
                LogUtil.Error(TAG, "register failed, reason: %s", cmdResult.d());
                PnsService.sendEvent(context, "evregko");
            }
        } else {
            // Any command other than "register" that arrives here is logged as an error and not
            // forwarded.
            LogUtil.Error(TAG, "not register message: %s", cmdResult.toString());
        }
    }
}

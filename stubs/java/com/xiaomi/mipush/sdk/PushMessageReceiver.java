/*
 * Builds a MiPushCommandMessage from a register-result broadcast, with result -1 when that extra
 * is missing, and wraps the content extra in a MiPushMessage for the other three actions;
 * onCommandResult is never called from here.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in of the MiPush receiver (no registry serves it): turns the stand-in's broadcasts into the
 * callbacks. Message broadcasts carry the content in the extra "content".
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_RESULT = "com.xiaomi.mipush.sdk.REGISTER_RESULT";
    public static final String ACTION_MESSAGE = "com.xiaomi.mipush.sdk.MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.xiaomi.mipush.sdk.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.xiaomi.mipush.sdk.NOTIFICATION_CLICKED";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_ARGS = "args";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTER_RESULT.equals(action)) {
            onReceiveRegisterResult(context, new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                    intent.getStringArrayListExtra(EXTRA_ARGS), intent.getLongExtra(EXTRA_RESULT, -1),
                    intent.getStringExtra(EXTRA_REASON)));
        } else if (ACTION_MESSAGE.equals(action)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

    public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}

/*
 * Maps four intent actions to callbacks: register gives onRegisterStatus with the pushId extra,
 * unregister gives onUnRegisterStatus with the success extra (false when absent), and notification
 * arrived or clicked pass the three string extras, each null when absent. Other actions are
 * ignored, and nothing here calls onMessage, onPushStatus, the tag and alias callbacks or
 * onNotificationDeleted.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

/**
 * Stand-in of the Meizu push receiver (no registry serves it): turns the stand-in's broadcasts into
 * the callbacks. Notification broadcasts carry title, content and selfDefineContentString.
 */
public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER = "com.meizu.cloud.pushsdk.REGISTER";
    public static final String ACTION_UNREGISTER = "com.meizu.cloud.pushsdk.UNREGISTER";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.meizu.cloud.pushsdk.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.meizu.cloud.pushsdk.NOTIFICATION_CLICKED";
    public static final String EXTRA_PUSH_ID = "pushId";
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_SELF_DEFINE = "selfDefineContentString";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTER.equals(action)) {
            onRegisterStatus(context, new RegisterStatus(intent.getStringExtra(EXTRA_PUSH_ID)));
        } else if (ACTION_UNREGISTER.equals(action)) {
            onUnRegisterStatus(context, new UnRegisterStatus(intent.getBooleanExtra(EXTRA_SUCCESS, false)));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_SELF_DEFINE));
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_SELF_DEFINE));
        }
    }

    @Deprecated
    public abstract void onRegister(Context context, String pushId);

    public abstract void onMessage(Context context, String message);

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onMessage(Context context, String message, String platformExtra);

    @Deprecated
    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus status);

    public abstract void onRegisterStatus(Context context, RegisterStatus status);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus status);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus status);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus status);

    public abstract void onUpdateNotificationBuilder(PushNotificationBuilder builder);

    public abstract void onNotificationArrived(Context context, String title, String content, String selfDefineContentString);

    public abstract void onNotificationClicked(Context context, String title, String content, String selfDefineContentString);

    public abstract void onNotificationDeleted(Context context, String title, String content, String selfDefineContentString);

    public abstract void onNotifyMessageArrived(Context context, String message);
}

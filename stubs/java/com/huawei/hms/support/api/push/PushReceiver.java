/*
 * Dispatches each broadcast by action to one of four abstract callbacks; an EVENT's Event comes
 * from enum name via valueOf, so a missing name throws NullPointerException and an unknown one
 * IllegalArgumentException.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in of the HMS push receiver (no registry serves it): turns the stand-in's broadcasts into
 * the callbacks. An EVENT broadcast names its Event in the extra "event" and carries the rest
 * (pushNotifyId, pushMsg) as extras.
 */
public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.hms.support.api.push.TOKEN";
    public static final String ACTION_MESSAGE = "com.huawei.hms.support.api.push.MESSAGE";
    public static final String ACTION_EVENT = "com.huawei.hms.support.api.push.EVENT";
    public static final String ACTION_STATE = "com.huawei.hms.support.api.push.STATE";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_STATE = "state";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_MESSAGE.equals(action)) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_EVENT.equals(action)) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onEvent(context, Event.valueOf(extras.getString(EXTRA_EVENT)), extras);
        } else if (ACTION_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra(EXTRA_STATE, false));
        }
    }

    public abstract void onToken(Context context, String token);

    public abstract void onPushMsg(Context context, byte[] msg, String token);

    public abstract void onEvent(Context context, Event event, Bundle extras);

    public abstract void onPushState(Context context, boolean connected);
}

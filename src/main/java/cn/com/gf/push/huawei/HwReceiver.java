/*
 * Receives callbacks from the Huawei push SDK and forwards them to PnsService under the "hw"
 * channel name. A new token becomes the "evregok" event with channel and channelid extras. A
 * pass-through payload is decoded as UTF-8 and sent on as a received message. A notification open
 * or button click cancels the shown notification and sends a "click" action with the message
 * content.
 */
package cn.com.gf.push.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.util.LogUtil;

import com.huawei.hms.support.api.push.PushReceiver;

import java.io.UnsupportedEncodingException;

public class HwReceiver extends PushReceiver {
    final static String TAG = "HwReceiver";

    @Override
    public void onToken(Context context, String token) {
        LogUtil.Debug(TAG, "huawei token: %s", token);

        // 上报token
        Intent intent = new Intent();
        // The channel and channelid extras tell the receiver which push provider the token belongs
        // to.
        intent.putExtra("channel", "hw");
        intent.putExtra("channelid", token);
        PnsService.sendEventWithIntent(context, "evregok", intent);
    }

    @Override
    public void onPushMsg(Context context, byte[] bytes, String s) {
        try {
            String msg = new String(bytes, "UTF-8");
            LogUtil.Debug(TAG, "receive message: %s", msg);
            // Passes false as the last argument, whereas MzReceiver's notification-arrival path
            // passes true.
            PnsService.sendReceive(context, "hw", msg, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event)) {
            // 0 is the default when the extra is missing, and in that case no notification is
            // cancelled.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if(0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String content = extras.getString("pushMsg");
            LogUtil.Debug(TAG, "click message: %s", content);
            // The open event and the button-click event report the same "click" action.
            PnsService.sendAction(context, "click", "hw", content);
        } else if (Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            if(0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String content = extras.getString("pushMsg");
            LogUtil.Debug(TAG, "get click btn message: %s", content);
            PnsService.sendAction(context, "click", "hw", content);
        } else {
            // Any other event type is only logged.
            LogUtil.Warning(TAG, "get unknown event: %s", event);
        }
    }

    @Override
    public void onPushState(Context context, boolean connected) {
        try {
            LogUtil.Debug(TAG, "push status: %s", connected? "Connected" : "Disconnected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

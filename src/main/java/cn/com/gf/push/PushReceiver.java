/*
 * Routes push broadcasts by intent action to subclass callbacks: registration id, user bind,
 * unbind, incoming message, message click and kickout. onReceive reads the matching string extras
 * and drops regid, bind and unbind events whose required extras are null or empty. It wraps
 * message payloads in a PushMessage with the click flag set, and passes kickout text through
 * unchanged. Actions other than these six are ignored.
 */
package cn.com.gf.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.gf.push.util.LogUtil;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGID = "cn.com.gf.push.notify.regid";
    public static final String ACTION_BIND = "cn.com.gf.push.notify.bind";
    public static final String ACTION_UNBIND = "cn.com.gf.push.notify.unbind";
    public static final String ACTION_MESSAGE = "cn.com.gf.push.notify.message";
    public static final String ACTION_CLICK = "cn.com.gf.push.notify.click";
    public static final String ACTION_KICKOUT = "cn.com.gf.push.notify.kickout";

    public static final String EXTRA_TYPE_REGID = "regid";
    public static final String EXTRA_TYPE_UID = "uid";
    public static final String EXTRA_TYPE_MESSAGE = "message";

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(ACTION_REGID.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_TYPE_REGID);
            LogUtil.Debug(TAG, "regId: " + regId);
            // A null or empty regid means there is nothing to report, so onRegId is not called.
            if(regId != null && regId.length() > 0) {
                onRegId(context, regId);
            }
        } else if(ACTION_BIND.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_TYPE_REGID);
            String uid = intent.getStringExtra(EXTRA_TYPE_UID);
            LogUtil.Debug(TAG, "bind uid: " + uid + " to regId: " + regId);
            // Both regid and uid must be non-empty; a bind with either one missing is logged but
            // dropped.
            if(regId != null && regId.length() > 0 && uid != null && uid.length() > 0) {
                onBind(context, regId, uid);
            }
        } else if(ACTION_UNBIND.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_TYPE_REGID);
            LogUtil.Debug(TAG, "unbind uid regid: " + regId);
            if(regId != null && regId.length() > 0) {
                onUnbind(context, regId);
            }
        } else if(ACTION_MESSAGE.equals(action)) {
            String message = intent.getStringExtra(EXTRA_TYPE_MESSAGE);
            LogUtil.Debug(TAG, "receive message: " + message);
            // A malformed or null payload still produces a PushMessage, with null mid and data, so
            // onMessage is reached in that case too.
            PushMessage pm = new PushMessage(message);
            if(pm != null) {
                // Received messages are marked 0 here, replacing any click value; clicked ones are
                // marked 1 below.
                pm.setClick(0);
                onMessage(context, pm);
            }
        } else if(ACTION_CLICK.equals(action)) {
            String message = intent.getStringExtra(EXTRA_TYPE_MESSAGE);
            LogUtil.Debug(TAG, "click message: " + message);
            PushMessage pm = new PushMessage(message);
            if(pm != null) {
                pm.setClick(1);
                onClick(context, pm);
            }
        } else if(ACTION_KICKOUT.equals(action)) {
            String message = intent.getStringExtra(EXTRA_TYPE_MESSAGE);
            LogUtil.Debug(TAG, "kickout message: " + message);
            // The kickout text is not checked, so onKickOut may get null or an empty string.
            onKickOut(context, message);
        }
    }

    /**
     * Subclasses implement these; each is called from onReceive only after the checks above, where
     * there are any.
     */
    public abstract void onRegId(Context context, String regId);
    public abstract void onBind(Context context, String regId, String uid);
    public abstract void onUnbind(Context context, String regId);
    public abstract void onMessage(Context context, PushMessage pMsg);
    public abstract void onClick(Context context, PushMessage pMsg);
    public abstract void onKickOut(Context context, String msg);
}

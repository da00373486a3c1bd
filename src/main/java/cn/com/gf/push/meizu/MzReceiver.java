/*
 * Receives callbacks from the Meizu push SDK and forwards the relevant ones to PnsService under
 * the "mz" channel name. Registration results become "evregok" with the push id as channelid, or
 * "evregko" when no id comes back. A successful unregistration also reports "evregko". When a
 * notification arrives, its self-defined content is sent as a received message, and a click sends
 * a "click" action with that content. The remaining callbacks only log.
 */
package cn.com.gf.push.meizu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.util.CommonUtil;
import cn.com.gf.push.util.LogUtil;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MzReceiver extends MzPushMessageReceiver {
    private final static String TAG = "MzReceiver";
    /**
     * Set on each broadcast by onReceive before the superclass dispatches it; the callbacks below
     * use their own context parameter.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The superclass dispatches the intent to the callback methods below, so the field is
        // already set when they run.
        super.onReceive(context, intent);
    }

    @Override
    @Deprecated
    public void onRegister(Context context, String pushId) {
        // 调用PushManager.register(context)后，接收服务端返回的PushID
        LogUtil.Info(TAG, "onRegister pushID " + pushId);
        // 把PushID上报给应用服务器
        if (CommonUtil.isNotEmpty(pushId)) {
            // A null or empty push id sends nothing here, whereas onRegisterStatus reports
            // "evregko" in that case.
            Intent intent = new Intent();
            intent.putExtra("channel", "mz");
            intent.putExtra("channelid", pushId);
            PnsService.sendEventWithIntent(context, "evregok", intent);
        }
    }

    @Override
    public void onMessage(Context context, String message) {
        // 接收服务器推送的透传消息
        Log.i(TAG, "onMessage " + message);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        //接收服务端推送的自定义消息
        LogUtil.Info(TAG, "flyme3 onMessage ");
        intent.getExtras().toString();
    }

    @Override
    public void onMessage(Context context, String message, String platformExtra) {
        //接收服务端推送的自定义消息内容和extra字段
        LogUtil.Info(TAG, "onMessage " + message + " platformExtra " + platformExtra);
    }

    @Override
    @Deprecated
    public void onUnRegister(Context context, boolean b) {
        // 调用PushManager.unRegister(context)后的回调函数
        Log.i(TAG, "onUnRegister " + b);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        LogUtil.Info(TAG, "onPushStatus " + pushSwitchStatus.toString());
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        //注册状态回调
        LogUtil.Info(TAG, "onRegisterStatus " + registerStatus);
        // A non-empty push id reports success with the same extras as onRegister; otherwise a
        // failure is reported.
        if (CommonUtil.isNotEmpty(registerStatus.getPushId())) {
            Intent intent = new Intent();
            intent.putExtra("channel", "mz");
            intent.putExtra("channelid", registerStatus.getPushId());
            PnsService.sendEventWithIntent(context, "evregok", intent);
        } else {
            PnsService.sendEvent(context, "evregko");
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        //反注册回调
        LogUtil.Info(TAG, "onUnRegisterStatus " + unRegisterStatus + " " + context.getPackageName());
        // A null status or a failed unregistration sends no event.
        if (unRegisterStatus != null && unRegisterStatus.isUnRegisterSuccess()) {
            PnsService.sendEvent(context, "evregko");
        }
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        //标签上传回调
        LogUtil.Info(TAG, "onSubTagsStatus " + subTagsStatus + " " + context.getPackageName());
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        //别名上传回调
        LogUtil.Info(TAG, "onSubAliasStatus " + subAliasStatus + " " + context.getPackageName());
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        //预留接口
        LogUtil.Info(TAG, "onUpdateNotificationBuilder " + pushNotificationBuilder.toString());
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String selfDefineContentString) {
        //通知栏消息到达回调
        LogUtil.Info(TAG, "onNotificationArrived title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);
        // Passes true as the last argument, whereas HwReceiver.onPushMsg passes false.
        PnsService.sendReceive(context, "mz", selfDefineContentString, true);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String content, String selfDefineContentString) {
        //通知栏消息点击回调
        LogUtil.Info(TAG, "onNotificationClicked title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);
        // Uses the same action shape as HwReceiver's click handling, with "mz" as the channel.
        PnsService.sendAction(context, "click", "mz", selfDefineContentString);
    }

    @Override
    public void onNotificationDeleted(Context context, String title, String content, String selfDefineContentString) {
        //通知栏消息删除回调
        LogUtil.Info(TAG, "onNotificationDeleted title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);
    }

    @Override
    public void onNotifyMessageArrived(Context context, String message) {
        // Only logged; no event is sent to PnsService.
        LogUtil.Info(TAG, "onNotifyMessageArrived messsage " + message);
    }
}

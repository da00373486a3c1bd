/*
 * Acts as the single entry point that routes push commands, connection events and notification
 * actions into one PushClient. The static helpers build explicit intents carrying an action and
 * extras and hand them to startService. onStartCommand queues each non-null intent on a
 * single-thread executor, and handleIntent maps the action to a PushClient call or to local
 * handling. Received messages are checked by mid against stored ones, acknowledged, broadcast to
 * the app and shown as a notification while the app is not in the foreground. The notification's
 * tap and swipe are wired to ClickService with the actions click and remove.
 */
package cn.com.gf.push.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.com.gf.push.PushReceiver;
import cn.com.gf.push.R;
import cn.com.gf.push.util.LogUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 推送服务：所有命令和事件都以Intent的形式到达这里，交给唯一的PushClient处理。
 * Intents are handled one at a time, in arrival order, on one worker thread, since PushClient is
 * not thread-safe; the state is saved after each.
 */
public class PnsService extends Service {
    static final String TAG = "PnsService";

    private PushClient client;

    private ExecutorService worker;

    // 应用是否在前台，前台时不显示通知
    private boolean foreground = false;

    /**
     * A fresh Intent has no extras bundle, so getExtras returns null and sendEventWithIntent
     * copies nothing.
     */
    public static void sendEvent(Context context, String event) {
        sendEventWithIntent(context, event, new Intent());
    }

    /**
     * The extras of the given intent travel with the event.
     */
    public static void sendEventWithIntent(Context context, String event, Intent extras) {
        Intent intent = new Intent(context, PnsService.class);
        intent.setAction(event);
        // Only the extras are copied; the given intent's action and component are ignored, which
        // lets PnsClient pass a packet's fields in a bare Intent.
        if (extras.getExtras() != null)
            intent.putExtras(extras.getExtras());
        context.startService(intent);
    }

    /**
     * shown is true when the phone has already shown the message as a notification.
     */
    public static void sendReceive(Context context, String channel, String message, boolean shown) {
        Intent intent = new Intent(context, PnsService.class);
        intent.setAction("receive");
        intent.putExtra("channel", channel);
        intent.putExtra("message", message);
        intent.putExtra("shown", shown);
        context.startService(intent);
    }

    /**
     * action is "click" or "remove"; message is a stored mid or a vendor's message text.
     */
    public static void sendAction(Context context, String action, String channel, String message) {
        Intent intent = new Intent(context, PnsService.class);
        intent.setAction(action);
        intent.putExtra("channel", channel);
        intent.putExtra("message", message);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetStatus.GetNetworkState(this, false);
        // PushClient and the worker exist once per service instance; onStartCommand relies on
        // onCreate having run first.
        client = new PushClient(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, which a sticky service can be restarted with, is ignored.
        if (intent != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleIntent(intent);
                        // save runs on the worker after each intent, so the state is saved in
                        // handling order; an exception skips that save, is logged and leaves the
                        // worker running.
                        client.save();
                    } catch (Exception e) {
                        LogUtil.Error(TAG, "handle %s error: %s", intent.getAction(), e.toString());
                    }
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets the intents already queued finish but takes no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        LogUtil.Debug(TAG, "action: %s", action);

        if (action == null)
            return;

        // The log level is set from the debug extra before PushClient handles evinit.
        if ("init".equals(action)) {
            LogUtil.setDebug(intent.getBooleanExtra("debug", false));
            client.dispatchEvent("evinit", intent);
        } else if ("start".equals(action) || "bind".equals(action) || "unbind".equals(action)
                || "stop".equals(action) || "check".equals(action)) {
            // For example, action "bind" is dispatched as "evbind" with the same intent, so its
            // extras reach PushClient.
            client.dispatchEvent("ev" + action, intent);
        } else if (action.startsWith("ev")) {
            // Events from PnsClient already carry the prefix, such as "evkick", and pass through
            // unchanged.
            client.dispatchEvent(action, intent);
        } else if ("settag".equals(action)) {
            client.setTag(intent.getStringExtra("tagname"), intent.getStringExtra("tagvalue"));
        } else if ("unsettag".equals(action)) {
            client.deleteTag(intent.getStringExtra("tagname"));
        } else if ("setting".equals(action)) {
            client.setSoundVibrate(intent.getBooleanExtra("sound", true), intent.getBooleanExtra("vibrate", true));
        } else if ("badge".equals(action)) {
            client.setBadge(intent.getIntExtra("badge", 0));
        } else if ("incbadge".equals(action)) {
            client.addBadge(intent.getIntExtra("badge", 0));
        } else if ("save".equals(action)) {
            client.setPref(intent.getStringExtra("key"), intent.getStringExtra("value"));
        } else if ("fg".equals(action)) {
            // foreground is kept only in this instance's memory and is not saved, so it starts
            // false again when the service is recreated.
            foreground = true;
        } else if ("bg".equals(action)) {
            foreground = false;
        } else if ("receive".equals(action)) {
            onReceive(intent.getStringExtra("channel"), intent.getStringExtra("message"),
                    intent.getBooleanExtra("shown", false));
        } else if ("click".equals(action)) {
            onClick(intent.getStringExtra("channel"), intent.getStringExtra("message"));
        } else if ("remove".equals(action)) {
            client.reportTagRemove(intent.getStringExtra("channel"), intent.getStringExtra("message"));
        }
    }

    /**
     * 收到推送消息：已存储的消息只再确认一次，新消息存储、确认并通知应用
     */
    private void onReceive(String channel, String message, boolean shown) {
        // A null result ends handling; an empty list simply does nothing.
        List<PnsMessage> messages = PnsMessage.parse(channel, message);

        if (messages == null)
            return;

        for (PnsMessage msg : messages) {
            // A message already stored is confirmed again with reportRecv but gets no
            // notification, no badge change and no broadcast, so a repeated delivery reaches the
            // app once.
            if (client.findMessage(msg.getMid()) != null) {
                client.reportRecv(channel, msg.getMid());
                continue;
            }

            Integer badge = msg.getBadge();
            // The badge is applied before the notification and the broadcast.
            if (badge != null)
                client.setBadge(badge);

            // No notification is posted when the message was already shown by the phone or while
            // the app is in the foreground; the ack and broadcast below still happen.
            if (!shown && !foreground)
                showNotification(msg);

            client.reportAck(msg);

            Intent intent = new Intent(PushReceiver.ACTION_MESSAGE);
            intent.setPackage(getPackageName());
            // setPackage limits the broadcast to this app's own receivers; the raw data is what
            // the page later gets in its callback.
            intent.putExtra(PushReceiver.EXTRA_TYPE_MESSAGE, msg.getDataRaw());
            sendBroadcast(intent);
        }
    }

    /**
     * 点击通知：上报点击，通知应用并打开应用
     */
    private void onClick(String channel, String message) {
        // message is first tried as a stored mid, which is what this service's own notifications
        // carry.
        PnsMessage msg = client.findMessage(message);

        if (msg != null) {
            client.reportTagAck(channel, message);
        } else {
            // 厂商通道的点击带的是消息内容
            List<PnsMessage> messages = PnsMessage.parse(channel, message);
            if (messages == null || messages.isEmpty())
                return;

            msg = messages.get(0);
            // A vendor click for a message also stored locally is reported by mid as a tag ack; an
            // unknown one is reported as a click.
            if (client.findMessage(msg.getMid()) != null)
                client.reportTagAck(channel, msg.getMid());
            else
                client.reportClick(msg);
        }

        Intent intent = new Intent(PushReceiver.ACTION_CLICK);
        intent.setPackage(getPackageName());
        intent.putExtra(PushReceiver.EXTRA_TYPE_MESSAGE, msg.getDataRaw());
        sendBroadcast(intent);

        // getLaunchIntentForPackage can return null when the app has no launcher activity.
        // FLAG_ACTIVITY_NEW_TASK is needed because a Service context starts the activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    private void showNotification(PnsMessage msg) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean sound = client.isSoundOn();
        boolean vibrate = client.isVibrateOn();
        // The id is read, then the counter advanced, so the next notification gets the next
        // number: id 3 here means 4 next time.
        int id = client.getNotifyId();
        client.incrementNotifyId();
        msg.setNotifyid(id);

        String title = msg.getData().get("title");
        if (title == null)
            title = getString(R.string.app_name);

        Notification.Builder builder;
        // 8.0以后声音和震动由通知渠道决定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration cannot be changed after it is created, so each
            // combination gets its own id: sound off and vibrate on gives "gfpush_01".
            String channelId = "gfpush_" + (sound ? 1 : 0) + (vibrate ? 1 : 0);
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound)
                channel.setSound(null, null);
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
            // Before 8.0 the defaults bits carry the settings: sound on and vibrate off sets only
            // DEFAULT_SOUND.
            builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }

        builder.setSmallIcon(R.drawable.stat_sys_third_app_notify)
                .setContentTitle(title)
                .setContentText(msg.getData().get("content"))
                .setAutoCancel(true)
                .setContentIntent(clickIntent("click", msg, id * 2))
                .setDeleteIntent(clickIntent("remove", msg, id * 2 + 1));

        // Posting with an id already in use replaces that notification; autoCancel removes it when
        // tapped.
        manager.notify(id, builder.build());
    }

    private PendingIntent clickIntent(String action, PnsMessage msg, int requestCode) {
        Intent intent = new Intent(this, ClickService.class);
        intent.setAction(action);
        intent.putExtra("channel", msg.getChannel());
        // The mid travels as message, and onClick looks it up with findMessage.
        intent.putExtra("message", msg.getMid());
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

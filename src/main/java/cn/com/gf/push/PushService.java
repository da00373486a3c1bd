package cn.com.gf.push;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.common.PushDatabase;
import cn.com.gf.push.util.LogUtil;
import cn.com.gf.push.util.ConfigStore;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry point. Commands go to PnsService as intents carrying an action string, and reads
 * query PushDatabase directly. Until init stores sContext, commands only log an error, and most
 * getters return null.
 */
public class PushService {
    static final String TAG = "PushService";
    /**
     * This holds the application context of the one init was given, for as long as the class
     * stays loaded.
     */
    static Context sContext = null;

    /**
     * Determine whether the app can send notifications out from your
     * setting in Settings | Apps | (your app)
     * @param context app context.
     * @return Returns <code>true</code> if the app is enabled to send
     *     notifications. Returns <code>false</code> otherwise.
     */
    public static Boolean isNotificationEnable(Context context) {
        // areNotificationsEnabled exists only from API 24, so older releases are reported as
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        } else return true;
    }

    /**
     * Open UI for the app to let the user to enable the notification.
     * @param context app context.
     */
    public static void ensureNotificationEnable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // NEW_TASK lets this start from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns true only on the three manufacturers flagged true below, compared ignoring case, and
     * only while "startup_popup" is not stored as "true". Unlisted manufacturers always get false.
     */
    public static boolean shouldPopupAutoStartup(Context context)
    {
        boolean poped = false;
        String brand = Build.MANUFACTURER;
        if(brand.equalsIgnoreCase("xiaomi")) {
            poped = true;
        } else if(brand.equalsIgnoreCase("samsung")) {
            poped = false;
        } else if(brand.equalsIgnoreCase("huawei")) {
            poped = true;
        } else if(brand.equalsIgnoreCase("vivo")) {
            poped = false;
        } else if(brand.equalsIgnoreCase("oppo")) {
            poped = false;
        } else if(brand.equalsIgnoreCase("meizu")) {
            poped = true;
        } else if(brand.equalsIgnoreCase("ulong")) {
            poped = false;
        } else if(brand.equalsIgnoreCase("htc")) {
            poped = false;
        }
        // only brands with an auto startup setting page consult the saved flag
        if(!poped) {
            return false;
        }
        String value = getConfig(context, "startup_popup");
        try {
            // parseBoolean treats null or any text other than "true", ignoring case, as false, so
            // the prompt is offered until the flag is saved.
            poped = !Boolean.parseBoolean(value);
        } catch (Exception ex) {
        }
        return poped;
    }

    /**
     * Opens the manufacturer's auto-start screen by explicit component; other manufacturers get
     * this app's details screen. If launching fails, general Settings opens instead. In every case
     * the flag is saved afterwards, so the prompt is offered once.
     */
    public static void popupAutoStartupSetting(Context context)
    {
        String brand = Build.MANUFACTURER;
        Intent intent = new Intent();
        ComponentName cm = null;
        try {
            // NEW_TASK lets this start from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(brand.equalsIgnoreCase("xiaomi")) {
                cm = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if(brand.equalsIgnoreCase("samsung")) {
                cm = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if(brand.equalsIgnoreCase("huawei")) {
                cm = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
            } else if(brand.equalsIgnoreCase("vivo")) {
                cm = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
            } else if(brand.equalsIgnoreCase("oppo")) {
                cm = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
            } else if(brand.equalsIgnoreCase("meizu")) {
                cm = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
            } else if(brand.equalsIgnoreCase("ulong")) {
                cm = new ComponentName("com.yulong.android.coolsafe", "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
            } else if(brand.equalsIgnoreCase("htc")) {
                cm = new ComponentName("com.htc.htcappopsguarddog", "com.htc.htcappopsguarddog.HtcBootCompletedOpCategoryActivity");
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            }
            // For unlisted manufacturers cm is null, so the intent resolves by its action and
            // package data alone.
            intent.setComponent(cm);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The flag is saved through the service's "save" action rather than written to
        // PushDatabase here, and it is saved even after the fallback.
        Intent saveIntent = new Intent(context, PnsService.class);
        saveIntent.setAction("save");
        saveIntent.putExtra("key", "startup_popup");
        saveIntent.putExtra("value", "true");
        context.startService(saveIntent);
    }

    /**
     * Call this before anything else; it stores the context every later call depends on. A config
     * of 1 is logged as product and any other value as test.
     */
    public static void init(Context context, boolean debug, int config, String versionName) {
        LogUtil.setDebug(debug);
        LogUtil.Debug(TAG, "push service initializing, environment: %s", config==1?"product":"test");
        sContext = context.getApplicationContext();
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("init");
        intent.putExtra("appver", versionName);
        intent.putExtra("config", config);
        intent.putExtra("debug", debug);
        sContext.startService(intent);
    }

    /**
     * appid, key and uid are forwarded unchecked and may be null.
     */
    public static void startService(String appid, String key, String uid) {
        LogUtil.Info(TAG, "starting push service");
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("start");
        intent.putExtra("appid", appid);
        intent.putExtra("key", key);
        intent.putExtra("uid", uid);
        sContext.startService(intent);
    }

    public static void bindUser(String uid) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        // uid invalid
        if(uid == null || uid.length() <= 0 || uid.length() >= 64) {
            LogUtil.Error(TAG, "invalid uid");
            return;
        }

        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("bind");
        intent.putExtra("uid", uid);
        sContext.startService(intent);
    }

    public static void unBindUser() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }

        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("unbind");
        sContext.startService(intent);
    }

    /**
     * set tag to the device
     * @param t tag's name, must start with 'u' or 'd'
     * @param v tag's value
     */
    public static void setTag(String t, String v) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        // tagName invalid
        if(t == null || t.length() <= 0 || t.length() >= 64) {
            LogUtil.Error(TAG, "invalid tagname");
            return;
        }
        // tagValue invalid
        if(v == null || v.length() <= 0 || v.length() >= 64) {
            LogUtil.Error(TAG, "invalid tagValue");
            return;
        }
        // tagName invalid prefix
        if(t.charAt(0) != 'u' && t.charAt(0) != 'd') {
            LogUtil.Error(TAG, "invalid tagname prefix");
            return;
        }

        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("settag");
        intent.putExtra("tagname", t);
        intent.putExtra("tagvalue", v);
        sContext.startService(intent);
    }

    /**
     * unset tag to the device
     * @param t tag's name, must start with 'u' or 'd'
     */
    public static void unsetTag(String t) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        // tagName invalid
        if(t == null || t.length() <= 0 || t.length() >= 64) {
            LogUtil.Error(TAG, "invalid tagname");
            return;
        }
        // tagName invalid prefix
        if(t.charAt(0) != 'u' && t.charAt(0) != 'd') {
            LogUtil.Error(TAG, "invalid tagname prefix");
            return;
        }

        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("unsettag");
        intent.putExtra("tagname", t);
        sContext.startService(intent);
    }

    /**
     * set push service language, stored as the "fLang" tag
     * @param lang language
     */
    public static void setLanguage(String lang) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        // language invalid
        if(lang == null || lang.length() <= 0 || lang.length() >= 64) {
            LogUtil.Error(TAG, "invalid language");
            return;
        }

        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("settag");
        // "fLang" starts with 'f', so it gets past the prefix rule setTag enforces by using the
        // same "settag" action directly.
        intent.putExtra("tagname", "fLang");
        intent.putExtra("tagvalue", lang);
        sContext.startService(intent);
    }

    /**
     * tell the push service the App is in foreground
     */
    public static void setForeground() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        // This only notifies the service; nothing is stored here.
        intent.setAction("fg");
        sContext.startService(intent);
    }

    /**
     * tell the push service the App is in background
     */
    public static void setBackground() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("bg");
        sContext.startService(intent);
    }

    /**
     * set how new messages are notified
     * @param sound true=play sound when new message
     * @param vibrate true=vibrate when new message
     */
    public static void setSoundVibrate(boolean sound, boolean vibrate) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("setting");
        intent.putExtra("sound", sound);
        intent.putExtra("vibrate", vibrate);
        sContext.startService(intent);
    }

    /**
     * set App's badge to client
     * @param b the badge number
     */
    public static void setBadge(int b) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("badge");
        // The same "badge" extra carries an absolute count under the "badge" action and an
        // increment under "incbadge".
        intent.putExtra("badge", b);
        sContext.startService(intent);
    }

    /**
     * add the badge to client
     * @param c how much badge number to add
     */
    public static void updateBadge(int c) {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("incbadge");
        intent.putExtra("badge", c);
        sContext.startService(intent);
    }

    /**
     * stop the push service
     */
    public static void stopService() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return;
        }
        Intent intent = new Intent(sContext, PnsService.class);
        intent.setAction("stop");
        // Stopping is also requested through startService, with the action "stop".
        sContext.startService(intent);
    }

    /**
     * push service enable status
     * @return true=enabled, false=not enabled
     */
    public static Boolean isEnable() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            // This returns null before init, so unboxing the result straight into a boolean
            // throws.
            return null;
        }
        // A missing "enable" value reads as false.
        return Boolean.parseBoolean(getConfig(sContext, "enable"));
    }

    /**
     * get the sound setting of the push service
     * @return true=play sound while message in, false=mute
     */
    public static Boolean getSound() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            // Unlike isEnable and getVibrate, this returns false rather than null before init.
            return false;
        }
        return Boolean.parseBoolean(getConfig(sContext, "sound"));
    }

    /**
     * get the vibrate setting of the push service
     * @return true=vibrate while message in, false=no vibrate
     */
    public static Boolean getVibrate() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return null;
        }
        return Boolean.parseBoolean(getConfig(sContext, "vibrate"));
    }

    /**
     * get push channel
     * @return the channel, "def" if none is set
     */
    public static String getChannel() {
        // service not init yet
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init yet, call init api first");
            return null;
        }
        String channel = getConfig(sContext, "channel");
        // A missing channel is reported as "def", the same default getPushInfo uses.
        if(channel == null) channel = "def";

        return channel;
    }

    /**
     * get the regid of current device
     * @return regid of current device
     */
    public static String getRegId() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        return getConfig(sContext, "regId");
    }

    /**
     * get the uid of user that current device binded
     * @return uid of device binding
     */
    public static String getUid() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
        }
        else {
            PushDatabase pDb = new PushDatabase(sContext);
            ConfigStore config = new ConfigStore();
            config.putAll(pDb.getAllConfig());

            // "realuid" wins over "uid" when present; getPushInfo applies the same rule.
            if (config.getString("realuid", null) != null)
                return config.getString("realuid", null);
            return config.getString("uid", null);
        }
        return null;
    }

    /**
     * get the current badge number of client
     * @return badge of client
     */
    public static Integer getBadge() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        // No stored badge counts as 0, as in PushClient. Integer.parseInt throws
        // NumberFormatException when the stored badge is not a decimal integer.
        String badge = getConfig(sContext, "badge");
        return badge == null ? 0 : Integer.parseInt(badge);
    }

    /**
     * get message according to the mid
     * @param mid the message's mid
     * @return message according the mid
     */
    public static PushMessage getMessages(String mid) {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        PushDatabase pdb = new PushDatabase(sContext);
        // The stored text is parsed by the JSON constructor, so the result always has click 0.
        return new PushMessage(pdb.getMessage(mid));
    }

    /**
     * get the push service settings message as json format
     * @return push settings
     */
    public static String getPushInfo() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        PushDatabase pdb = new PushDatabase(sContext);
        ConfigStore config = new ConfigStore();
        config.putAll(pdb.getAllConfig());

        JSONObject detail = new JSONObject();
        // Missing keys take defaults: enable false, sound and vibrate true, channel "def", config
        // 0. If a put throws, the keys added so far are still returned.
        try {
            detail.put("enable", config.getBoolean("enable", false));
            if (config.getString("realuid", null) != null)
                detail.put("uid", config.getString("realuid", null));
            else
                detail.put("uid", config.getString("uid", null));
            detail.put("regId", config.getString("regId", null));
            detail.put("channel", config.getString("channel", "def"));
            detail.put("sound", config.getBoolean("sound", true));
            detail.put("vibrate", config.getBoolean("vibrate", true));
            detail.put("config", config.getInt("config", 0));
        } catch (Exception ex) {}

        return detail.toString();
    }

    /**
     * get all tags
     * @return all tags
     */
    public static Map<String, String> getTags() {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        PushDatabase pdb = new PushDatabase(sContext);
        return pdb.getAllTags();
    }

    /**
     * get tag by tagName
     * @param tn the tag's name
     * @return the tag value
     */
    public static String getTag(String tn) {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        PushDatabase pdb = new PushDatabase(sContext);
        return pdb.getTagValue(tn);
    }

    /**
     * get push message with limit
     * @param o offset
     * @param l limit
     * @return List of message
     */
    public static List<PushMessage> getAllMessages(int o, int l) {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        // The offset is clamped to at least 0 and the limit to at least 1, so getAllMessages(-5,
        // 0) reads one message from the start.
        if(o < 0) o = 0;
        if(l <= 0) l = 1;
        PushDatabase db = new PushDatabase(sContext);
        return db.getMessages(o, l);
    }

    /**
     * get unread push message with limit
     * @param o offset
     * @param l limit
     * @return List of message
     */
    public static List<PushMessage> getUnreadMessages(int o, int l) {
        if(sContext == null) {
            LogUtil.Error(TAG, "service not init");
            return null;
        }
        // The same clamping applies here; unread means messages not yet clicked.
        if(o < 0) o = 0;
        if(l <= 0) l = 1;
        PushDatabase db = new PushDatabase(sContext);
        return db.getUnclickedMessages(o, l);
    }

    /**
     * Opens a new PushDatabase for every lookup and returns the stored text for the key; callers
     * treat null as unset.
     */
    static String getConfig(Context context, String key) {
        PushDatabase pDb = new PushDatabase(context);
        return pDb.getConfig(key);
    }
}

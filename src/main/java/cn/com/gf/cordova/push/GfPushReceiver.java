/*
 * Turns push events into JavaScript callback calls and delivers them through the attached
 * GfPushPlugin. Each callback builds a call string with escaped arguments, appends it to the
 * static pending list and flushes the list. While no plugin is attached, before init or after
 * onStop, the strings pile up, and Init emits them all in order once a plugin is attached. The
 * pending list also serves as the lock that guards both itself and the plugin reference.
 */
package cn.com.gf.cordova.push;

import android.content.Context;

import cn.com.gf.push.PushMessage;
import cn.com.gf.push.PushReceiver;
import cn.com.gf.push.util.LogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GfPushReceiver extends PushReceiver {

    final static String TAG = "GfPushReceiver";

    static GfPushPlugin sPushPlugin = null;
    static ArrayList<String> sPendingJs = new ArrayList<String>();

    public static void Init(GfPushPlugin plugin) {
        synchronized (sPendingJs) {
            sPushPlugin = plugin;

            // Emit all pending JS.
            emitAll();
        }
    }

    public static void Uninit() {
        synchronized (sPendingJs) {
            sPushPlugin = null;
        }
    }

    /**
     * Every caller holds the sPendingJs lock. The list is cleared only after each queued string
     * has been passed to emit, and it is left untouched while no plugin is attached.
     */
    private static void emitAll() {
        if (sPushPlugin != null) {
            for (String js : sPendingJs)
                sPushPlugin.emit(js);
            sPendingJs.clear();
        }
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onRegId(Context context, String regId) {
        // Arguments are escaped because they sit inside single quotes; a regId of ab'c gives
        // receiveRegIdCallback('ab\'c'). A null argument shows up as the text null inside the
        // quotes.
        String js = String.format("receiveRegIdCallback('%s')", escapeJs(regId));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }

    @Override
    public void onBind(Context context, String regId, String uid) {
        String js = String.format("receiveBindCallback('%s', '%s')", escapeJs(regId), escapeJs(uid));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }

    @Override
    public void onUnbind(Context context, String regId) {
        String js = String.format("receiveUnbindCallback('%s')", escapeJs(regId));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }

    @Override
    public void onKickOut(Context context, String msg) {
        String js = String.format("receiveKickoutCallback('%s')", escapeJs(msg));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }

    @Override
    public void onMessage(Context context, PushMessage pushMsg) {
        Map<String, String> map = pushMsg.getData();
        // The data map is copied into a JSON object, serialized, escaped and quoted, so the JS
        // callback receives a JSON string it has to parse. putOpt skips null keys and values, and
        // any exception, such as a null map, is logged and the event dropped.
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = map.keySet();
            for (String key : keys)
                json.putOpt(key, map.get(key));
        } catch (Exception e) {
            LogUtil.Error(TAG, "json put error," + e.getMessage());
            return;
        }

        String js = String.format("receiveMessageCallback('%s')", escapeJs(json.toString()));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }

    @Override
    public void onClick(Context context, PushMessage pushMsg) {
        Map<String, String> map = pushMsg.getData();
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = map.keySet();
            for (String key : keys)
                json.putOpt(key, map.get(key));
        } catch (Exception e) {
            LogUtil.Error(TAG, "json put error," + e.getMessage());
            return;
        }

        // Built the same way as in onMessage, but the string is handed to receiveClickCallback
        // instead.
        String js = String.format("receiveClickCallback('%s')", escapeJs(json.toString()));
        synchronized (sPendingJs) {
            sPendingJs.add(js);
            emitAll();
        }
    }
}

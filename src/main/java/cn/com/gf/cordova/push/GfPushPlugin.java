/*
 * Exposes the push service and badge functions to JavaScript as a Cordova plugin. execute sends
 * each action name to a private method, which reads positional arguments from the JSON array,
 * checks them, calls the matching static PushService method and reports success or error to the
 * callback. init configures logging and PushService and attaches this plugin to GfPushReceiver,
 * which then runs push callbacks in the web view through emit. The lifecycle hooks switch
 * PushService between foreground and background, and detach the plugin from the receiver on stop
 * and attach it again on start.
 */
package cn.com.gf.cordova.push;

import android.content.Intent;

import cn.com.gf.push.PushService;
import cn.com.gf.push.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GfPushPlugin extends CordovaPlugin {
    static final String TAG = "GfPushPlugin";
    // Set once init has attached the plugin, so that onStart attaches it again after onStop.
    private boolean attached = false;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        // Returning false for an unknown action lets Cordova report the action as invalid to the
        // JavaScript caller.
        boolean rc = true;

        LogUtil.Debug(TAG, "action=%s", action);
        if ("echo".equals(action)) {
            echo(data, callbackContext);
        } else if ("init".equals(action)) {
            init(data, callbackContext);
        } else if ("start".equals(action)) {
            start(data, callbackContext);
        } else if ("bind".equals(action)) {
            bindUser(data, callbackContext);
        } else if ("unbind".equals(action)) {
            unBindUser(data, callbackContext);
        } else if ("settag".equals(action)) {
            setTag(data, callbackContext);
        } else if ("unsettag".equals(action)) {
            unsetTag(data, callbackContext);
        } else if ("setlang".equals(action)) {
            setLang(data, callbackContext);
        } else if ("setSoundVibrate".equals(action)) {
            setSoundVibrate(data, callbackContext);
        } else if ("isSoundOn".equals(action)) {
            isSoundOn(data, callbackContext);
        } else if ("isVibrateOn".equals(action)) {
            isVibrateOn(data, callbackContext);
        } else if ("isPushOn".equals(action)) {
            isPushOn(data, callbackContext);
        } else if ("getChannel".equals(action)) {
            getChannel(data, callbackContext);
        } else if ("stop".equals(action)) {
            stop(data, callbackContext);
        } else if ("isNotificationEnable".equals(action)) {
            isNotificationEnable(data, callbackContext);
        } else if ("ensureNotificationEnable".equals(action)) {
            ensureNotificationEnable(data, callbackContext);
        } else if ("shouldPopupAutoStartup".equals(action)) {
            shouldPopupAutoStartup(data, callbackContext);
        } else if ("popupAutoStartupSetting".equals(action)) {
            popupAutoStartupSetting(data, callbackContext);
        } else if ("getBadge".equals(action)) {
            getBadge(data, callbackContext);
        } else if ("setBadge".equals(action)) {
            setBadge(data, callbackContext);
        } else if ("updateBadge".equals(action)) {
            updateBadge(data, callbackContext);
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * js is appended to the window.plugins.gfPushPlugin prefix, so "receiveRegIdCallback('abc')"
     * runs as javascript:window.plugins.gfPushPlugin.receiveRegIdCallback('abc'). loadUrl is
     * posted to the UI thread, which lets emit be called from receiver threads.
     */
    public void emit(final String js) {
        final String evalJs = "javascript:window.plugins.gfPushPlugin." + js;
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(evalJs);
            }
        });
    }

    /**
     * Boolean results are sent as the strings "true" or "false", not as JSON booleans; the other
     * yes-or-no queries below do the same.
     */
    private void isNotificationEnable(final JSONArray data, final CallbackContext callbackContext) {
        Boolean rc = PushService.isNotificationEnable(cordova.getActivity());
        callbackContext.success(rc ? "true" : "false");
    }

    private void ensureNotificationEnable(final JSONArray data, final CallbackContext callbackContext) {
        PushService.ensureNotificationEnable(cordova.getActivity());
        callbackContext.success();
    }

    private void shouldPopupAutoStartup(final JSONArray data, final CallbackContext callbackContext) {
        Boolean rc = PushService.shouldPopupAutoStartup(cordova.getActivity());
        callbackContext.success(rc ? "true" : "false");
    }

    private void popupAutoStartupSetting(final JSONArray data, final CallbackContext callbackContext) {
        PushService.popupAutoStartupSetting(cordova.getActivity());
        callbackContext.success();
    }

    private void echo(final JSONArray data, final CallbackContext callbackContext)
            throws JSONException {
        // A missing first argument throws JSONException, which propagates out of execute.
        String msg = data.getString(0);

        callbackContext.success("ok");
        // The callback is answered before the echo is emitted. An empty message emits the text
        // 'null' rather than an empty string.
        if (msg != null && msg.length() >= 1)
            emit("receiveMessageCallback('" + escapeJs(msg) + "',true)");
        else
            emit("receiveMessageCallback('null',true)");
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void init(JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Expects three arguments in order: app version, sound flag and debug flag.
        if (data.length() < 3) {
            callbackContext.error("not enough arguments");
            return;
        }
        String appVer = data.getString(0);
        // PushService takes the sound flag as 1 or 0 rather than a boolean.
        int sound = data.getBoolean(1) ? 1 : 0;
        boolean debug = data.getBoolean(2);
        LogUtil.setDebug(debug);
        PushService.init(cordova.getActivity().getApplicationContext(), debug, sound, appVer);
        PushService.setForeground();
        // Attaching to the receiver also flushes any callbacks queued before the plugin was
        // attached.
        GfPushReceiver.Init(this);
        attached = true;
        callbackContext.success("ok");
    }

    private void start(JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Expects appId, clientKey and sandbox in order. Only the first two are checked for blank
        // values; sandbox is passed on as given.
        if (data.length() < 3) {
            callbackContext.error("not enough arguments");
            return;
        }
        String appId = data.getString(0);
        String clientKey = data.getString(1);
        String sandbox = data.getString(2);

        if (appId == null || appId.trim().length() == 0) {
            callbackContext.error("appId is empty");
            return;
        }
        if (clientKey == null || clientKey.trim().length() == 0) {
            callbackContext.error("clientKey is empty");
            return;
        }
        PushService.startService(appId, clientKey, sandbox);
        callbackContext.success("ok");
        return;
    }

    private void stop(JSONArray data, CallbackContext callbackContext) throws JSONException {
        PushService.stopService();
        callbackContext.success("ok");
    }

    private void bindUser(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 1) {
            callbackContext.error("not enough arguments");
            return;
        }
        String userName = data.getString(0);

        // A blank user name is rejected here, so PushService.bindUser only ever receives non-blank
        // names.
        if (userName == null || userName.trim().length() == 0) {
            callbackContext.error("uid is empty");
            return;
        }

        PushService.bindUser(userName);
        callbackContext.success("ok");
    }

    private void unBindUser(JSONArray data, CallbackContext callbackContext) throws JSONException {
        PushService.unBindUser();
        callbackContext.success("ok");
    }

    private void setTag(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 2) {
            callbackContext.error("not enough arguments");
            return;
        }
        String tagname = data.getString(0);
        String tagval = data.getString(1);

        // The blank test comes first, so charAt(0) is never reached on an empty name. A name must
        // start with 'u' or 'd' and be at most 63 characters: "uLevel" passes, "level" fails. The
        // value must be non-blank and at most 63 characters.
        if (tagname == null || tagname.trim().length() == 0 ||
                (tagname.charAt(0) != 'u' && tagname.charAt(0) != 'd') ||
                tagname.length() >= 64) {
            callbackContext.error("tagname error");
            return;
        }
        if (tagval == null || tagval.trim().length() == 0 || tagval.length() >= 64) {
            callbackContext.error("tagvalue error");
            return;
        }

        PushService.setTag(tagname, tagval);
        callbackContext.success("ok");
    }

    private void unsetTag(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 1) {
            callbackContext.error("not enough arguments");
            return;
        }
        String tagname = data.getString(0);

        // The same tag-name rule as in setTag applies when a tag is removed.
        if (tagname == null || tagname.trim().length() == 0 ||
                (tagname.charAt(0) != 'u' && tagname.charAt(0) != 'd') ||
                tagname.length() >= 64) {
            callbackContext.error("tagname error");
            return;
        }

        PushService.unsetTag(tagname);
        callbackContext.success("ok");
    }

    private void setLang(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 1) {
            callbackContext.error("not enough arguments");
            return;
        }
        String lang = data.getString(0);

        if (lang == null || lang.trim().length() == 0) {
            callbackContext.error("tagname error");
            return;
        }

        PushService.setLanguage(lang);
        callbackContext.success("ok");
    }

    private void setSoundVibrate(JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        if (data.length() < 2) {
            callbackContext.error("not enough arguments");
            return;
        }
        // Both flags are required, and getBoolean throws JSONException when either one cannot be
        // read as a boolean.
        boolean sound = data.getBoolean(0);
        boolean vibrate = data.getBoolean(1);

        PushService.setSoundVibrate(sound, vibrate);
        callbackContext.success("ok");
    }

    private void getChannel(JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        String channel = PushService.getChannel();
        callbackContext.success(channel);
    }

    private void isSoundOn(JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean sound = PushService.getSound();
        callbackContext.success(sound ? "true" : "false");
    }

    private void isVibrateOn(JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean vibrate = PushService.getVibrate();
        callbackContext.success(vibrate ? "true" : "false");
    }

    private void isPushOn(JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean isenable = PushService.isEnable();
        callbackContext.success(isenable ? "true" : "false");
    }

    private void setBadge(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 1) {
            callbackContext.error("not enough arguments");
            return;
        }
        // A non-numeric argument makes getInt throw JSONException, which propagates out of
        // execute.
        int badge = data.getInt(0);

        PushService.setBadge(badge);
        callbackContext.success("ok");
    }

    private void updateBadge(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (data.length() < 1) {
            callbackContext.error("not enough arguments");
            return;
        }
        int increase = data.getInt(0);

        // The value is passed unchanged to PushService.updateBadge, while setBadge calls
        // PushService.setBadge.
        PushService.updateBadge(increase);
        callbackContext.success("ok");
    }

    private void getBadge(JSONArray data, CallbackContext callbackContext) throws JSONException {
        int badge = PushService.getBadge();
        // The count is returned as a number, unlike the queries above, which return strings.
        callbackContext.success(badge);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Each pause marks the app as background and each resume marks it as foreground, so
        // PushService always holds the activity's latest state.
        PushService.setBackground();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        PushService.setForeground();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page is not reloaded when the app returns, so init is not called again.
        if (attached)
            GfPushReceiver.Init(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, the receiver queues events instead of emitting them, until onStart or init
        // attaches the plugin again.
        GfPushReceiver.Uninit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}

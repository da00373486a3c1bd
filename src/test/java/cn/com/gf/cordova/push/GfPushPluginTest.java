/*
 * Tests the plugin end to end inside the example's Cordova activity: cordova.exec calls go through
 * CordovaPage, and the javascript callbacks the plugin loads into the WebView are read back. The
 * inherited host, server and app fields play Android, the server and the application. Each test
 * opens a fresh activity, runs the services started so far and clears the startup scripts. It then
 * drives the plugin with exec, server commands, lifecycle changes or static PushService calls.
 * Because service work runs on other threads, it settles before reading results.
 */
package cn.com.gf.cordova.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import cn.com.gf.push.PushService;
import cn.com.gf.push.PushTestBase;
import cn.com.gf.push.example.CordovaPage;
import cn.com.gf.push.example.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * GfPushPlugin as Cordova hosts it: the example's MainActivity, its config.xml, and the page's
 * cordova.exec through the real bridge and PluginManager.
 */
@Config(shadows = CordovaPage.RecordingWebView.class)
public class GfPushPluginTest extends PushTestBase {
    private ActivityController<MainActivity> activity;
    private CordovaPage page;

    @Before
    public void openApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        page = new CordovaPage(activity.get());
        // Settling before clearing drops the page-load output, so each test's first scripts() call
        // holds only what the test caused.
        host.settle();
        CordovaPage.RecordingWebView.scripts.clear();
    }

    private String exec(String action, String args) {
        return page.exec("GfPushPlugin", action, args);
    }

    /**
     * scripts settles first, then strips the shared prefix, so
     * "javascript:window.plugins.gfPushPlugin.receiveBindCallback(...)" is returned as
     * "receiveBindCallback(...)"; the recording is cleared after each read.
     */
    private List<String> scripts() {
        host.settle();
        List<String> result = new ArrayList<>();
        for (String s : CordovaPage.RecordingWebView.scripts)
            result.add(s.substring("javascript:window.plugins.gfPushPlugin.".length()));
        CordovaPage.RecordingWebView.scripts.clear();
        return result;
    }

    private void startSession() {
        assertEquals("success: ok", exec("init", "[\"1.0.0\", false, true]"));
        // The first two start arguments are the appId and clientKey that executeRefusesBadInput
        // shows being checked for emptiness.
        assertEquals("success: ok", exec("start", "[\"app1\", \"key1\", \"\"]"));
    }

    @Test
    public void sessionEventsReachThePage() {
        startSession();
        List<String> js = scripts();
        // The regId is read after scripts() has settled the session, and the page must get the
        // same value back.
        String regId = PushService.getRegId();
        assertEquals(Arrays.asList("receiveRegIdCallback('" + regId + "')"), js);

        assertEquals("success: ok", exec("bind", "[\"alice\"]"));
        assertEquals(Arrays.asList("receiveBindCallback('" + regId + "', 'alice')"), scripts());

        assertEquals("success: ok", exec("unbind", "[]"));
        assertEquals(Arrays.asList("receiveUnbindCallback('" + regId + "')"), scripts());

        assertEquals("success: ok", exec("stop", "[]"));
        // The service handles stop on its worker thread, so settling comes before isPushOn, or the
        // old state could still be read.
        host.settle();
        assertEquals("success: false", exec("isPushOn", "[]"));
    }

    @Test
    public void settingsTagsAndBadge() {
        startSession();
        host.settle();
        assertEquals("success: true", exec("isPushOn", "[]"));
        // "def" is the channel PnsClient gives its own pushes.
        assertEquals("success: def", exec("getChannel", "[]"));
        assertEquals("success: true", exec("isNotificationEnable", "[]"));
        assertEquals("success: OK", exec("ensureNotificationEnable", "[]"));
        // with notifications off, the app's details screen opens, from a non-Activity context too
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The Application is passed instead of the activity, so the settings screen is started
        // from a non-Activity context.
        PushService.ensureNotificationEnable(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals("success: ok", exec("setSoundVibrate", "[false, true]"));
        assertEquals("success: ok", exec("settag", "[\"uCity\", \"Guangzhou\"]"));
        assertEquals("success: ok", exec("settag", "[\"dModel\", \"X1\"]"));
        assertEquals("success: ok", exec("setlang", "[\"zh\"]"));
        assertEquals("success: ok", exec("setBadge", "[5]"));
        assertEquals("success: ok", exec("updateBadge", "[2]"));
        host.settle();
        assertEquals("success: false", exec("isSoundOn", "[]"));
        assertEquals("success: true", exec("isVibrateOn", "[]"));
        // setBadge 5 then updateBadge 2 gives 7, so updateBadge adds rather than sets.
        assertEquals("success: 7", exec("getBadge", "[]"));
        // The three tags are uCity, dModel and fLang, which setlang stores, as the dump below
        // shows.
        assertEquals(3, PushService.getTags().size());

        assertEquals("success: ok", exec("unsettag", "[\"dModel\"]"));
        host.settle();
        // The dump shows dModel gone and the other two kept, so unsettag reached the server.
        assertTrue(server.command("dump").contains("tags={fLang=zh, uCity=Guangzhou}"));
    }

    @Test
    public void autoStartupSettingIsOfferedOnce() {
        // The manufacturer chooses which brand's autostart screen is expected; after one popup,
        // shouldPopupAutoStartup turns false.
        ShadowBuild.setManufacturer("Xiaomi");
        startSession();
        assertEquals("success: true", exec("shouldPopupAutoStartup", "[]"));
        assertEquals("success: OK", exec("popupAutoStartupSetting", "[]"));
        host.settle();

        assertEquals("com.miui.securitycenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("success: false", exec("shouldPopupAutoStartup", "[]"));

        // a phone without the brand's screen falls back to Settings, from a non-Activity context too
        shadowOf(app).checkActivities(true);
        // With checkActivities on, startActivity fails for intents no activity resolves, so the
        // brand screen is missing and only the Settings intent, given a ResolveInfo here, can
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), new ResolveInfo());
        PushService.popupAutoStartupSetting(app);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void messageClickAndKickoutReachThePage() throws Exception {
        startSession();
        exec("bind", "[\"alice\"]");
        scripts();
        // Pausing takes the app out of the foreground, so the push below is posted as a
        // notification for tap to find.
        activity.pause();

        server.command("push alice {\"mid\":\"mid-0001\",\"content\":\"hi\"}");
        assertEquals(Arrays.asList("receiveMessageCallback('{\"mid\":\"mid-0001\",\"content\":\"hi\"}')"), scripts());
        // The tap sends the content intent, which leads to the click callback carrying the same
        // message JSON.
        assertTrue(host.tap());
        assertEquals(Arrays.asList("receiveClickCallback('{\"mid\":\"mid-0001\",\"content\":\"hi\"}')"), scripts());

        server.command("kick alice bye");
        assertEquals(Arrays.asList("receiveKickoutCallback('bye')"), scripts());
    }

    @Test
    public void eventsWaitWhileStoppedAndComeOutInOrderOnReturn() {
        startSession();
        scripts();
        // While stopped, the bind and unbind callbacks are held back rather than loaded into the
        // WebView, then come out in order after restart and resume.
        activity.pause().stop();

        PushService.bindUser("alice");
        host.settle();
        PushService.unBindUser();
        assertEquals(0, scripts().size());

        // the page is not loaded again, so init is not called again
        activity.restart().resume();
        List<String> js = scripts();
        assertEquals(2, js.size());
        assertTrue(js.get(0).startsWith("receiveBindCallback("));
        assertTrue(js.get(1).startsWith("receiveUnbindCallback("));
    }

    @Test
    public void executeRefusesBadInput() {
        assertEquals("error: not enough arguments", exec("init", "[\"1.0.0\"]"));
        assertEquals("error: appId is empty", exec("start", "[\" \", \"key1\", \"\"]"));
        assertEquals("error: clientKey is empty", exec("start", "[\"app1\", \"\", \"\"]"));
        assertEquals("error: uid is empty", exec("bind", "[\" \"]"));
        assertEquals("error: tagname error", exec("settag", "[\"xCity\", \"Guangzhou\"]"));
        // The name is "u" plus 63 characters, 64 in all, so it is refused despite a valid prefix,
        // unlike xCity above.
        assertEquals("error: tagname error", exec("unsettag", "[\"u" + "0123456789".repeat(6) + "abc\"]"));
        assertEquals("error: tagvalue error", exec("settag", "[\"uCity\", \" \"]"));
        assertEquals("error: tagname error", exec("setlang", "[\"\"]"));
        assertEquals("error: Invalid action", exec("nosuch", "[]"));
    }

    @Test
    public void echoEscapesQuotes() {
        // The Java literal is the JSON ["it's a \\ test"], the text it's a \ test; the callback
        // escapes both the quote and the backslash, giving 'it\'s a \\ test'.
        assertEquals("success: ok", exec("echo", "[\"it's a \\\\ test\"]"));
        assertEquals(Arrays.asList("receiveMessageCallback('it\\'s a \\\\ test',true)"), scripts());
    }
}

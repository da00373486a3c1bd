package cn.com.gf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.com.gf.push.common.PushDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of PushService's API, through PnsService, PushClient and PnsClient against the server.
 */
public class PushFlowTest extends PushTestBase {

    @Test
    public void startGivesRegIdAndPushInfo() throws Exception {
        start(null);

        String regId = PushService.getRegId();
        assertNotNull(regId);
        // The regId broadcast, the getter, the JSON push info and the server's device list must
        // all name the same id.
        assertEquals(regId, last(PushReceiver.ACTION_REGID).getStringExtra(PushReceiver.EXTRA_TYPE_REGID));
        JSONObject info = new JSONObject(PushService.getPushInfo());
        assertEquals(regId, info.getString("regId"));
        assertTrue(info.getBoolean("enable"));
        assertTrue(PushService.isEnable());
        assertTrue(server.command("dump").contains("device " + regId + " appid=app1"));
    }

    @Test
    public void initKeepsNoActivity() {
        // setup() takes the activity through create, start and resume, so init receives a live
        // Activity as its context.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        PushService.init(activity.get(), true, 0, "1.0.0");
        activity.destroy();
        // After the activity is destroyed the stored context must be the Application, so
        // PushService keeps no reference to the Activity.
        assertSame(app, PushService.sContext);
    }

    @Test
    public void bindAndUnbind() {
        start(null);
        PushService.bindUser("alice");
        host.settle();

        Intent bind = last(PushReceiver.ACTION_BIND);
        assertEquals("alice", bind.getStringExtra(PushReceiver.EXTRA_TYPE_UID));
        assertEquals("alice", PushService.getUid());
        // dump prints each device's fields as name=value, so uid=alice shows the bind reached the
        // server.
        assertTrue(server.command("dump").contains("uid=alice"));

        PushService.unBindUser();
        host.settle();
        assertNotNull(last(PushReceiver.ACTION_UNBIND));
        assertNull(PushService.getUid());
        assertTrue(server.command("dump").contains("uid=null"));
    }

    @Test
    public void tagsReachTheServer() {
        start(null);
        PushService.setTag("uCity", "Guangzhou");
        PushService.setLanguage("zh");
        host.settle();

        assertEquals("Guangzhou", PushService.getTag("uCity"));
        // Two tags, because setLanguage stores the language as the tag fLang beside uCity.
        assertEquals(2, PushService.getTags().size());
        assertTrue(server.command("dump").contains("tags={fLang=zh, uCity=Guangzhou}"));

        PushService.unsetTag("uCity");
        host.settle();
        assertNull(PushService.getTag("uCity"));
        assertTrue(server.command("dump").contains("tags={fLang=zh}"));
    }

    @Test
    public void pushedMessageIsStoredAckedShownAndBroadcast() throws Exception {
        start(null);
        // In the background a pushed message becomes a notification; the foreground case at the
        // end shows none.
        PushService.setBackground();
        server.command("push * {\"mid\":\"mid1\",\"title\":\"Hi\",\"content\":\"first\"}");
        host.settle();

        assertEquals(1, host.newNotifications().size());
        assertEquals("first", new JSONObject(last(PushReceiver.ACTION_MESSAGE)
                .getStringExtra(PushReceiver.EXTRA_TYPE_MESSAGE)).getString("content"));
        assertEquals("first", PushService.getMessages("mid1").getData().get("content"));
        // The server records every ack by mid, so a repeated message shows up as a second entry.
        assertTrue(server.command("dump").contains("acks=[mid1]"));

        // the same mid again is only acknowledged
        server.command("push * {\"mid\":\"mid1\",\"content\":\"first\"}");
        host.settle();
        assertEquals(0, host.newNotifications().size());
        // Still one message broadcast, the one from the first push.
        assertEquals(1, broadcasts(PushReceiver.ACTION_MESSAGE).size());
        assertTrue(server.command("dump").contains("acks=[mid1, mid1]"));

        // in the foreground the app is told, with no notification
        PushService.setForeground();
        server.command("push * {\"mid\":\"mid2\",\"content\":\"second\"}");
        host.settle();
        assertEquals(0, host.newNotifications().size());
        assertEquals(2, broadcasts(PushReceiver.ACTION_MESSAGE).size());
    }

    @Test
    public void tappingReportsTheClickAndOpensTheApp() throws Exception {
        start(null);
        PushService.setBackground();
        server.command("push * {\"mid\":\"mid1\",\"content\":\"tap me\"}");
        host.settle();
        // One unread message before the tap.
        assertEquals(1, PushService.getUnreadMessages(0, 10).size());

        assertTrue(host.tap());
        host.settle();

        assertTrue(server.command("dump").contains("clicks=[mid1]"));
        assertEquals("tap me", new JSONObject(last(PushReceiver.ACTION_CLICK)
                .getStringExtra(PushReceiver.EXTRA_TYPE_MESSAGE)).getString("content"));
        // The tap opens the example app's MainActivity; Robolectric records the start instead of
        // launching it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.com.gf.push.example.MainActivity", opened.getComponent().getClassName());
        // Once tapped the message is read, and getUnreadMessages gives null, not an empty list,
        // when nothing is unread.
        assertNull(PushService.getUnreadMessages(0, 10));
    }

    @Test
    public void dismissingReportsTheRemoval() throws Exception {
        start(null);
        PushService.setBackground();
        server.command("push * {\"mid\":\"mid1\",\"content\":\"swipe me\"}");
        host.settle();

        assertTrue(host.dismiss());
        host.settle();
        // A swipe is reported as remove with the message's mid.
        assertTrue(server.command("dump").contains("removes=[mid1]"));
    }

    @Test
    public void unconfirmedClickAndRemovalStayPending() throws Exception {
        start(null);
        PushService.setBackground();
        server.command("push * {\"mid\":\"mid1\",\"content\":\"swipe me\"}");
        server.command("push * {\"mid\":\"mid2\",\"content\":\"tap me\"}");
        host.settle();
        String regId = PushService.getRegId();
        // With the server closed, the tap and the swipe cannot be sent; per the expected reports
        // below, the tap lands on mid2 and the swipe on mid1.
        server.close();
        host.settle();
        assertTrue(host.tap());
        assertTrue(host.dismiss());
        host.settle();

        // a server that takes the stored reports on bind and confirms none of them
        try (ServerSocket silent = new ServerSocket(8088, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            try (Socket s = silent.accept()) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                // The handshake by hand: connok answers the connect, then loginok with the old
                // regId as channelid completes the login; settling after each lets the client send
                // its next packet.
                out.write("{\"cmd\":\"connok\"}\n");
                out.flush();
                host.settle();
                out.write("{\"cmd\":\"loginok\",\"channelid\":\"" + regId + "\"}\n");
                out.flush();
                host.settle();
                Set<String> reports = new HashSet<>();
                // Other packets are skipped, and the loop ends once both reports are read, in
                // either order, which is why sets are compared.
                while (reports.size() < 2) {
                    JSONObject p = new JSONObject(in.readLine());
                    if (p.getString("cmd").matches("click|remove"))
                        reports.add(p.getString("cmd") + " " + p.getString("mid"));
                }
                assertEquals(new HashSet<>(Arrays.asList("click mid2", "remove mid1")), reports);
            }
        }
        // The socket closed without confirming either report, so both must still be pending in the
        // database.
        host.settle();
        List<PushDatabase.MessageRecord> pending = new PushDatabase(app).getPendingMessages();
        assertNotNull(pending);
        assertEquals(2, pending.size());
    }

    @Test
    public void badgeIsClampedAndKept() {
        // read before the service has saved any badge
        PushService.init(app, true, 0, "1.0.0");
        // With no badge saved yet the getter gives 0, not null, so the int cast does not throw.
        assertEquals(0, (int) PushService.getBadge());
        start(null);
        PushService.setBadge(150);
        host.settle();
        // 150 is clamped down to 99.
        assertEquals(99, (int) PushService.getBadge());

        // updateBadge adds to the current value: 99 - 120 = -21, clamped up to 0.
        PushService.updateBadge(-120);
        host.settle();
        assertEquals(0, (int) PushService.getBadge());

        PushService.updateBadge(3);
        host.settle();
        // 0 + 3 = 3, inside the range, so kept as is.
        assertEquals(3, (int) PushService.getBadge());
    }

    @Test
    public void stopDisablesTheDevice() {
        start(null);
        String regId = PushService.getRegId();
        PushService.stopService();
        host.settle();

        assertFalse(PushService.isEnable());
        // The stopped device stays on the server, with uid, channel and channelid cleared and
        // disabled=true.
        assertTrue(server.command("dump").contains("device " + regId + " appid=app1 uid=null channel=null channelid=null disabled=true"));
        // a pushed message reaches a disabled device no more
        assertTrue(server.command("push * {\"content\":\"x\"}").endsWith("to 0"));
    }
}

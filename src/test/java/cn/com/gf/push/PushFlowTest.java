package cn.com.gf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The jobs of PushService's API, through PnsService, PushClient and PnsClient against the server.
 */
public class PushFlowTest extends PushTestBase {

    @Test
    public void startGivesRegIdAndPushInfo() throws Exception {
        start(null);

        String regId = PushService.getRegId();
        assertNotNull(regId);
        assertEquals(regId, last(PushReceiver.ACTION_REGID).getStringExtra(PushReceiver.EXTRA_TYPE_REGID));
        JSONObject info = new JSONObject(PushService.getPushInfo());
        assertEquals(regId, info.getString("regId"));
        assertTrue(info.getBoolean("enable"));
        assertTrue(PushService.isEnable());
        assertTrue(server.command("dump").contains("device " + regId + " appid=app1"));
    }

    @Test
    public void bindAndUnbind() {
        start(null);
        PushService.bindUser("alice");
        host.settle();

        Intent bind = last(PushReceiver.ACTION_BIND);
        assertEquals("alice", bind.getStringExtra(PushReceiver.EXTRA_TYPE_UID));
        assertEquals("alice", PushService.getUid());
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
        PushService.setBackground();
        server.command("push * {\"mid\":\"mid1\",\"title\":\"Hi\",\"content\":\"first\"}");
        host.settle();

        assertEquals(1, host.newNotifications().size());
        assertEquals("first", new JSONObject(last(PushReceiver.ACTION_MESSAGE)
                .getStringExtra(PushReceiver.EXTRA_TYPE_MESSAGE)).getString("content"));
        assertEquals("first", PushService.getMessages("mid1").getData().get("content"));
        assertTrue(server.command("dump").contains("acks=[mid1]"));

        // the same mid again is only acknowledged
        server.command("push * {\"mid\":\"mid1\",\"content\":\"first\"}");
        host.settle();
        assertEquals(0, host.newNotifications().size());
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
        assertEquals(1, PushService.getUnreadMessages(0, 10).size());

        assertTrue(host.tap());
        host.settle();

        assertTrue(server.command("dump").contains("clicks=[mid1]"));
        assertEquals("tap me", new JSONObject(last(PushReceiver.ACTION_CLICK)
                .getStringExtra(PushReceiver.EXTRA_TYPE_MESSAGE)).getString("content"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.com.gf.push.example.MainActivity", opened.getComponent().getClassName());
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
        assertTrue(server.command("dump").contains("removes=[mid1]"));
    }

    @Test
    public void badgeIsClampedAndKept() {
        start(null);
        PushService.setBadge(150);
        host.settle();
        assertEquals(99, (int) PushService.getBadge());

        PushService.updateBadge(-120);
        host.settle();
        assertEquals(0, (int) PushService.getBadge());

        PushService.updateBadge(3);
        host.settle();
        assertEquals(3, (int) PushService.getBadge());
    }

    @Test
    public void stopDisablesTheDevice() {
        start(null);
        String regId = PushService.getRegId();
        PushService.stopService();
        host.settle();

        assertFalse(PushService.isEnable());
        assertTrue(server.command("dump").contains("device " + regId + " appid=app1 uid=null channel=null channelid=null disabled=true"));
        // a pushed message reaches a disabled device no more
        assertTrue(server.command("push * {\"content\":\"x\"}").endsWith("to 0"));
    }
}

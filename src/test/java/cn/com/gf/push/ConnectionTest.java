package cn.com.gf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import pushserver.PushServer;

/**
 * PnsClient against the server stand-in, as PushClient's states drive it.
 */
public class ConnectionTest extends PushTestBase {

    @Test
    public void refusedAndDroppedConnectionsAreRetriedWithTheSameRegId() throws Exception {
        // Closing the server the base class opened makes the client's first connect fail, so start
        // returns with no regId yet.
        server.close();
        start(null);
        assertNull(PushService.getRegId());

        server = new PushServer(8088);
        assertTrue(await(() -> PushService.getRegId() != null));
        final String regId = PushService.getRegId();

        // Restarting the server drops the live link, and the dump lists the device again only
        // after the client reconnects, still under the regId it already had.
        server.close();
        server = new PushServer(8088);
        assertTrue(await(() -> server.command("dump").contains("device " + regId + " appid=app1")));
        assertEquals(regId, PushService.getRegId());
    }

    @Test
    public void tokenBindsTheRealUid() {
        String token = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // The server maps this token to bob, so binding with the token must yield the uid bob, not
        // the token itself.
        server.command("token " + token + " bob");
        start(null);

        PushService.bindUser(token);
        host.settle();
        assertEquals("bob", last(PushReceiver.ACTION_BIND).getStringExtra(PushReceiver.EXTRA_TYPE_UID));
        assertEquals("bob", PushService.getUid());

        // an unknown token unbinds
        PushService.bindUser("7c9e6679-7425-40de-944b-e07fc1f90ae7");
        host.settle();
        assertEquals(1, broadcasts(PushReceiver.ACTION_UNBIND).size());
        assertNull(PushService.getUid());
    }

    @Test
    public void configMessageMovesTheClientToAnotherHost() throws Exception {
        start(null);
        final PushServer other = new PushServer(8089);
        try {
            server.command("config {\"pnshost\":[\"pns2.pushhost.example:8089\"]}");
            assertTrue(await(() -> other.command("dump").contains("online=true")));
            assertTrue(server.command("dump").contains("online=false"));
            // Stopping while the second server still runs ends that connection before the finally
            // block closes it.
            PushService.stopService();
            host.settle();
        } finally {
            other.close();
        }
    }

    @Test
    public void kickOutUnbinds() {
        start("alice");
        assertEquals("alice", last(PushReceiver.ACTION_BIND).getStringExtra(PushReceiver.EXTRA_TYPE_UID));

        server.command("kick alice logged in elsewhere");
        host.settle();
        Intent kick = last(PushReceiver.ACTION_KICKOUT);
        assertEquals("alice", kick.getStringExtra("uid"));
        assertEquals("logged in elsewhere", kick.getStringExtra("message"));
        assertNull(PushService.getUid());
    }
}

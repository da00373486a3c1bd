package cn.com.gf.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.com.gf.push.example.AndroidHost;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * A phone (Robolectric, with the example app's manifest) and the push server stand-in on the dev
 * host's port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    protected Application app;
    protected AndroidHost host;
    protected PushServer server;

    @Before
    public void setUpPhone() throws IOException {
        rom("");
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        server = new PushServer(8088);
    }

    @After
    public void tearDownPhone() throws IOException {
        // a stop ends the connection, so nothing of this test reaches the next one
        PushService.stopService();
        host.destroy();
        server.close();
        rom("");
    }

    /** The phone's system properties, as getprop prints them. */
    protected static void rom(String props) throws IOException {
        try (FileWriter w = new FileWriter(System.getenv("GETPROP_FILE"))) {
            w.write(props);
        }
    }

    protected void start(String uid) {
        PushService.init(app, true, 0, "1.0.0");
        PushService.startService("app1", "key1", uid);
        host.settle();
    }

    /** Settles until the condition holds, ten seconds at the most. */
    protected boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            host.settle();
            if (condition.call())
                return true;
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()))
                result.add(i);
        }
        return result;
    }

    protected Intent last(String action) {
        List<Intent> all = broadcasts(action);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}

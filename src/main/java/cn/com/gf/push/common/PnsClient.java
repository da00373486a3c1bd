/*
 * Keeps a single newline-delimited JSON connection on a daemon thread, turning received packets
 * into PnsService intents while caller threads write outgoing packets. launch starts the thread
 * once. loop connects and reads until the link fails, then either reconnects at once when
 * configure asked for a move or waits. That wait ends early through notifyAll from wakeUp,
 * configure or shutdown. socket and writer are shared between the thread and callers under the
 * object's lock. closeSocket is the way any thread ends a read in progress.
 */
package cn.com.gf.push.common;

import android.content.Context;
import android.content.Intent;

import cn.com.gf.push.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 长连接客户端：一个TCP长连接，每行一个JSON包，"cmd"为包名。
 * The connection runs on its own thread. Every server packet but push and pong becomes the
 * PushClient event "ev" + cmd with its other fields as String extras. A connection that cannot be
 * opened, or that drops other than by shutdown or configure, gives evconnko and is tried again
 * after RETRY_DELAY until shutdown. Sends while not connected are dropped.
 */
public class PnsClient {
    static final String TAG = "PnsClient";

    /**
     * Values are in milliseconds: a connect gives up after 10 s, and a read idle for 60 s sends a
     * ping, so a silent dead link is noticed after two idle periods, about 120 s.
     */
    static final int CONNECT_TIMEOUT = 10000;
    static final int KEEPALIVE_INTERVAL = 60000;
    static final int RETRY_DELAY = 2000;

    private final Context context;
    private String appId;
    private String host;
    // 保留位置上报开关，目前不采集位置
    private boolean locEnabled;

    private Thread thread;
    private Socket socket;
    private Writer writer;
    /**
     * Both flags are set by caller threads and read by the connection thread outside the lock,
     * hence volatile.
     */
    private volatile boolean closed = false;
    private volatile boolean reconnect = false;

    public PnsClient(Context context, String appId, String host, boolean locEnabled) {
        this.context = context;
        this.appId = appId;
        this.host = host;
        this.locEnabled = locEnabled;
    }

    public synchronized void launch() {
        // A second launch does nothing, and once shutdown has run the client cannot start again,
        // since closed is never reset.
        if (thread != null || closed)
            return;

        thread = new Thread("PnsClient") {
            @Override
            public void run() {
                loop();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdown() {
        // Setting closed before closing the socket makes the reader's resulting IOException end
        // loop instead of scheduling a retry; notifyAll wakes a thread sleeping in the retry wait.
        closed = true;
        closeSocket();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * A live connection is pinged; a dead one is connected at once.
     */
    public synchronized void wakeUp() {
        // A non-null writer is the connected test; when disconnected, notifyAll cuts the
        // RETRY_DELAY wait short so loop connects right away.
        if (writer != null)
            send("ping", new JSONObject());
        else
            notifyAll();
    }

    /**
     * Moves the connection to the new host.
     */
    public void configure(String appId, String host, boolean locEnabled) {
        synchronized (this) {
            this.appId = appId;
            this.host = host;
            this.locEnabled = locEnabled;
            // reconnect marks the drop that closeSocket is about to cause as requested, so loop
            // skips evconnko and the wait; the new host is stored before the socket closes, so the
            // next connect reads it.
            reconnect = true;
            notifyAll();
        }
        closeSocket();
    }

    public void disable() {
        send("disable", new JSONObject());
    }

    public void sendLogin(JSONObject body) {
        send("login", body);
    }

    /**
     * A null uid unbinds.
     */
    public void bindUid(String uid) {
        JSONObject body = new JSONObject();
        try {
            // putOpt with a null uid leaves the key out, so the packet sent is just
            // {"cmd":"bind"}.
            body.putOpt("uid", uid);
        } catch (JSONException e) {
        }
        send("bind", body);
    }

    public void setChannel(String channel, String channelId) {
        JSONObject body = new JSONObject();
        try {
            body.putOpt("channel", channel);
            body.putOpt("channelid", channelId);
        } catch (JSONException e) {
        }
        send("channel", body);
    }

    public void setTag(String json) {
        // The tag, ack, click and remove calls take a JSON string; one that does not parse is
        // logged and nothing is sent.
        send("tag", json);
    }

    public void unsetTag(String json) {
        send("untag", json);
    }

    public void sendPushAck(String json) {
        send("ack", json);
    }

    public void sendPushClick(String json) {
        send("click", json);
    }

    public void sendRemove(String json) {
        send("remove", json);
    }

    private void send(String cmd, String json) {
        try {
            send(cmd, new JSONObject(json));
        } catch (JSONException e) {
            LogUtil.Error(TAG, "invalid %s packet: %s", cmd, json);
        }
    }

    /**
     * Holding the lock keeps packets from different threads from interleaving on the writer. A
     * write failure closes the socket, which makes the reader's blocked readLine fail and the loop
     * reconnect.
     */
    private synchronized void send(String cmd, JSONObject body) {
        if (writer == null) {
            LogUtil.Debug(TAG, "not connected, drop %s", cmd);
            return;
        }

        try {
            // The caller's JSONObject gains the cmd key here; for instance, {"uid":"alice"} is
            // written as {"uid":"alice","cmd":"bind"} plus a newline.
            body.put("cmd", cmd);
            writer.write(body.toString() + "\n");
            writer.flush();
        } catch (Exception e) {
            LogUtil.Warning(TAG, "send %s error: %s", cmd, e.getMessage());
            closeSocket();
        }
    }

    private void loop() {
        while (!closed) {
            boolean moved = false;
            try {
                read(connect());
            } catch (IOException e) {
                LogUtil.Debug(TAG, "connection to %s lost: %s", host, e.getMessage());
            } finally {
                // This runs after a normal return from read, when closed was set, and after an
                // IOException alike. The socket is released either way, and the reconnect flag is
                // read and cleared once for each connection attempt.
                closeSocket();
                synchronized (this) {
                    moved = reconnect;
                    reconnect = false;
                }
            }

            if (closed)
                break;
            if (moved)
                continue;

            // Only failed connects and unrequested drops get this far; shutdown and configure left
            // the loop above.
            PnsService.sendEvent(context, "evconnko");

            synchronized (this) {
                try {
                    // Checking again under the lock means a shutdown or configure that notified
                    // before the wait began is not slept through, since both set their flag and
                    // notify under the same lock.
                    if (!closed && !reconnect)
                        wait(RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * host is "tcp://name:port" from the built-in lists or "name:port" from a server's list.
     */
    private Socket connect() throws IOException {
        String address;
        synchronized (this) {
            address = host;
        }
        if (address == null)
            throw new IOException("no host");
        if (address.startsWith("tcp://"))
            address = address.substring(6);

        int colon = address.lastIndexOf(':');
        if (colon <= 0)
            throw new IOException("invalid host " + address);

        Socket s = new Socket();
        s.connect(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
        // The read timeout equal to the keepalive interval is what drives the ping logic in read.
        s.setSoTimeout(KEEPALIVE_INTERVAL);

        synchronized (this) {
            // A shutdown or configure during the connect found socket null and closed nothing, so
            // the new socket is dropped here instead of being published.
            if (closed || reconnect) {
                s.close();
                throw new IOException("closed while connecting");
            }
            socket = s;
            writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }
        LogUtil.Debug(TAG, "connected to %s", address);
        return s;
    }

    private void read(Socket s) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        // waitingPong records a ping sent after an idle timeout that has had no line back yet.
        boolean waitingPong = false;

        while (!closed) {
            String line;
            try {
                line = reader.readLine();
            } catch (SocketTimeoutException e) {
                // 心跳：上一次的ping没有回应则认为连接已断开
                if (waitingPong)
                    throw new IOException("keep-alive timeout");
                waitingPong = true;
                send("ping", new JSONObject());
                continue;
            }

            // readLine gives null when the server has closed its end.
            if (line == null)
                throw new IOException("closed by server");

            // Any line, not only a pong, proves the link alive and clears the pending ping.
            waitingPong = false;
            if (line.trim().length() > 0)
                onPacket(line);
        }
    }

    private void onPacket(String line) {
        JSONObject packet;
        try {
            packet = new JSONObject(line);
        } catch (JSONException e) {
            LogUtil.Warning(TAG, "invalid packet: %s", line);
            return;
        }

        String cmd = packet.optString("cmd");
        // Checking closed drops packets already read after shutdown began.
        if (closed || cmd.length() == 0 || "pong".equals(cmd))
            return;

        if ("push".equals(cmd)) {
            PnsService.sendReceive(context, "def", packet.optString("message"), false);
            return;
        }

        Intent extras = new Intent();
        for (Iterator<String> it = packet.keys(); it.hasNext();) {
            String key = it.next();
            // For example, {"cmd":"kick","msg":"bye"} becomes event "evkick" with String extra msg
            // "bye"; nested values arrive as their JSON text, and JSON nulls are skipped.
            if (!"cmd".equals(key) && !packet.isNull(key))
                extras.putExtra(key, packet.optString(key));
        }
        PnsService.sendEventWithIntent(context, "ev" + cmd, extras);
    }

    private void closeSocket() {
        Socket s;
        synchronized (this) {
            s = socket;
            // Clearing writer here is what send and wakeUp take to mean not connected.
            socket = null;
            writer = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}

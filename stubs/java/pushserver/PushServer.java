/*
 * An accept thread wraps each socket in a Connection, registers it and sends a connok packet
 * carrying any stored config, then a daemon thread per connection parses lines and passes each
 * JSON packet to handle, sending back any non-null answer. Apart from ping, a connection must log
 * in before its packets are acted on; login reuses the regid sent or the one remembered for the
 * appid/finger pair, and takes the device over from any earlier connection. Server state is
 * guarded by the server's monitor, and each Connection serialises its own writes. Lines that are
 * not JSON are skipped.
 */
package pushserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the push server (a server that commands phones, which can't be had here). It speaks
 * the PnsClient protocol: TCP on loopback, one JSON object a line, "cmd" naming the packet. State is
 * kept in memory and every answer is computed from what the clients sent.
 *
 * Admin commands, through command() or, run on its own, from stdin lines:
 * push TARGET JSON (TARGET: *, a regid or a uid), kick UID TEXT, config JSON, token UUID UID, dump.
 */
public class PushServer {
    static final Pattern UUID_FORM = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** What the server knows of one device, keyed by its regid. */
    static class Device {
        String regid, appid, uid, channel, channelid;
        boolean disabled;
        Connection conn;
        final Map<String, String> tags = new TreeMap<>();
    }

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> regids = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<String> acks = new ArrayList<>();
    private final List<String> clicks = new ArrayList<>();
    private final List<String> removes = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    private String config;
    private int mids = 0;

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptThread = new Thread("PushServer") {
            @Override
            public void run() {
                accept();
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("push server listening on " + server.serverSocket.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0)
                System.out.println(server.command(line.trim()));
        }
        server.close();
    }

    public void close() {
        try {
            serverSocket.close();
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
        }
        synchronized (this) {
            for (Connection c : new ArrayList<>(connections))
                c.close();
        }
    }

    /** Runs one admin command and returns its answer. */
    public synchronized String command(String line) {
        String[] parts = line.split(" ", 3);
        String cmd = parts[0];
        try {
            if ("push".equals(cmd) && parts.length == 3) {
                JSONObject message = new JSONObject(parts[2]);
                if (!message.has("mid"))
                    message.put("mid", "m" + System.currentTimeMillis() + "x" + (++mids));
                int n = 0;
                for (Device d : targets(parts[1])) {
                    if (!d.disabled && d.conn != null && d.conn.send(packet("push", "message", message.toString())))
                        n++;
                }
                return "pushed " + message.getString("mid") + " to " + n;
            } else if ("kick".equals(cmd) && parts.length >= 2) {
                String text = parts.length == 3 ? parts[2] : "";
                int n = 0;
                for (Device d : targets(parts[1])) {
                    if (parts[1].equals(d.uid)) {
                        d.uid = null;
                        if (d.conn != null)
                            d.conn.send(packet("ko", "uid", parts[1], "message", text));
                        n++;
                    }
                }
                return "kicked " + n;
            } else if ("config".equals(cmd) && parts.length >= 2) {
                config = line.substring(7).trim();
                new JSONObject(config);
                int n = 0;
                for (Connection c : connections) {
                    if (c.send(packet("cfgmsg", "message", config)))
                        n++;
                }
                return "config sent to " + n;
            } else if ("token".equals(cmd) && parts.length == 3) {
                tokens.put(parts[1], parts[2]);
                return "token " + parts[1] + " -> " + parts[2];
            } else if ("dump".equals(cmd)) {
                StringBuilder sb = new StringBuilder();
                for (Device d : devices.values()) {
                    sb.append("device ").append(d.regid).append(" appid=").append(d.appid)
                            .append(" uid=").append(d.uid).append(" channel=").append(d.channel)
                            .append(" channelid=").append(d.channelid).append(" disabled=").append(d.disabled)
                            .append(" online=").append(d.conn != null).append(" tags=").append(d.tags).append('\n');
                }
                sb.append("acks=").append(acks).append('\n');
                sb.append("clicks=").append(clicks).append('\n');
                sb.append("removes=").append(removes);
                return sb.toString();
            }
        } catch (JSONException e) {
            return "error: " + e.getMessage();
        }
        return "error: unknown command " + line;
    }

    private List<Device> targets(String target) {
        List<Device> result = new ArrayList<>();
        for (Device d : devices.values()) {
            if ("*".equals(target) || target.equals(d.regid) || target.equals(d.uid))
                result.add(d);
        }
        return result;
    }

    private static String packet(String cmd, String... fields) {
        JSONObject o = new JSONObject();
        try {
            o.put("cmd", cmd);
            for (int i = 0; i + 1 < fields.length; i += 2)
                o.putOpt(fields[i], fields[i + 1]);
        } catch (JSONException e) {
        }
        return o.toString();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Connection c = new Connection(serverSocket.accept());
                synchronized (this) {
                    connections.add(c);
                    c.send(config != null ? packet("connok", "message", config) : packet("connok"));
                }
                Thread t = new Thread("PushServer-conn") {
                    @Override
                    public void run() {
                        c.serve();
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Handles one packet from a client and returns the answer, or null for none. */
    synchronized String handle(Connection c, JSONObject p) {
        String cmd = p.optString("cmd");
        Device d = c.device;

        if ("ping".equals(cmd))
            return packet("pong");
        if ("login".equals(cmd))
            return login(c, p);
        if (d == null)
            return null;

        if ("bind".equals(cmd)) {
            String uid = p.optString("uid", null);
            if (uid == null) {
                d.uid = null;
                return packet("unbindok");
            }
            if (UUID_FORM.matcher(uid).matches()) {
                String real = tokens.get(uid);
                if (real == null)
                    return packet("tokenko", "token", uid);
                d.uid = real;
                return packet("tokenok", "uid", real, "token", uid);
            }
            d.uid = uid;
            return packet("bindok", "uid", uid);
        } else if ("channel".equals(cmd)) {
            d.channel = p.optString("channel", null);
            d.channelid = p.optString("channelid", null);
            return packet("chnok");
        } else if ("tag".equals(cmd)) {
            d.tags.put(p.optString("tag"), p.optString("value"));
            return packet("tagok", "tagname", p.optString("tag"));
        } else if ("untag".equals(cmd)) {
            d.tags.remove(p.optString("tag"));
            return packet("untagok", "tagname", p.optString("tag"));
        } else if ("ack".equals(cmd) || "click".equals(cmd) || "remove".equals(cmd)) {
            String mid = p.optString("mid");
            ("ack".equals(cmd) ? acks : "click".equals(cmd) ? clicks : removes).add(mid);
            return packet(cmd + "ok", "mid", mid);
        } else if ("disable".equals(cmd)) {
            d.disabled = true;
            return packet("disok");
        }
        return null;
    }

    private String login(Connection c, JSONObject p) {
        String appid = p.optString("appid");
        String key = appid + "/" + p.optString("finger");
        String regid = p.optString("regid", null);
        if (regid == null)
            regid = regids.get(key);
        if (regid == null)
            regid = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        regids.put(key, regid);

        Device d = devices.get(regid);
        if (d == null) {
            d = new Device();
            d.regid = regid;
            devices.put(regid, d);
        }
        if (d.conn != null && d.conn != c)
            d.conn.device = null;
        d.appid = appid;
        d.uid = p.optString("uid", null);
        d.disabled = false;
        if (p.has("channel")) {
            d.channel = p.optString("channel");
            d.channelid = p.optString("channelid");
        }
        d.conn = c;
        c.device = d;
        return packet("loginok", "channelid", regid);
    }

    class Connection {
        final Socket socket;
        final Writer writer;
        Device device;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized boolean send(String line) {
            try {
                writer.write(line + "\n");
                writer.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        String answer = handle(this, new JSONObject(line));
                        if (answer != null)
                            send(answer);
                    } catch (JSONException e) {
                        // not a packet
                    }
                }
            } catch (IOException e) {
                // dropped
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (PushServer.this) {
                connections.remove(this);
                if (device != null && device.conn == this)
                    device.conn = null;
            }
        }
    }
}

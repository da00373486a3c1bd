package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Stand-in of the MiPush SDK (no registry serves it): a command's answer. a() is the command, b()
 * its arguments, c() the result code (0 is success) and d() the reason.
 */
public class MiPushCommandMessage {
    private final String command;
    private final List<String> args;
    private final long result;
    private final String reason;

    public MiPushCommandMessage(String command, List<String> args, long result, String reason) {
        this.command = command;
        this.args = args;
        this.result = result;
        this.reason = reason;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return args;
    }

    public long c() {
        return result;
    }

    public String d() {
        return reason;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", args=" + args + ", result=" + result + ", reason=" + reason + "}";
    }
}

package com.xiaomi.mipush.sdk;

/**
 * Stand-in of the MiPush SDK (no registry serves it): a pushed message; c() is its content.
 */
public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String c() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}

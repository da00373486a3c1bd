package com.meizu.cloud.pushsdk.platform.message;

/**
 * Stand-in of the Meizu push SDK (no registry serves it): the answer to a registration, with the
 * issued push id, empty when it failed.
 */
public class RegisterStatus {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }

    @Override
    public String toString() {
        return "RegisterStatus{pushId=" + pushId + "}";
    }
}

package com.meizu.cloud.pushsdk.platform.message;

/**
 * Stand-in of the Meizu push SDK (no registry serves it): the answer to an unregistration.
 */
public class UnRegisterStatus {
    private final boolean success;

    public UnRegisterStatus(boolean success) {
        this.success = success;
    }

    public boolean isUnRegisterSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "UnRegisterStatus{success=" + success + "}";
    }
}

package com.huawei.hms.api;

/**
 * Stand-in of the HMS SDK (no registry serves it): why a connection to the phone's push service
 * failed.
 */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package com.meizu.cloud.pushsdk.platform.message;

/**
 * Stand-in of the Meizu push SDK (no registry serves it); the receiver only logs it.
 */
public class SubTagsStatus {
}

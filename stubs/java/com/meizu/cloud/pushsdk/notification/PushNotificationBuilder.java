package com.meizu.cloud.pushsdk.notification;

/**
 * Stand-in of the Meizu push SDK (no registry serves it); the receiver only logs it.
 */
public class PushNotificationBuilder {
}

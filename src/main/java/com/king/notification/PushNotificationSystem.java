/*
 * Hands the push registration id to the native engine.
 */
package com.king.notification;

public class PushNotificationSystem {
    public static native void onDeviceIdRegistered(String deviceId);
}

/*
 * Keys of the notification values carried in a push's extras.
 */
package com.king.notification;

public enum NotificationSchedulerKeys {
    KEY_ID
}

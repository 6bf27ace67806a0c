/*
 * Resource IDs of the strings that name and describe the notification channel.
 */
package com.king.usdk.localnotification;

public abstract class R$string {
    public static int notification_channel_description = 2131951938;
    public static int notification_channel_name = 2131951939;
}

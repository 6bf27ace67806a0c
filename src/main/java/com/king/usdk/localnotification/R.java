/*
 * Integer view IDs for notification layout elements: background, image, large image, text, time
 * and title; and the resource IDs of the strings that name and describe the notification channel.
 */
package com.king.usdk.localnotification;

public final class R {
    public static final class id {
        public static int background_image = 2131361967;
        public static int notification_image = 2131362574;
        public static int notification_large_image = 2131362575;
        public static int notification_text = 2131362578;
        public static int notification_time = 2131362579;
        public static int notification_title = 2131362580;
    }

    public static final class string {
        public static int notification_channel_description = 2131951938;
        public static int notification_channel_name = 2131951939;
    }
}

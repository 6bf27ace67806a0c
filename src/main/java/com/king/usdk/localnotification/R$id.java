/*
 * Integer view IDs for notification layout elements: background, image, large image, text, time
 * and title.
 */
package com.king.usdk.localnotification;

public abstract class R$id {
    public static int background_image = 2131361967;
    public static int notification_image = 2131362574;
    public static int notification_large_image = 2131362575;
    public static int notification_text = 2131362578;
    public static int notification_time = 2131362579;
    public static int notification_title = 2131362580;
}

/*
 * Shows push notifications and handles the intents that open them. A push's extras carry its
 * title and text and, under NotificationSchedulerKeys.KEY_ID, the notification id that
 * GCMIntentService gave it; tapping the notification opens the launcher activity with those
 * extras, and handlePush then cancels it and drops it from NotificationCache.
 */
package com.king.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;
import com.king.usdk.localnotification.R;

import java.util.Date;

public class PushIntentUtils {
    private static final String TAG = PushIntentUtils.class.getSimpleName();
    private static final String PREFERENCES = "PushNotifications";
    private static final String NEXT_ID = "nextNotificationId";
    private static final String CHANNEL_ID = "push_notifications";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    /**
     * Copies each value that both bundle kinds can hold (strings, numbers, booleans and their
     * arrays); other values are left out.
     */
    public static void copyBundleContent(BaseBundle from, BaseBundle to) {
        // A null on either side makes this a no-op.
        if (from == null || to == null) {
            return;
        }
        for (String key : from.keySet()) {
            Object value = from.get(key);
            // Float, short, byte and char values and nested bundles match none of these branches,
            // so they are dropped without any message.
            if (value instanceof String) to.putString(key, (String) value);
            else if (value instanceof Integer) to.putInt(key, (Integer) value);
            else if (value instanceof Long) to.putLong(key, (Long) value);
            else if (value instanceof Double) to.putDouble(key, (Double) value);
            else if (value instanceof Boolean) to.putBoolean(key, (Boolean) value);
            else if (value instanceof String[]) to.putStringArray(key, (String[]) value);
            else if (value instanceof int[]) to.putIntArray(key, (int[]) value);
            else if (value instanceof long[]) to.putLongArray(key, (long[]) value);
            else if (value instanceof double[]) to.putDoubleArray(key, (double[]) value);
            else if (value instanceof boolean[]) to.putBooleanArray(key, (boolean[]) value);
        }
    }

    /** A new id on each call, kept across restarts. */
    public static synchronized int getNextNotifId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The first call returns 1. Each call stores id + 1, and commit writes synchronously, so
        // the next id is saved before this one is used; for example, a stored 7 returns 7 and
        // stores 8. The synchronized method keeps two threads in this process from getting the
        // same id.
        int id = prefs.getInt(NEXT_ID, 1);
        prefs.edit().putInt(NEXT_ID, id + 1).commit();
        return id;
    }

    public static void SendMessage(Bundle extras, Context context) {
        // getInt gives 0 when the key is missing or does not hold an int, so such pushes share
        // notification id 0 and replace one another.
        int id = extras.getInt(NotificationSchedulerKeys.KEY_ID.toString());
        String title = extras.getString(EXTRA_TITLE, "");
        String text = extras.getString(EXTRA_TEXT, "");
        Logging.logInfo(TAG, "Showing push " + id + ": " + title);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = context.getApplicationInfo().icon;

        RemoteViews views = new RemoteViews(context.getPackageName(),
                context.getResources().getIdentifier("push_notification", "layout", context.getPackageName()));
        views.setImageViewResource(R.id.notification_image, icon);
        views.setTextViewText(R.id.notification_title, title);
        views.setTextViewText(R.id.notification_text, text);
        // The time the push is shown, formatted by the device's 12- or 24-hour setting.
        views.setTextViewText(R.id.notification_time, DateFormat.getTimeFormat(context).format(new Date()));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // All extras go onto the launch intent, KEY_ID included, and handlePush reads that id back
        // when the notification is tapped.
        launch.putExtras(extras);
        // Using the id as the request code keeps each push's PendingIntent separate.
        // FLAG_UPDATE_CURRENT swaps in new extras if an id comes up again.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.notification_channel_description));
            // This runs on every push: for a channel that already exists, only its name and
            // description are updated and its importance is kept.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setCustomContentView(views)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
        // The push is cached only after it is posted. The queue is only written to disk elsewhere,
        // in handlePush or when the job service is destroyed.
        NotificationCache.add(extras);
    }

    /** For an intent that carries a push, cancels its notification and drops it from the cache. */
    public static void handlePush(Intent intent) {
        // An intent without KEY_ID is an ordinary launch and is ignored.
        if (intent == null || !intent.hasExtra(NotificationSchedulerKeys.KEY_ID.toString())) {
            return;
        }
        int id = intent.getIntExtra(NotificationSchedulerKeys.KEY_ID.toString(), 0);
        Logging.logInfo(TAG, "Opened from push " + id);
        // Uses the activity that ActivityHelper currently holds, both for the notification service
        // and for the context used when saving.
        Activity activity = ActivityHelper.getInstance().getActivity();
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        NotificationCache.remove(id);
        // Saved right away, so the removal is on disk even if no job service runs afterwards.
        NotificationCache.serializeQueue(activity.getApplicationContext());
    }
}

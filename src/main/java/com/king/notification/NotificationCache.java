/*
 * The queue of pushes shown and not yet opened, kept as JSON in app-private storage.
 */
package com.king.notification;

import android.content.Context;
import android.os.Bundle;

import com.king.logging.Logging;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationCache {
    private static final String FILE_NAME = "push_notification_queue.json";
    /**
     * Shared static list with one JSON object per push. Every method is static synchronized, so
     * all access goes through the class lock.
     */
    private static final List<JSONObject> queue = new ArrayList<>();

    public static synchronized void add(Bundle extras) {
        JSONObject push = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only strings, numbers and booleans are kept. Arrays and any other values are
                // dropped, so they do not survive a save and reload.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    push.put(key, value);
                }
            }
        } catch (Exception e) {
            Logging.logException("Push not cached", e);
            // On failure the whole push is left out, not stored half-built.
            return;
        }
        queue.add(push);
    }

    public static synchronized void remove(int id) {
        String key = NotificationSchedulerKeys.KEY_ID.toString();
        for (Iterator<JSONObject> it = queue.iterator(); it.hasNext(); ) {
            // Entries without an id read as -1. Every entry whose id matches is removed,
            // duplicates included.
            if (it.next().optInt(key, -1) == id) it.remove();
        }
    }

    public static synchronized void deserializeQueue(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Clears the queue first, so a missing file gives an empty queue. If parsing fails
        // partway, the entries read before the error stay.
        queue.clear();
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray pushes = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < pushes.length(); i++) {
                queue.add(pushes.getJSONObject(i));
            }
        } catch (Exception e) {
            Logging.logException("Push queue not read", e);
        }
    }

    public static synchronized void serializeQueue(Context context) {
        // Rewrites the whole file from the current queue on each call.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
            out.write(new JSONArray(queue).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logging.logException("Push queue not saved", e);
        }
    }
}

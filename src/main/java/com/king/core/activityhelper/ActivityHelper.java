/*
 * Holds the current activity and passes its lifecycle callbacks on to the registered listeners.
 * LifecycleActivity sets the activity and calls the dispatch methods from its own callbacks.
 */
package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared instance. The activity is whichever one was last passed to setActivity, and onDestroy
 * does not clear it.
 */
public class ActivityHelper {
    public interface ActivityLifeCycleListener {
        void onNewIntent(Intent intent);

        void onCreate(Bundle bundle);

        void onPause();

        void onResume();

        void onDestroy();
    }

    private static final ActivityHelper instance = new ActivityHelper();

    /**
     * Iteration runs over a snapshot, so a listener that registers another listener during a
     * dispatch does not disturb the loop; the new one is first called on the next dispatch.
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private final List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<>();
    private Activity activity;

    public static ActivityHelper getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Each dispatch method only forwards the call; none of them checks which lifecycle state came
     * before.
     */
    public void onCreate(Bundle bundle) {
        for (ActivityLifeCycleListener listener : listeners) listener.onCreate(bundle);
    }

    public void onNewIntent(Intent intent) {
        for (ActivityLifeCycleListener listener : listeners) listener.onNewIntent(intent);
    }

    public void onResume() {
        for (ActivityLifeCycleListener listener : listeners) listener.onResume();
    }

    public void onPause() {
        for (ActivityLifeCycleListener listener : listeners) listener.onPause();
    }

    public void onDestroy() {
        for (ActivityLifeCycleListener listener : listeners) listener.onDestroy();
    }
}

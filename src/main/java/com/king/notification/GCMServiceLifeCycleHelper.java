/*
 * Ties a GCMIntentService binding to the activity's resume and pause callbacks, and passes the
 * launch intent and any later intents to push handling. The constructor builds one
 * ServiceConnection that records the bound instance and marks the activity as foregrounded once
 * the connection arrives. Pause marks it backgrounded and unbinds. The serviceBounded flag is the
 * state shared by the connection callbacks and the lifecycle listener.
 */
package com.king.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

/**
 * Binds GCMIntentService while the activity is resumed and hands launch and new intents
 * to push handling, using the ActivityHelper lifecycle callbacks.
 */
public class GCMServiceLifeCycleHelper
{
    private static final String TAG = GCMServiceLifeCycleHelper.class.getSimpleName();

    private GCMIntentService service;
    boolean serviceBounded;
    ServiceConnection serviceConnection;

    public GCMServiceLifeCycleHelper()
    {
        ActivityHelper activityHelper = ActivityHelper.getInstance();
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The flag is also set when bindService succeeds, so a pause that comes before the
                // connection arrives still unbinds.
                serviceBounded = true;
                GCMIntentService.LocalBinder localBinder = (GCMIntentService.LocalBinder)binder;
                GCMServiceLifeCycleHelper.this.service = localBinder.getGCMIntentService();
                GCMServiceLifeCycleHelper.this.service.setActivityInForeground();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Android calls this when the bound service's process is lost, not on
                // unbindService, so the pause path clears the flag itself.
                serviceBounded = false;
                GCMServiceLifeCycleHelper.this.service = null;
            }
        };


        activityHelper.addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener()
        {
            @Override
            public void onNewIntent(Intent intent)
            {
                Logging.logInfo(TAG, "### onNewIntent");
                PushIntentUtils.handlePush(intent);
            }

            @Override
            public void onCreate(Bundle bundle)
            {
                Logging.logInfo(TAG, "### onCreate");
                // Covers the intent that started the activity; later intents arrive through
                // onNewIntent instead.
                PushIntentUtils.handlePush(activityHelper.getActivity().getIntent());
            }

            @Override
            public void onPause()
            {
                Logging.logInfo(TAG, "### onPause serviceBounded: " + (serviceBounded ? "true" : "false"));
                if (serviceBounded)
                {
                    if (service != null)
                    {
                        service.setActivityInBackground();
                    }
                    activityHelper.getActivity().unbindService(serviceConnection);
                    serviceBounded = false;
                }
            }

            @Override
            public void onResume()
            {
                Logging.logInfo(TAG, "### onResume serviceConnection: " + ((serviceConnection != null) ? "true" : "false"));
                Intent intent = new Intent(activityHelper.getActivity(), GCMIntentService.class);
                // BIND_AUTO_CREATE creates the service if it is not running, so binding keeps it
                // alive until the matching unbind in onPause.
                serviceBounded = activityHelper.getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void onDestroy()
            {
                Logging.logInfo(TAG, "### onDestroy");
            }
        });
    }
}

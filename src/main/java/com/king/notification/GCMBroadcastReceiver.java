/*
 * Receives push broadcasts and hands each one to a background service. From Android O onward it
 * schedules a job that carries the intent's extras. On older versions it starts a service under a
 * wake lock with the original intent. The job and service class names come from two overridable
 * methods, so subclasses can route to their own classes.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.king.logging.Logging;

import java.lang.reflect.Method;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private void startGCMService(Context context, Intent extrasIntent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{	
            ComponentName comp = new ComponentName(context.getPackageName(), getGCMIntentJobServiceName());
            PersistableBundle persistableBundle = new PersistableBundle();
            try
            {
                // BaseBundle is the common parent of Bundle and PersistableBundle, so the copy
                // helper is looked up with that type for both arguments; any reflection failure
                // becomes a RuntimeException and no job is scheduled.
                Class<?> bundleClass = Class.forName("android.os.BaseBundle");
                Method copyBundleContentMethod = Class.forName("com.king.notification.PushIntentUtils")
                        .getDeclaredMethod ("copyBundleContent", new Class<?>[] { bundleClass, bundleClass });
                copyBundleContentMethod.invoke(null, extrasIntent.getExtras(), persistableBundle);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            Random random = new Random ();
            // Each broadcast gets a random job id; JobScheduler replaces a pending job that has
            // the same id.
            JobInfo.Builder builder = new JobInfo.Builder(random.nextInt(), comp);
            // The 100 ms override deadline is the longest the job may be delayed, so it runs
            // almost at once.
            JobInfo jobInfo = builder.setOverrideDeadline(100L).setExtras(persistableBundle).build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService (Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule (jobInfo);
		}
        else
        {
            ComponentName comp = new ComponentName(context.getPackageName(), getGCMIntentServiceName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, extrasIntent.setComponent(comp));
        }
    }
    protected String getGCMIntentJobServiceName() {
        return GCMIntentJobService.class.getName();
    }

    protected String getGCMIntentServiceName() {
        return GCMIntentService.class.getName();
    }
    
	@Override
    public void onReceive(Context context, Intent intent) {
        Logging.logDebug("GCMBroadcastReceiver", "onReceive");

        startGCMService(context, intent);
    }
}

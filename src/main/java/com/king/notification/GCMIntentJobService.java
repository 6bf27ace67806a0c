/*
 * The job that GCMBroadcastReceiver schedules from Android O on. It turns the job's extras back
 * into a Bundle and handles the push through GCMIntentService on a worker thread. The
 * notification cache queue is loaded when the service is created and saved when it is destroyed.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.O)
public class GCMIntentJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCache.deserializeQueue(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCache.serializeQueue(this.getApplicationContext());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Bundle extras = new Bundle();
        PushIntentUtils.copyBundleContent(params.getExtras(), extras);
        Intent intent = new Intent().putExtras(extras);
        new Thread(() -> {
            new GCMIntentService().handle(this, intent);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

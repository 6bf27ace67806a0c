/*
 * Background service that processes each push intent on its worker thread. It stamps the extras
 * with a new notification id, passes plain messages on to the push display code, and logs send
 * errors and server-side deletions. The notification cache queue is loaded when the service is
 * created and saved when it is destroyed. A binder lets a bound client reach the instance to
 * record whether the activity is in the foreground.
 */
package com.king.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.king.logging.Logging;

public class GCMIntentService extends IntentService {
    private IBinder binder = new LocalBinder();
    private boolean isActivityInForeground = false;
    
    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Set by GCMSystem once a registration id is known; static, so every instance shares it.
     */
    public static String regId;
  
    public class LocalBinder extends Binder {
        public GCMIntentService getGCMIntentService() {
            return(GCMIntentService.this);
        }
    }
    public GCMIntentService() {
        // The sender id becomes the worker thread name, so it reflects whatever value GCMSystem
        // held when the service was constructed.
        super(GCMSystem.GCM_SENDER_ID);
    }

    protected void OnError(String errorId) {
        Logging.logInfo(TAG, String.format("Error %s", errorId));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return(binder);
    }
    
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
    protected void onHandleIntent(Intent intent) {
        Logging.logDebug(TAG, "Intent: " + intent);
        if (intent == null)
        {
            return;
        }
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            String messageType = gcm.getMessageType(intent);

            // The id is requested for every non-empty intent before the type is checked, so error
            // and deletion intents get one too.
            extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(getApplicationContext()));

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                PushIntentUtils.SendMessage(extras, this);
            }
            
            else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                OnError("Send error: " + extras.toString());
            } 

            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                OnError("Deleted messages on server: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /** Handles a push for GCMIntentJobService, with that service as this one's context. */
    void handle(Context context, Intent intent) {
        attachBaseContext(context);
        onHandleIntent(intent);
    }

    public void setActivityInBackground() {
        Logging.logInfo(TAG, "Activity is in background");
        this.isActivityInForeground = false;
    }
    
    public void setActivityInForeground() {
        Logging.logInfo(TAG, "Activity is in foreground");
        this.isActivityInForeground = true;
    }
}

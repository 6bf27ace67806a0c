/*
 * Tests push messaging from registration to a shown notification. Registration runs only once Play
 * services is installed, and it stores the id with an app version in the RegistrationId
 * preferences. A received push is handed to a JobScheduler job whose service posts the
 * notification. Opening the notification's intent in the start activity cancels it. Each test
 * first starts the app through StartAppTest.start, which sets up content providers and the
 * push-service binding that later steps rely on. waitFor polls because registration and
 * notification posting finish on other threads.
 */
package com.king.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import com.sollato.apps.bubblewitchsaga2.BubbleWitchSaga2Activity;
import com.sollato.apps.bubblewitchsaga2.StartAppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared by all tests for package-manager, preferences and system-service access.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times with 10 ms sleeps, roughly five seconds. It idles the main looper each
     * round so posted callbacks run, then asserts the condition, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initializeRegistersOnlyWithPlayServicesAndReusesTheSavedId() throws Exception {
        StartAppTest.start(null);
        // regId is static, so it is cleared to see only what the following calls set.
        GCMIntentService.regId = null;
        // With no Play services package installed, push is expected to report as unsupported.
        assertTrue(!GCMSystem.isSupported());
        GCMSystem.initialize("1234");
        // Runs anything initialize posted, so a null id afterwards shows that no registration
        // happened.
        ShadowLooper.idleMainLooper();
        assertNull(GCMIntentService.regId);

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under this name makes the availability check pass.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        GCMSystem.initialize("1234");
        SharedPreferences prefs = app.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE);
        // The id is written off the calling thread, so the test polls until the preference
        // appears.
        waitFor(() -> prefs.contains(GCMSystem.PROPERTY_REG_ID));
        String id = GCMIntentService.regId;
        assertEquals(id, prefs.getString(GCMSystem.PROPERTY_REG_ID, null));
        // The id is stored with the app version it was made under. Here that version is 1.
        assertEquals(1, prefs.getInt("appVersion", 0));

        GCMIntentService.regId = null;
        // The id saved above is expected back synchronously, with no new registration.
        GCMSystem.initialize("1234");
        assertEquals(id, GCMIntentService.regId);
    }

    @Test
    public void idSavedUnderAnotherAppVersionIsReplacedAndAFailedRegistrationSavesNothing() throws Exception {
        StartAppTest.start(null);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        SharedPreferences prefs = app.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE);
        // Seeds an id saved under version 0, which differs from the current version 1, so it
        // should count as stale.
        prefs.edit().putString(GCMSystem.PROPERTY_REG_ID, "old-id").putInt("appVersion", 0).commit();

        // An empty sender makes registration throw in the shown GoogleCloudMessaging.register. The
        // stale id must then stay in place.
        GCMSystem.initialize("");
        // The sleep and idle give any background registration time to finish before the check.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("old-id", prefs.getString(GCMSystem.PROPERTY_REG_ID, null));

        GCMSystem.initialize("1234");
        // A valid sender replaces the stale id, and the current version is stored with it.
        waitFor(() -> !"old-id".equals(prefs.getString(GCMSystem.PROPERTY_REG_ID, null)));
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    public void errorsAndDeletionsShowNothingAndOtherIntentsPass() throws Exception {
        StartAppTest.start(null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both types come through the message_type extra and must not produce a notification, even
        // with a title present.
        for (String type : new String[]{"send_error", "deleted_messages"}) {
            Intent intent = new Intent().putExtra("message_type", type).putExtra("title", "t");
            new GCMIntentService().handle(app, intent);
        }
        assertEquals(0, manager.getActiveNotifications().length);
        // An intent without push data, and null, must both pass through handlePush without an
        // exception.
        PushIntentUtils.handlePush(new Intent(Intent.ACTION_MAIN));
        PushIntentUtils.handlePush(null);
    }

    @Test
    public void pushShowsNotificationAndOpeningItCancelsIt() throws Exception {
        StartAppTest.start(null);
        // Delivered as a broadcast to this package with the RECEIVE action, carrying the title and
        // text extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Lives refilled").putExtra("text", "Come back and play");
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();

        // The receiver is expected to schedule a job instead of showing the notification itself.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(GCMIntentJobService.class.getName(), job.getService().getClassName());
        // The job service is created and started by hand with the scheduled job's id and extras.
        GCMIntentJobService service = Robolectric.buildService(GCMIntentJobService.class).create().get();
        service.onStartJob(jobParameters(job.getId(), job.getExtras()));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> manager.getActiveNotifications().length == 1);
        StatusBarNotification shown = manager.getActiveNotifications()[0];
        Notification notification = shown.getNotification();
        assertEquals("Lives refilled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must have been created, since notifications need a channel.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The open intent carries the notification id, which lets the activity cancel that same
        // notification.
        assertEquals(shown.getId(), open.getIntExtra(NotificationSchedulerKeys.KEY_ID.toString(), -1));
        assertEquals(BubbleWitchSaga2Activity.class.getName(), open.getComponent().getClassName());

        // Starting the activity with that intent must clear the notification.
        StartAppTest.start(open);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void resumeBindsAndPauseUnbindsThePushService() throws Exception {
        ActivityController<BubbleWitchSaga2Activity> controller = StartAppTest.start(null);
        ShadowLooper.idleMainLooper();
        // Resuming binds one connection to the push service. Pausing must unbind it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.pause();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** The job parameters that the system hands a job service, through its hidden constructor. */
    private static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        // Picks the declared constructor with the most parameters. On a tie the earlier one is
        // kept.
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (constructor == null || candidate.getParameterCount() > constructor.getParameterCount()) constructor = candidate;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // Every int gets the job id and every boolean false. Other types than those listed stay
        // null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) args[i] = jobId;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = extras;
            else if (types[i] == Bundle.class) args[i] = new Bundle();
        }
        // The constructor is not public, so access must be granted before newInstance.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}

/*
 * Obtains and caches the device's push registration id. Initialization stores the sender id and
 * stops if Google Play Services does not report success. It then either reuses an id saved in
 * shared preferences or requests a new one on a background task. A saved id counts only if it was
 * stored under the current app versionCode, so an app update forces a new registration. Whichever
 * path yields an id publishes it to GCMIntentService.regId and PushNotificationSystem. All
 * preference and package lookups go through the activity held by KsdkCoreActivityHelper, so one
 * must be set before these methods run.
 */
package com.king.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class GCMSystem {
    private static final String TAG = GCMSystem.class.getSimpleName();

    private static final String REG_ID_PREFERENCES = "RegistrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Empty until initialize runs; also read by the GCMIntentService constructor and by the
     * background registration.
     */
    public static String GCM_SENDER_ID = "";
    
    private static int getAppVersion()
    {
        try {
          return KsdkCoreActivityHelper.getInstance().getActivity()
          		.getPackageManager()
          		.getPackageInfo(KsdkCoreActivityHelper.getInstance().getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
          // Wraps the checked exception so callers need no handling; initialize and
          // storeRegistrationId fail with it.
          throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private static SharedPreferences getGCMPreferences() {
        return KsdkCoreActivityHelper.getInstance().getActivity()
        		.getSharedPreferences(REG_ID_PREFERENCES, Context.MODE_PRIVATE);
    }
    
    private static String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        // Check if app was updated; if so, it must clear the registration ID
        
        final String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logging.logInfo(TAG, "Registration not found.");
            return "";
        }
        
        // Integer.MIN_VALUE stands in when no version was saved, so it does not match a real
        // versionCode and the saved id is ignored.
        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Logging.logInfo(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }
    

    @UsedByNativeCode	
    public static synchronized void initialize(String senderId) {
  	  GCM_SENDER_ID = senderId;
        if (!GCMSystem.isSupported()) {
            return;
        }

        if (isSupported()) {
            final String registrationId = getRegistrationId();

            if (registrationId.isEmpty()) {
                registerInBackground();
            } else {
            	GCMIntentService.regId = registrationId;
              PushNotificationSystem.onDeviceIdRegistered(registrationId);
            }
        }
    }

    private static int isGooglePlayServicesAvailable() {
        int resultCode;
        try {
            Class<?> googlePlayServicesUtil = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtil.getMethod("isGooglePlayServicesAvailable", Context.class);
            // Looked up by reflection; any failure, including a missing class, lands in the catch
            // and yields -1, which isSupported treats as unsupported.
            resultCode = (int) isGooglePlayServicesAvailableMethod.invoke(googlePlayServicesUtil, KsdkCoreActivityHelper.getInstance().getActivity());
           
            if (resultCode != ConnectionResult.SUCCESS)
            {
                Logging.logInfo(TAG, "Google Play Services is not available. Return Code: " + resultCode);
            }

        } catch (Exception e) {
            Logging.logException("Google Play Services is not available or is not properly configured for the game. So can't be used. Should not a problem for devices without google play services installed or version that don't need google play, like China or Amazon builds.", e);
            resultCode = -1;
        }
        return resultCode;
    }
    
    @UsedByNativeCode
  public static boolean isSupported() {
  	  int resultCode = isGooglePlayServicesAvailable();
  	  
      if (resultCode != ConnectionResult.SUCCESS) {
      	  Logging.logInfo(TAG, "GMS is not supported on this device. Result Code: " + resultCode);
      }
      
      return (resultCode == ConnectionResult.SUCCESS);
  }

  private static void registerInBackground() {
  	  KsdkCoreActivityHelper coreHelper = KsdkCoreActivityHelper.getInstance();
      // The AsyncTask is created and executed on the UI thread, where older Android versions
      // require it; register itself is a blocking network call, so it runs in doInBackground.
      coreHelper.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
          	  new AsyncTask<Void, Void, Void>() {

  				  @Override
  				  protected Void doInBackground(Void... params) {
  					  try {
  						String registrationId = GoogleCloudMessaging.getInstance(KsdkCoreActivityHelper.getInstance().getActivity()).register(GCM_SENDER_ID);
  						GCMIntentService.regId = registrationId;
  						PushNotificationSystem.onDeviceIdRegistered(registrationId);
  						// The id is published before it is saved; on IOException nothing is
  						// stored, so the next initialize finds no id and tries again.
  						storeRegistrationId(registrationId);
  					
  					  } catch (IOException e) {
  						Logging.logInfo(TAG, "Fail to get the RegistrationId");
  					  }

  					  return null;
  				  }
  				  
      		  }.execute(null, null, null);
          }
      });
  }

  private static void storeRegistrationId(String regId) {
      final SharedPreferences prefs = getGCMPreferences();
      int appVersion = getAppVersion();
      Logging.logInfo(TAG, "Saving regId on app version " + appVersion);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(PROPERTY_REG_ID, regId);
      editor.putInt(PROPERTY_APP_VERSION, appVersion);
      // commit writes synchronously on this background thread, saving the id and its app version
      // together.
      editor.commit();
  }
}

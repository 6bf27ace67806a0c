/*
 * Stand-in for the ad SDK's full-screen ad activity (the ad SDK is not rebuilt).
 */
package com.xbm.ads;

import android.app.Activity;

public class AbmAdActivity extends Activity {
}

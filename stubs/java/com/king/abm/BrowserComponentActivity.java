/*
 * Stand-in for the ad SDK's in-app browser activity (the ad SDK is not rebuilt).
 */
package com.king.abm;

import android.app.Activity;

public class BrowserComponentActivity extends Activity {
}

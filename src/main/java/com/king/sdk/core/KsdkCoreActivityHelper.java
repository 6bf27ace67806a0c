/*
 * The SDK core's view of the current activity, which ActivityHelper holds.
 */
package com.king.sdk.core;

import android.app.Activity;

import com.king.core.activityhelper.ActivityHelper;

public class KsdkCoreActivityHelper {
    private static final KsdkCoreActivityHelper instance = new KsdkCoreActivityHelper();

    public static KsdkCoreActivityHelper getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return ActivityHelper.getInstance().getActivity();
    }
}

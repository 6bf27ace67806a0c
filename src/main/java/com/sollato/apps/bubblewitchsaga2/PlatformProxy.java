/*
 * Lets native code drive the activity. createNativeInstance is native and receives the activity,
 * and each private method forwards one splash or orientation request to it.
 */
package com.sollato.apps.bubblewitchsaga2;

import android.app.Activity;

import androidx.annotation.Keep;

// Constructed and called from native code.
@Keep
public class PlatformProxy {

    public static native long createNativeInstance(BubbleWitchSaga2Activity activity);

    private BubbleWitchSaga2Activity mActivity;

    /**
     * The cast means an Activity of any other type throws ClassCastException here.
     */
    private PlatformProxy(Activity activity) {
        mActivity = (BubbleWitchSaga2Activity) activity;
    }

    @SuppressWarnings("unused")
    private void removeSplashScreen() {
        mActivity.removeSplashScreen();
    }

    @SuppressWarnings("unused")
    private void showSplashScreen() {
        mActivity.showSplashScreen();
    }

    @SuppressWarnings("unused")
    private void enableAllRotations() {
        mActivity.enableAllRotations();
    }

    @SuppressWarnings("unused")
    private void disableLandscape() {
        mActivity.disableLandscape();
    }

    @SuppressWarnings("unused")
    private void disablePortrait() {
        mActivity.disablePortrait();
    }
}

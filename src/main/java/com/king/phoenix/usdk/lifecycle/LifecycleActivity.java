/*
 * Base of the start activity. It keeps the engine handle, shows the splash view over its content
 * until the engine removes it, hides the system bars in immersive mode, and passes the activity
 * and its lifecycle callbacks to ActivityHelper. The push service helper is created once, when
 * the first activity starts, before the onCreate listeners run.
 */
package com.king.phoenix.usdk.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.king.core.activityhelper.ActivityHelper;
import com.king.notification.GCMServiceLifeCycleHelper;

public class LifecycleActivity extends Activity {
    private static GCMServiceLifeCycleHelper gcmServiceLifeCycleHelper;

    private View splashView;
    private boolean enableImmersiveMode;
    private long nativeHandle;
    private FrameLayout rootView;

    public void setSplashView(View splashView) {
        this.splashView = splashView;
    }

    public void setEnableImmersiveMode(boolean enableImmersiveMode) {
        this.enableImmersiveMode = enableImmersiveMode;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    protected void onCreate(Bundle savedInstanceState, long nativeHandle) {
        super.onCreate(savedInstanceState);
        this.nativeHandle = nativeHandle;
        ActivityHelper.getInstance().setActivity(this);
        rootView = new FrameLayout(this);
        setContentView(rootView);
        applyImmersiveMode();
        showSplashScreen();
        if (gcmServiceLifeCycleHelper == null) {
            gcmServiceLifeCycleHelper = new GCMServiceLifeCycleHelper();
        }
        ActivityHelper.getInstance().onCreate(savedInstanceState);
    }

    private void applyImmersiveMode() {
        if (enableImmersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** May be called from any thread. */
    public void showSplashScreen() {
        runOnUiThread(() -> {
            if (splashView != null && splashView.getParent() == null) {
                rootView.addView(splashView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /** May be called from any thread. */
    public void removeSplashScreen() {
        runOnUiThread(() -> {
            if (splashView != null) {
                rootView.removeView(splashView);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ActivityHelper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.getInstance().setActivity(this);
        applyImmersiveMode();
        ActivityHelper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.getInstance().onDestroy();
    }
}

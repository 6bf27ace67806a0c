/*
 * The debug viewer screen that the engine opens with its debug handle in the start intent. It
 * hosts the Ad Frames tab, and a handle counts as live while a viewer opened for it is alive.
 */
package com.king.abm.internal.debugviewer;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

@Keep
public class DebugViewerActivity extends AppCompatActivity
{
    public static final String EXTRA_DEBUG_HANDLE = "debug_handle";

    private static final List<Long> sLiveHandles = new ArrayList<>();

    private long mDebugHandle;

    public static boolean isDebugHandleLive(long handle)
    {
        synchronized (sLiveHandles)
        {
            return handle != 0 && sLiveHandles.contains(handle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDebugHandle = getIntent().getLongExtra(EXTRA_DEBUG_HANDLE, 0);
        synchronized (sLiveHandles)
        {
            sLiveHandles.add(mDebugHandle);
        }
        // After recreation the fragment manager restores the tab itself.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DebugViewerAdFramesFragment.newInstance(mDebugHandle))
                    .commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        synchronized (sLiveHandles)
        {
            sLiveHandles.remove(Long.valueOf(mDebugHandle));
        }
    }
}

/*
 * The Uploads mode of the Ad Frames tab: one line per row of the engine's ad-frame upload list.
 */
package com.king.abm.internal.debugviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Keeps no rows of its own: each reload asks the engine for the current upload list and rebuilds
 * the whole column. The engine handle comes in through the arguments bundle, so it is still there
 * when the fragment manager recreates the fragment.
 */
@Keep
public class DebugViewerAdFrameUploadsFragment extends Fragment
{
    private static final String ARG_DEBUG_HANDLE = "debug_handle";

    private long mDebugHandle;
    /** The rows' column; null while there is no view. */
    private LinearLayout mRows;

    /**
     * The handle goes into the arguments and not a constructor parameter, because recreation goes
     * through the no-argument constructor and only the arguments bundle comes back.
     */
    public static DebugViewerAdFrameUploadsFragment newInstance(long debugHandle)
    {
        DebugViewerAdFrameUploadsFragment fragment = new DebugViewerAdFrameUploadsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEBUG_HANDLE, debugHandle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments the handle stays 0, which isDebugHandleLive never reports as live, so
        // reload then leaves the column empty.
        if (getArguments() != null)
            mDebugHandle = getArguments().getLong(ARG_DEBUG_HANDLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(DebugViewerColors.from(requireContext()).background);
        mRows = new LinearLayout(requireContext());
        mRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mRows);
        // The first listing is built here, once mRows exists, because reload returns early while
        // mRows is null.
        reload();
        return scroll;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // With the field cleared, a reload after the view is gone stops at its first check and
        // adds nothing to a detached layout.
        mRows = null;
    }

    /** Lists the engine's upload rows again; does nothing without a view or a live handle. */
    public void reload()
    {
        if (mRows == null || !isAdded() || !DebugViewerActivity.isDebugHandleLive(mDebugHandle)) return;
        DebugViewerColors colors = DebugViewerColors.from(requireContext());
        // 12 dp in pixels: at density 2.0 each row gets 24 px at the sides and 12 px above and
        // below.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        mRows.removeAllViews();
        String[] rows = DebugViewerApi.getAdFrameUploadRows(mDebugHandle);
        // A null or empty list becomes one placeholder row, so the tab never shows an empty
        // column.
        if (rows == null || rows.length == 0) rows = new String[]{ "(no uploads)" };
        for (String row : rows)
        {
            TextView text = new TextView(requireContext());
            text.setText(row);
            text.setTextColor(colors.textPrimary);
            text.setPadding(padding, padding / 2, padding, padding / 2);
            mRows.addView(text);
            View divider = new View(requireContext());
            divider.setBackgroundColor(colors.rowDivider);
            // A 1 px full-width line follows every row, the last one included.
            mRows.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }
}

/*
 * A flat text button for the debug viewer's action rows: bold blue text on a light grey pad.
 */
package com.king.abm.internal.debugviewer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
class DebugViewerButton extends TextView
{
    public DebugViewerButton(Context context)
    {
        super(context);
        DebugViewerColors colors = DebugViewerColors.from(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(colors.tabSelectedText);
        setBackgroundColor(colors.rowDivider);
        setClickable(true);
        setFocusable(true);
    }
}

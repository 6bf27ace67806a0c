/*
 * The debug viewer's colours: dark text on a light background, secondary text in grey and the
 * selected tab (and the action buttons) in blue.
 */
package com.king.abm.internal.debugviewer;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
final class DebugViewerColors
{
    final int background = 0xFFFFFFFF;
    final int rowDivider = 0xFFDDDDDD;
    final int textPrimary = 0xFF212121;
    final int textSecondary = 0xFF6E6E6E;
    final int tabSelectedText = 0xFF1565C0;

    private DebugViewerColors()
    {
    }

    static DebugViewerColors from(Context context)
    {
        return new DebugViewerColors();
    }
}

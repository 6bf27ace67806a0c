/*
 * Holds the integer resource ID of a toolbar theme overlay style.
 */
package com.king.usdk.ada;

public final class R {
    public static final class style {
        public static int ThemeOverlay_Ada_Toolbar = 2132018035;
    }
}

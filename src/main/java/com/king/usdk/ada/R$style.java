/*
 * Holds the integer resource ID of a toolbar theme overlay style.
 */
package com.king.usdk.ada;

public abstract class R$style {
    public static int ThemeOverlay_Ada_Toolbar = 2132018035;
}

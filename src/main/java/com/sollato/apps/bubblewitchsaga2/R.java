/*
 * Resource IDs of the logo and background images the activity decodes for its splash view.
 */
package com.sollato.apps.bubblewitchsaga2;

public final class R {
    public static final class mipmap {
        public static int loading_logo = 2131755012;
        public static int orange_gradient_background = 2131755014;
    }
}

/*
 * Builds the splash view: the background stretched over the whole screen and the logo centred
 * over it, as wide as the portrait or landscape share of the screen width.
 */
package com.king.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Setters return the builder so calls can be chained. Unset bitmaps stay null, and both scales
 * default to 1, which is the full screen width.
 */
public class SplashViewBuilder {
    private final Context context;
    private Bitmap logo;
    private Bitmap background;
    private float portraitScale = 1f;
    private float landscapeScale = 1f;

    public SplashViewBuilder(Context context) {
        this.context = context;
    }

    public SplashViewBuilder logo(Bitmap logo) {
        this.logo = logo;
        return this;
    }

    public SplashViewBuilder background(Bitmap background) {
        this.background = background;
        return this;
    }

    public SplashViewBuilder portraitScale(float portraitScale) {
        this.portraitScale = portraitScale;
        return this;
    }

    public SplashViewBuilder landscapeScale(float landscapeScale) {
        this.landscapeScale = landscapeScale;
        return this;
    }

    /**
     * Each call builds a new view tree. The measure override reads the two scale fields from the
     * builder, so changing a scale after create also changes views that are already built.
     */
    public View create() {
        ImageView logoView = new ImageView(context);
        logoView.setImageBitmap(logo);
        // With the width fixed and the height at WRAP_CONTENT, adjusting the view bounds lets the
        // height follow the bitmap's aspect ratio.
        logoView.setAdjustViewBounds(true);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo width follows the orientation at each layout pass.
        FrameLayout splash = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The orientation comes from the configuration and not from the measure specs.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Uses the display width and not the parent's. For example, 1080 px at a portrait
                // scale of 0.6 gives a 648 px logo. The width is set before super.onMeasure so
                // that this same pass uses it.
                logoView.getLayoutParams().width = Math.round(screenWidth * (landscape ? landscapeScale : portraitScale));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        ImageView backgroundView = new ImageView(context);
        backgroundView.setImageBitmap(background);
        // FIT_XY stretches the bitmap to the view and does not keep its aspect ratio.
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        splash.addView(backgroundView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the background, so it is drawn on top of it, since FrameLayout draws its
        // children in order.
        splash.addView(logoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return splash;
    }
}

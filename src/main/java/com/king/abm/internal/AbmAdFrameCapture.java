/*
 * Captures the current top activity's window as a JPEG with JSON metadata, and can report when an
 * activity outside the host's packages comes to the front. install records the host activity
 * class, application and package. capture then takes a snapshot of view state on the main thread
 * into a Target. It hands that snapshot to a lazily started background HandlerThread, where
 * PixelCopy grabs the window and each visible SurfaceView, splices the surfaces into the window
 * bitmap, scales it and encodes it. Each request is wrapped in an InFlight so its listener is
 * answered at most once, and uninstall cancels any still pending.
 */
package com.king.abm.internal;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.king.abm.BrowserComponentActivity;
import com.xbm.ads.AbmAdActivity;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public final class AbmAdFrameCapture {
    private static final String TAG = "AbmAdFrameCapture";

    /**
     * Validated capture settings. downscale is an area factor whose square root becomes the linear
     * reduction in encodeAndReport (1, 4, 9, 16 give 1, 2, 3, 4). quality goes to JPEG
     * compression. format is only echoed on failure replies, since success always reports "jpeg".
     */
    public static final class Encoding {
        public final int downscale;
        public final int quality;
        public final @NonNull String format;

        public Encoding(
                int downscale,
                int quality,
                @NonNull String format) {
            if (downscale != 1 && downscale != 4 && downscale != 9 && downscale != 16) {
                throw new IllegalArgumentException("downscale must be 1, 4, 9 or 16, was " + downscale);
            }
            if (quality < 1 || quality > 100) {
                throw new IllegalArgumentException("quality must be 1..100, was " + quality);
            }
            if (format == null || format.isEmpty()) {
                throw new IllegalArgumentException("format must be set");
            }
            this.downscale = downscale;
            this.quality = quality;
            this.format = format;
        }
    }

    /**
     * On failure, data is null, width and height are 0 and metadataJson is "{}". error carries the
     * reason and is null only on success.
     */
    public interface Listener {
        void onCaptured(
                boolean captured,
                @Nullable byte[] data,
                @NonNull String format,
                int width,
                int height,
                @NonNull String metadataJson,
                @Nullable String error);
    }

    public interface PresentationListener {
        void onPresentationChanged(boolean presented, @NonNull String top, boolean topIsAbmAd);
    }

    /**
     * Passes only the first answer through to the wrapped listener and drops later ones, such as a
     * worker result arriving after uninstall already cancelled it. It is an inner class because it
     * removes itself from the outer mInFlight set.
     */
    public final class InFlight implements Listener {
        private final Listener mListener;
        private final String mFormat;
        private final AtomicBoolean mAnswered = new AtomicBoolean(false);

        public InFlight(Listener listener, String format) {
            mListener = listener;
            mFormat = format;
        }

        @Override
        public void onCaptured(
                boolean captured,
                @Nullable byte[] data,
                @NonNull String format,
                int width,
                int height,
                @NonNull String metadataJson,
                @Nullable String error) {
            // compareAndSet lets exactly one caller win, whichever thread it is on.
            if (!mAnswered.compareAndSet(false, true)) return;
            synchronized (AbmAdFrameCapture.this) {
                mInFlight.remove(this);
            }
            // Called outside the lock, on the answering thread: main for setup failures, the
            // worker for PixelCopy results, or the uninstall caller's thread for cancellations.
            mListener.onCaptured(captured, data, format, width, height, metadataJson, error);
        }

        /**
         * Reports a failure with empty metadata; does nothing if an answer was already given.
         */
        public void cancel(@NonNull String reason) {
            onCaptured(false, null, mFormat, 0, 0, "{}", reason);
        }
    }

    /**
     * Snapshot taken on the main thread so the worker never reads view layout. surfaceLocations
     * matches surfaceViews by index, each entry holding x and y relative to the decor view, then
     * width and height.
     */
    public static final class Target {
        Window window;
        Handler worker;
        int width;
        int height;
        float density;
        String activityName;
        boolean isHost;
        final List<SurfaceView> surfaceViews = new ArrayList<>();
        final List<int[]> surfaceLocations = new ArrayList<>();

        private Target() {
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests not yet answered, guarded by this object's lock.
     */
    private final Set<InFlight> mInFlight = new HashSet<>();

    private Application mApplication;
    /**
     * Weak so a finished activity can be collected. It is set by install and by resume, and
     * cleared when that same activity pauses.
     */
    private WeakReference<Activity> mTopActivity;
    private Class<?> mHostClass;
    private String mAppPackage;

    private HandlerThread mWorkerThread;
    private Handler mWorker;
    private boolean mTracking = false;

    /**
     * Written on the main thread and cleared by uninstall from any thread, hence volatile.
     */
    private volatile PresentationListener mPresentationListener;
    /**
     * Dedupe state for notifyPresentation, touched on the main thread only.
     */
    private boolean mLastPresented = false;
    private String mLastDescription = null;

    /**
     * Package names of the two SDK activity classes, computed once when the class loads.
     */
    private static final String[] SDK_PACKAGES = {
            packageOf(AbmAdActivity.class),
            packageOf(BrowserComponentActivity.class),
    };

    private final Application.ActivityLifecycleCallbacks mLifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            mTopActivity = new WeakReference<>(activity);
            notifyPresentation(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            // Clears only if the pausing activity is still the current one, so a late pause of an
            // older activity cannot drop a newer top. Between a pause and the next resume, capture
            // reports "no resumed activity".
            if (mTopActivity != null && mTopActivity.get() == activity) {
                mTopActivity = null;
            }
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };


    public AbmAdFrameCapture() {
    }

    /**
     * Does not start lifecycle tracking; capture and setPresentationListener do that. Calling
     * again replaces the recorded host.
     */
    public synchronized void install(@NonNull Activity activity) {
        mApplication = activity.getApplication();
        mHostClass = activity.getClass();
        mAppPackage = activity.getPackageName();
        mTopActivity = new WeakReference<>(activity);
    }

    /**
     * Cancels pending requests after releasing the lock, so listener code never runs while holding
     * it. quitSafely lets messages already due finish; any of their late answers are dropped by
     * InFlight.
     */
    public void uninstall() {
        List<InFlight> abandoned;
        synchronized (this) {
            stopTracking();
            mApplication = null;
            mTopActivity = null;
            mHostClass = null;
            mPresentationListener = null;
            if (mWorkerThread != null) {
                mWorkerThread.quitSafely();
                mWorkerThread = null;
                mWorker = null;
            }
            abandoned = new ArrayList<>(mInFlight);
            mInFlight.clear();
        }
        for (InFlight inFlight : abandoned) {
            inFlight.cancel("uninstall");
        }
    }

    /**
     * Idempotent, and a no-op before install because there is no Application to register with.
     */
    private synchronized void startTracking() {
        if (mTracking) return;
        if (mApplication == null) return;
        mTracking = true;
        mApplication.registerActivityLifecycleCallbacks(mLifecycle);
    }

    private synchronized void stopTracking() {
        if (!mTracking) return;
        mTracking = false;
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mLifecycle);
        }
    }

    /**
     * Starts the background thread on first use. Returns null after uninstall, which capture
     * reports as "capture after uninstall".
     */
    @Nullable
    private Handler worker() {
        synchronized (this) {
            if (mApplication == null) return null;
            if (mWorker == null) {
                mWorkerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
                mWorkerThread.start();
                mWorker = new Handler(mWorkerThread.getLooper());
            }
            return mWorker;
        }
    }

    public void setPresentationListener(@Nullable PresentationListener listener) {
        // Posted to the main thread so listener and dedupe state change on the same thread as the
        // lifecycle callbacks. Resetting the dedupe fields makes a new listener hear the current
        // top activity at once. Passing null does not stop tracking.
        mMainHandler.post(() -> {
            mPresentationListener = listener;
            mLastPresented = false;
            mLastDescription = null;
            if (listener != null) {
                startTracking();
                Activity top = mTopActivity != null ? mTopActivity.get() : null;
                if (top != null) notifyPresentation(top);
            }
        });
    }

    /**
     * True when the activity's package is under the host class's package or under the app package.
     * An activity class without a Package counts as not host.
     */
    public static boolean isHostPackage(@NonNull Class<?> activityClass, @NonNull Class<?> hostClass, @Nullable String appPackage) {
        Package activityPackage = activityClass.getPackage();
        if (activityPackage == null) return false;
        Package hostPackage = hostClass.getPackage();
        return isUnderGamePackage(activityPackage.getName(), hostPackage != null ? hostPackage.getName() : null)
                || isUnderGamePackage(activityPackage.getName(), appPackage);
    }

    // Matches when the activity package equals or sits under the game package. Game packages with
    // fewer than three labels never match.
    private static boolean isUnderGamePackage(@NonNull String activityPackage, @Nullable String gamePackage) {
        if (gamePackage == null) return false;
        if (gamePackage.split("\\.").length < 3) return false;
        // With game package "a.b.c", this matches "a.b.c" and "a.b.c.ui" but not "a.b.cd", because
        // of the appended dot.
        return activityPackage.equals(gamePackage) || activityPackage.startsWith(gamePackage + ".");
    }

    /**
     * Takes the text before the last dot, so "x.y.Outer$Inner" gives "x.y". A class in the default
     * package gives "".
     */
    private static String packageOf(@NonNull Class<?> cls) {
        String name = cls.getName();
        int lastDot = name.lastIndexOf('.');
        return lastDot > 0 ? name.substring(0, lastDot) : "";
    }

    // Activities from the SDK packages other than the ad activity itself.
    public static boolean isOwnNonAdActivity(@NonNull Class<?> activityClass) {
        // The ad activity is excluded so it still counts as presented.
        if (activityClass == AbmAdActivity.class) return false;
        String activityPackage = packageOf(activityClass);
        for (String sdkPackage : SDK_PACKAGES) {
            if (activityPackage.equals(sdkPackage) || activityPackage.startsWith(sdkPackage + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * presented is true only when a host is installed and the top class is neither the host class,
     * nor an SDK non-ad activity, nor inside the host or app package.
     */
    private void notifyPresentation(@NonNull Activity activity) {
        PresentationListener listener = mPresentationListener;
        if (listener == null) return;
        Class<?> activityClass = activity.getClass();
        boolean presented = mHostClass != null
                && activityClass != mHostClass
                && !isOwnNonAdActivity(activityClass)
                && !isHostPackage(activityClass, mHostClass, mAppPackage);
        String description = activity.getClass().getName();
        // While not presented, only a switch to presented notifies. While presented, a change of
        // class name also notifies. Example: host → ad notifies true, ad → another outside class
        // notifies again, back to host notifies false, and host → another host-package activity
        // stays silent.
        if (presented == mLastPresented && (!presented || description.equals(mLastDescription))) return;
        mLastPresented = presented;
        mLastDescription = description;
        // The last argument is true only when the top class is exactly AbmAdActivity.
        listener.onPresentationChanged(presented, description, presented && activityClass == AbmAdActivity.class);
    }

    /**
     * May be called from any thread; setup always runs on the main thread because it reads views.
     */
    public void capture(@NonNull Encoding encoding, @NonNull Listener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            captureOnMain(encoding, listener);
        } else {
            mMainHandler.post(() -> captureOnMain(encoding, listener));
        }
    }

    private void captureOnMain(@NonNull Encoding encoding, @NonNull Listener listener) {
        // The Window form of PixelCopy.request needs API 26. This answer bypasses InFlight, so it
        // is never tracked for uninstall.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            listener.onCaptured(false, null, encoding.format, 0, 0, "{}", "unsupported below API 26");
            return;
        }
        // Registered before any early return so uninstall can cancel it from here on.
        InFlight reply = new InFlight(listener, encoding.format);
        synchronized (this) {
            mInFlight.add(reply);
        }
        // mainThreadMs covers setup from here until the worker post.
        long timeBeforeCapture = System.nanoTime();
        try {
            // Follow activity changes so the top activity stays current.
            startTracking();

            Handler worker = worker();
            if (worker == null) {
                reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "capture after uninstall");
                return;
            }

            Activity top = mTopActivity != null ? mTopActivity.get() : null;
            if (top == null || top.isFinishing() || top.isDestroyed()) {
                reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "no resumed activity");
                return;
            }
            View decorView = top.getWindow().getDecorView();
            int w = decorView.getWidth();
            int h = decorView.getHeight();
            // A decor view that has not been laid out yet reports zero size.
            if (w <= 0 || h <= 0) {
                reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "decor view has no size");
                return;
            }

            Target target = new Target();
            target.worker = worker;
            target.window = top.getWindow();
            target.width = w;
            target.height = h;
            target.density = top.getResources().getDisplayMetrics().density;
            target.activityName = top.getClass().getName();
            target.isHost = mHostClass != null && top.getClass() == mHostClass;
            int[] decorViewLocation = new int[2];
            // Subtracted below so surface positions are in bitmap coordinates, since the bitmap
            // has the decor view's size.
            decorView.getLocationInWindow(decorViewLocation);
            collectSurfaceViews(decorView, target.surfaceViews);
            for (SurfaceView surfaceView : target.surfaceViews) {
                int[] targetLocation = new int[2];
                surfaceView.getLocationInWindow(targetLocation);
                // Store the location relative to the decor view
                target.surfaceLocations.add(new int[]{
                        targetLocation[0] - decorViewLocation[0],
                        targetLocation[1] - decorViewLocation[1],
                        surfaceView.getWidth(),
                        surfaceView.getHeight(),
                });
            }

            double mainThreadMs = (System.nanoTime() - timeBeforeCapture) / 1e6;
            // post returns false once the worker looper has quit, for example after a racing
            // uninstall.
            if (!worker.post(() -> copyWindow(target, encoding, mainThreadMs, reply))) {
                reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "capture worker gone");
            }
        } catch (Throwable t) {
            // Any setup exception still produces exactly one failure answer.
            reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "capture setup failed: " + t);
        }
    }

    /**
     * Preorder depth-first walk. An invisible view or one with alpha below 0.01 prunes its whole
     * subtree. Only surfaces that are valid and have a positive size are kept.
     */
    private void collectSurfaceViews(@NonNull View view, @NonNull List<SurfaceView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getAlpha() < 0.01f) return;
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()
                    && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
                out.add(surfaceView);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSurfaceViews(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Runs on the worker. It allocates a full-size ARGB_8888 bitmap (4 bytes per pixel, so
     * 1080x2400 is about 10 MB), and PixelCopy delivers its result on the same worker. On success
     * the bitmap passes to copySurfaceViews; every failure path here recycles it.
     */
    private void copyWindow(@NonNull Target target, @NonNull Encoding encoding,
                            double mainThreadMs, @NonNull Listener reply) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "bitmap allocation failed: " + t);
            return;
        }
        try {
            PixelCopy.request(target.window, bitmap, result -> {
                        try {
                            if (result != PixelCopy.SUCCESS) {
                                bitmap.recycle();
                                reply.onCaptured(false, null, encoding.format, 0, 0, "{}",
                                        "window PixelCopy failed (" + result + ")");
                                return;
                            }
                            copySurfaceViews(bitmap, target, encoding, "PixelCopy", mainThreadMs, reply);
                        } catch (Throwable t) {
                            Log.w(TAG, "window composite failed", t);
                            // The check is needed because a failure downstream may come after the
                            // bitmap was already recycled.
                            if (!bitmap.isRecycled()) bitmap.recycle();
                            reply.onCaptured(false, null, encoding.format, 0, 0, "{}",
                                    "window composite failed: " + t);
                        }
                    },
                    target.worker);
        } catch (Throwable t) {
            bitmap.recycle();
            reply.onCaptured(false, null, encoding.format, 0, 0, "{}", "window PixelCopy threw: " + t);
        }
    }

    /**
     * Decides whether the window left the surface's rectangle see-through by sampling five points
     * inside it, clipped to the bitmap. Example: a 400x300 rect at (100,200) gives left 100, right
     * 499, top 200, bottom 499; the center is (299,349), and quarter offsets of 99 and 74 give
     * (199,274), (400,274), (199,425) and (400,425). An empty clipped rect returns false.
     */
    private static boolean isTransparentHole(@NonNull Bitmap bitmap, @NonNull int[] surfaceLocationWithSize) {
        int left = Math.max(0, surfaceLocationWithSize[0]);
        int top = Math.max(0, surfaceLocationWithSize[1]);
        int right = Math.min(bitmap.getWidth() - 1, surfaceLocationWithSize[0] + surfaceLocationWithSize[2] - 1);
        int bottom = Math.min(bitmap.getHeight() - 1, surfaceLocationWithSize[1] + surfaceLocationWithSize[3] - 1);
        if (right < left || bottom < top) return false;
        // Sample the center and four points a quarter in from the corners.
        int[][] samples = new int[][]{
                {(left + right) / 2, (top + bottom) / 2},
                {Math.min(right, left + Math.max(1, (right - left) / 4)),
                        Math.min(bottom, top + Math.max(1, (bottom - top) / 4))},
                {Math.max(left, right - Math.max(1, (right - left) / 4)),
                        Math.min(bottom, top + Math.max(1, (bottom - top) / 4))},
                {Math.min(right, left + Math.max(1, (right - left) / 4)),
                        Math.max(top, bottom - Math.max(1, (bottom - top) / 4))},
                {Math.max(left, right - Math.max(1, (right - left) / 4)),
                        Math.max(top, bottom - Math.max(1, (bottom - top) / 4))},
        };
        for (int[] sample : samples) {
            int pixel = bitmap.getPixel(
                    Math.min(right, Math.max(left, sample[0])),
                    Math.min(bottom, Math.max(top, sample[1])));
            // The unsigned shift isolates the alpha byte of the ARGB int.
            if ((pixel >>> 24) != 0xFF) {
                // Any non-opaque pixel in the sample locations means the surface should be composited under.
                return true;
            }
        }
        return false;
    }

    /**
     * Requests one PixelCopy per surface. Their callbacks are posted to this same single worker
     * thread, so they only run after this loop returns, and the counter and overlays list are
     * touched by one thread. A single surface's failure is logged and skipped; the capture still
     * succeeds with the window pixels.
     */
    private void copySurfaceViews(@NonNull Bitmap bitmap, @NonNull Target target, @NonNull Encoding encoding,
                                  @NonNull String method, double mainThreadMs, @NonNull Listener reply) {
        List<String> overlays = new ArrayList<>();
        int count = target.surfaceViews.size();
        if (count == 0) {
            encodeAndReport(bitmap, target, encoding, method, overlays, mainThreadMs, reply);
            return;
        }
        // Copy the surfaces individually with their own PixelCopy request, then splice them into the
        // bitmap at their recorded location.
        int[] remaining = new int[]{count};
        for (int i = 0; i < count; i++) {
            SurfaceView surfaceView = target.surfaceViews.get(i);
            int[] surfaceLocation = target.surfaceLocations.get(i);
            Bitmap surfaceBitmap = null;
            try {
                // Sized from the width and height recorded on the main thread, not re-read from
                // the view.
                surfaceBitmap = Bitmap.createBitmap(surfaceLocation[2], surfaceLocation[3], Bitmap.Config.ARGB_8888);
                Bitmap finalSurfaceBitmap = surfaceBitmap;
                PixelCopy.request(surfaceView, surfaceBitmap, result -> {
                            try {
                                if (result == PixelCopy.SUCCESS) {
                                    boolean transparentHole = isTransparentHole(bitmap, surfaceLocation);
                                    Paint paint = null;
                                    if (transparentHole) {
                                        // DST_OVER draws the surface behind the window pixels, so it only shows through transparent ones.
                                        paint = new Paint();
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                                    }
                                    // If there is no hole, paint stays null and the surface is
                                    // drawn over the window with normal blending.
                                    new Canvas(bitmap).drawBitmap(finalSurfaceBitmap, surfaceLocation[0], surfaceLocation[1], paint);
                                    overlays.add("SurfaceView " + surfaceLocation[2] + "x" + surfaceLocation[3]
                                            + "@" + surfaceLocation[0] + "," + surfaceLocation[1]
                                            + (transparentHole ? " under" : " over"));
                                } else {
                                    Log.w(TAG, "SurfaceView PixelCopy failed (" + result + ")");
                                }
                            } catch (Throwable t) {
                                Log.w(TAG, "SurfaceView composite failed", t);
                            } finally {
                                // Always recycles the surface bitmap and counts down, whatever the
                                // outcome.
                                finalSurfaceBitmap.recycle();
                                if (--remaining[0] == 0) {
                                    encodeAndReport(bitmap, target, encoding, method, overlays, mainThreadMs, reply);
                                }
                            }
                        },
                        target.worker);
            } catch (Throwable t) {
                // Counts down here too, so a synchronous throw on the last surface still finishes
                // the capture.
                Log.w(TAG, "SurfaceView PixelCopy threw", t);
                if (surfaceBitmap != null) surfaceBitmap.recycle();
                if (--remaining[0] == 0) {
                    encodeAndReport(bitmap, target, encoding, method, overlays, mainThreadMs, reply);
                }
            }
        }
    }

    private void encodeAndReport(@NonNull Bitmap bitmap, @NonNull Target target, @NonNull Encoding encoding,
                                 @NonNull String method, @NonNull List<String> overlays, double mainThreadMs,
                                 @NonNull Listener reply) {
        // Always encodes JPEG, whatever encoding.format says.
        Bitmap composited = bitmap;
        long timeBeforeEncode = System.nanoTime();
        try {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // Scale to density-independent pixels, then down by the square root of the requested factor.
            double scale = 1.0 / (Math.sqrt(encoding.downscale) * Math.max(1.0f, target.density));
            // The 0.999 threshold skips scaling when scale is effectively 1, which happens with
            // downscale 1 and density at most 1.
            if (scale < 0.999) {
                int outWidth = Math.max(1, (int) Math.floor(originalWidth * scale));
                int outHeight = Math.max(1, (int) Math.floor(originalHeight * scale));
                composited = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
                // createScaledBitmap can return its source unchanged; this check stops the finally
                // block from recycling the same bitmap twice.
                if (composited != bitmap) bitmap.recycle();
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
            // A compress failure is reported with format "jpeg", not the requested one.
            if (!composited.compress(Bitmap.CompressFormat.JPEG, encoding.quality, buffer)) {
                reply.onCaptured(false, null, "jpeg", 0, 0, "{}", "jpeg encode failed");
                return;
            }
            byte[] jpeg = buffer.toByteArray();
            double encodeMs = (System.nanoTime() - timeBeforeEncode) / 1e6;
            // Some values are written under two keys (mainThreadMs at top level and in timing,
            // size and imageSize, topActivity and topView). videoSource is "surface" when at least
            // one surface was composited.
            JSONObject metadata = new JSONObject()
                    .put("platform", "android")
                    .put("timing", new JSONObject().put("mainThreadMs", mainThreadMs).put("encodeMs", encodeMs))
                    .put("mainThreadMs", mainThreadMs)
                    .put("topActivity", target.activityName)
                    .put("topView", target.activityName)
                    .put("method", method)
                    .put("size", composited.getWidth() + "x" + composited.getHeight())
                    .put("imageSize", composited.getWidth() + "x" + composited.getHeight())
                    .put("screenSize", originalWidth + "x" + originalHeight)
                    .put("scale", scale)
                    .put("downscale", encoding.downscale)
                    .put("quality", encoding.quality)
                    .put("format", "jpeg")
                    .put("surfaceViewsFound", target.surfaceViews.size())
                    .put("overlays", new JSONArray(overlays))
                    .put("videoSource", overlays.isEmpty() ? "none" : "surface")
                    .put("windows", new JSONArray().put(new JSONObject()
                            .put("class", target.activityName)
                            .put("isHost", target.isHost)));
            reply.onCaptured(true, jpeg, "jpeg",
                    composited.getWidth(), composited.getHeight(), metadata.toString(), null);
        } catch (Throwable t) {
            Log.e(TAG, "failed to encode ad frame", t);
            // getMessage can be null, which String.valueOf turns into "null".
            reply.onCaptured(false, null, encoding.format, 0, 0, "{}", String.valueOf(t.getMessage()));
        } finally {
            // Recycles whichever bitmap is current, on success too, since the bytes have already
            // been copied out.
            composited.recycle();
        }
    }
}

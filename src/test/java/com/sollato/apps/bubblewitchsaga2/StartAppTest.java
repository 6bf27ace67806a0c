/*
 * Starts the app's launch activity through the full create, start, resume and visible lifecycle,
 * then checks its splash layout, immersive mode, engine handle, proxy-driven splash and
 * orientation changes, and native library extraction. start is shared with the other test classes
 * so every test begins from the same set-up: the manifest's content providers created and a
 * binding for the push service registered before the activity exists. print dumps the view tree to
 * standard output for inspection.
 */
package com.sollato.apps.bubblewitchsaga2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.king.notification.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts the app as Android does (create, start, resume) and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Starts the start activity as the system does. Robolectric neither creates the manifest's content
     * providers at app start nor a service for bindService, so both are created here as the system would.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<BubbleWitchSaga2Activity> start(android.content.Intent intent) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills providers from the manifest, so every declared provider is created
        // under its authority.
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        // The bind intent names GCMIntentService, so a bindService call from the activity gets
        // this service's binder.
        android.content.Intent bind = new android.content.Intent(RuntimeEnvironment.getApplication(), GCMIntentService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), Robolectric.buildService(GCMIntentService.class).create().get().onBind(bind));
        // visible() attaches the window, so views get measured widths that the tests below read.
        return Robolectric.buildActivity(BubbleWitchSaga2Activity.class, intent).create().start().resume().visible();
    }

    static void print(View view, String indent) {
        // An anonymous class has an empty simple name, so its superclass name is printed instead.
        Class<?> type = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
        System.out.println(indent + type.getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " (image)" : ""));
        if (view instanceof ViewGroup) {
            // Each nesting level adds two spaces to the indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void startsWithSplashImmersiveAndEngineHandle() throws Exception {
        ActivityController<BubbleWitchSaga2Activity> controller = start(null);
        BubbleWitchSaga2Activity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Started " + activity.getClass().getName() + ", engine handle " + activity.getNativeHandle());
        print(content, "");

        // A non-zero handle shows the native engine was created during start.
        assertNotEquals(0, activity.getNativeHandle());
        // The splash is the first child of the first child of the content view.
        ViewGroup splash = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(2, splash.getChildCount());
        // The first splash child spans the content width. The second is 60% of the display width,
        // so a 1080 px display gives 648 px.
        assertEquals(content.getWidth(), splash.getChildAt(0).getWidth());
        assertEquals(Math.round(content.getResources().getDisplayMetrics().widthPixels * 0.6f), splash.getChildAt(1).getWidth());
        // The sticky immersive flag must be set on the decor view after start.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void engineProxyRemovesSplashAndSetsOrientation() throws Exception {
        BubbleWitchSaga2Activity activity = start(null).get();
        // PlatformProxy's constructor is private, so it is made accessible to build one for this
        // activity.
        Constructor<PlatformProxy> constructor = PlatformProxy.class.getDeclaredConstructor(android.app.Activity.class);
        constructor.setAccessible(true);
        PlatformProxy proxy = constructor.newInstance(activity);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // call idles the looper after each method, so UI changes posted to the main thread are
        // applied before each check.
        call(proxy, "removeSplashScreen");
        assertEquals(0, root.getChildCount());
        // Showing the splash again adds back exactly one child.
        call(proxy, "showSplashScreen");
        assertEquals(1, root.getChildCount());
        call(proxy, "disableLandscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        call(proxy, "disablePortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        call(proxy, "enableAllRotations");
        // enableAllRotations clears the lock back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void extractionSkipsALibraryThatFailsToLoadAndLoadsTheNextArchitecture() throws Exception {
        BubbleWitchSaga2Activity activity = start(null).get();
        // The installed package holds the engine built for another ABI (under mips) before the one
        // built for this machine (under armeabi-v7a).
        File apk = new File(activity.getCacheDir(), "installed.apk");
        // The mips entry comes first and is expected to fail to load. The armeabi-v7a entry holds
        // the library built for the test machine.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/mips/libengine.so"));
            zip.write(new byte[]{0x7f, 'E', 'L', 'F', 1, 2, 1, 0});
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libengine.so"));
            // Reads the native library from target/native, so that build output must exist before
            // this test runs.
            zip.write(Files.readAllBytes(new File("target/native/libbubblewitchsaga2.so").toPath()));
        }
        // Points the loaded APK's app directory at this zip, so loadLibrary extracts from it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getApplication().getBaseContext(), "mPackageInfo"),
                "mAppDir", apk.getPath());
        Method load = BubbleWitchSaga2Activity.class.getDeclaredMethod("loadLibrary", String.class);
        load.setAccessible(true);
        // true shows the failing first entry was skipped and the next one loaded.
        assertEquals(true, load.invoke(activity, "engine"));
    }

    /**
     * Looks up a private, no-argument PlatformProxy method by name and runs it on the activity's
     * proxy.
     */
    private static void call(PlatformProxy proxy, String name) throws Exception {
        Method method = PlatformProxy.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(proxy);
        ShadowLooper.idleMainLooper();
    }
}

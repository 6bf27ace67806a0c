/*
 * Startup activity that loads the native library before anything else, then sets a splash screen
 * and passes a handle from native code to its base class. Loading runs a chain of strategies in a
 * fixed order: the normal library search, full paths under the app's native library directory, a
 * copy in private files storage, and extraction from the installed package into that storage. If
 * every strategy fails, the process exits. Native code reaches the three orientation methods
 * through PlatformProxy, and each method posts its change to the UI thread.
 */
package com.sollato.apps.bubblewitchsaga2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.king.core.SplashViewBuilder;
import com.king.phoenix.usdk.lifecycle.LifecycleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Keep
public class BubbleWitchSaga2Activity extends LifecycleActivity {

    private static final String TAG = "BWS2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first, because PlatformProxy.createNativeInstance at the end of onCreate
        // is a native method and needs this library already loaded.
        loadNativeLibraryBWS2();
        setSplashView(new SplashViewBuilder(this)
                .logo(BitmapFactory.decodeResource(getResources(), R.mipmap.loading_logo))
                .background(
                        BitmapFactory.decodeResource(getResources(), R.mipmap.orange_gradient_background))
                .portraitScale(0.6f)
                .landscapeScale(0.4f)
                .create());
        super.setEnableImmersiveMode(true);
        // The value returned by native code for this activity is handed to the base onCreate
        // together with the saved state.
        super.onCreate(savedInstanceState, PlatformProxy.createNativeInstance(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadNativeLibraryBWS2() {
        Log.i(TAG, "Loading BWS2 native library");
        if (!loadLibrary("bubblewitchsaga2")) {
            Log.e(TAG, "Loading BWS2 native library failed");
            // The process exits with status 0, so onCreate never reaches the native call while the
            // library is missing.
            System.exit(0);
        }
    }

    /**
     * Returns true at the first strategy that reports success; a false result moves on to the next
     * strategy in order.
     */
    private boolean loadLibrary(String libName) {
        boolean success;
        // On Android this maps a name such as "foo" to "libfoo.so", the file name used by the
        // path-based steps.
        String fileName = System.mapLibraryName(libName);
        // Subdirectory names are tried in this order; the empty entry builds a path with no
        // architecture part, e.g. nativeLibraryDir + "//" + fileName.
        String[] architectures = {"mips", "x86", "armeabi-v7a", "armeabi", ""};

        // 1. Try to load library.
        success = basicLoadLibrary(libName);
        if (success) {
            return true;
        }

        // 2. If load failed, try to find and load (full path) from normal installed location.
        success = manuallyLoadNormallyInstalledLibrary(fileName, architectures);
        if (success) {
            return true;
        }

        // 3. If failure, try to load library from app private storage,
        //    If stored version of a library is older than the one in the app package, skip this step.
        success = manuallyLoadManuallyInstalledLibrary(fileName);
        if (success) {
            return true;
        }

        // 4. If everything still failed, try to copy library from app package and store it in a private app folder.
        success = manuallyInstallAndLoadLibrary(fileName, architectures);
        if (success) {
            return true;
        }

        // 5. If load still fails, try to load it normally.
        success = basicLoadLibrary(libName);
        if (success) {
            return true;
        }

        return false;
    }

    /**
     * Lets the runtime resolve the bare name through its normal search path; link errors and other
     * exceptions are logged and turned into false.
     */
    private boolean basicLoadLibrary(String libName) {
        Log.i(TAG, "Basic load library: " + libName);
        try {
            System.loadLibrary(libName);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG, "UnsatisfiedLinkError loading library: " + libName);
            Log.e(TAG, "Exception: " + ex);
        } catch (Exception ex) {
            Log.e(TAG, "Error loading library: " + libName);
            Log.e(TAG, "Exception: " + ex);
        }
        return false;
    }

    private boolean manuallyLoadNormallyInstalledLibrary(String fileName, String[] architectures) {
        Log.i(TAG, "Manually load normally installed library: " + fileName);
        for (String arch : architectures) {
            // Builds nativeLibraryDir/arch/fileName, e.g. .../armeabi-v7a/libfoo.so; a missing
            // file falls through to the next architecture.
            File file = new File(getApplicationContext().getApplicationInfo().nativeLibraryDir + "/" + arch + "/" + fileName);
            try {
                if (file.exists()) {
                    System.load(file.getPath());
                    return true;
                }
            } catch (UnsatisfiedLinkError ex) {
                Log.e(TAG, "UnsatisfiedLinkError loading library: " + fileName);
                Log.e(TAG, "Exception: " + ex);
            } catch (Exception ex) {
                Log.e(TAG, "Error loading library: " + fileName);
                Log.e(TAG, "Exception: " + ex);
            }
        }
        return false;
    }

    private boolean manuallyLoadManuallyInstalledLibrary(String fileName) {
        Log.i(TAG, "Manually load manually installed library: " + fileName);
        boolean shouldInstall;
        // The installed package file's modification time is compared with the stored copy's time.
        File packageFile = new File(getApplication().getPackageCodePath());
        File file = new File(getFilesDir().getAbsolutePath() + "/" + fileName);
        try {
            // Example: if the package was modified after the stored copy was written,
            // shouldInstall is true, so the old copy is skipped and step 4 rewrites it at the same
            // path. With no stored file, nothing is loaded.
            shouldInstall = file.exists() && packageFile.exists() && packageFile.lastModified() > file.lastModified();
            if (file.exists() && !shouldInstall) {
                System.load(file.getPath());
                return true;
            }
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG, "UnsatisfiedLinkError loading library: " + fileName);
            Log.e(TAG, "Exception: " + ex);
        } catch (Exception ex) {
            Log.e(TAG, "Error loading library: " + fileName);
            Log.e(TAG, "Exception: " + ex);
        }
        return false;
    }

    private boolean manuallyInstallAndLoadLibrary(String fileName, String[] architectures) {
        Log.i(TAG, "Manually install and load library: " + fileName);
        for (String arch : architectures) {
            try {
                // This is the same path that manuallyLoadManuallyInstalledLibrary checks, so a
                // copy written here is found by that step on later launches.
                String localPath = getFilesDir().getAbsolutePath() + "/" + fileName;

                // Opens the installed package itself as a zip archive, so the library's bytes can
                // be read from it; the archive and both streams are closed on every path.
                try (ZipFile zipFile = new ZipFile(getApplication().getPackageCodePath())) {
                    // Entries live under lib/<arch>/, e.g. lib/armeabi-v7a/libfoo.so; a null entry
                    // moves on to the next architecture.
                    ZipEntry zipEntry = zipFile.getEntry("lib/" + arch + "/" + fileName);

                    if (zipEntry != null) {
                        try (InputStream inputStream = zipFile.getInputStream(zipEntry);
                             FileOutputStream fileOut = new FileOutputStream(localPath)) {
                            byte[] buf = new byte[8092];
                            while (true) {
                                int size = inputStream.read(buf);
                                // read returns -1 at the end of the stream, which ends the copy loop.
                                if (size <= 0) break;
                                fileOut.write(buf, 0, size);
                            }
                        }

                        // Loads the fresh copy by absolute path; on success it returns at once without
                        // trying the later architectures.
                        System.load(localPath);
                        return true;
                    }
                }
            } catch (UnsatisfiedLinkError ex) {
                // A library for another architecture fails to load; the next one is tried.
                Log.e(TAG, "UnsatisfiedLinkError loading library: " + fileName);
                Log.e(TAG, "Exception: " + ex);
            } catch (Exception ex) {
                Log.e(TAG, "Error loading library: " + fileName);
                Log.e(TAG, "Exception: " + ex);
            }
        }
        return false;
    }

    public void logBreadcrumb(String text) {
    }

    /**
     * Hands the orientation choice back to the system. runOnUiThread lets native callers on any
     * thread request the change.
     */
    public void enableAllRotations() {
        runOnUiThread(new Runnable() {
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }


    /**
     * Locks the screen to portrait, posted to the UI thread like enableAllRotations.
     */
    public void disableLandscape() {
        runOnUiThread(new Runnable() {
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    /**
     * Locks the screen to landscape, also applied on the UI thread.
     */
    public void disablePortrait() {
        runOnUiThread(new Runnable() {
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
    }

}

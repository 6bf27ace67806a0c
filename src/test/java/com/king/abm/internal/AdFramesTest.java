/*
 * Robolectric tests of ad-frame capture and of the debug viewer's Ad Frames tab, run against the
 * started game activity and its engine handle. One test captures through a callback and checks the
 * image bytes, size, metadata and error, then the presentation listener and the result after
 * uninstall. Another sends captures to the engine and drives the viewer UI by finding views by
 * type and text. The rest check the package rules, encoding validation and an empty tab without a
 * live handle. Asynchronous results are awaited with waitFor.
 */
package com.king.abm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.king.abm.internal.debugviewer.DebugViewerActivity;
import com.king.abm.internal.debugviewer.DebugViewerApi;
import com.sollato.apps.bubblewitchsaga2.BubbleWitchSaga2Activity;
import com.sollato.apps.bubblewitchsaga2.StartAppTest;
import com.xbm.ads.AbmAdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdFramesTest {

    /**
     * Tries up to 500 rounds, running queued main-looper tasks and then sleeping 10 ms each round,
     * so about 5 seconds. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The test below shows that a 2 for the first value, a 0 for the second or an empty format is
     * each rejected.
     */
    private static final AbmAdFrameCapture.Encoding ENCODING = new AbmAdFrameCapture.Encoding(1, 80, "jpeg");

    @Test
    public void capturesTheActivityAndReportsErrorsAndAdPresentation() throws Exception {
        BubbleWitchSaga2Activity activity = StartAppTest.start(null).get();
        AbmAdFrameCapture capture = new AbmAdFrameCapture();
        capture.install(activity);
        List<Object[]> replies = new ArrayList<>();
        capture.capture(ENCODING, (captured, data, format, width, height, metadataJson, error) ->
                replies.add(new Object[]{captured, data, width, height, metadataJson, error}));
        waitFor(() -> replies.size() == 1);
        Object[] reply = replies.get(0);
        // The reply array follows the lambda's order: captured, data, width, height, metadata,
        // error. The format is not stored.
        assertEquals(null, reply[5]);
        assertTrue((Boolean) reply[0]);
        byte[] jpeg = (byte[]) reply[1];
        // The reported width must equal the width of the decoded JPEG.
        assertEquals((int) reply[2], BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertTrue((int) reply[3] > 0);
        assertEquals(BubbleWitchSaga2Activity.class.getName(), new JSONObject((String) reply[4]).getString("topActivity"));

        List<String> presented = new ArrayList<>();
        capture.setPresentationListener((isPresented, top, topIsAbmAd) -> presented.add(isPresented + " " + top + " " + topIsAbmAd));
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(AbmAdActivity.class).setup();
        // Entries read "isPresented top topIsAbmAd"; launching the ad activity records true for
        // both flags.
        assertEquals("true " + AbmAdActivity.class.getName() + " true", presented.get(0));
        Robolectric.buildActivity(com.king.abm.BrowserComponentActivity.class).setup();
        // One of the library's own non-ad activities records false for both flags.
        assertEquals("false " + com.king.abm.BrowserComponentActivity.class.getName() + " false", presented.get(1));
        StartAppTest.start(null);
        // Starting the game activity again adds no entry, so the count stays at 2.
        assertEquals(2, presented.size());

        capture.uninstall();
        capture.capture(ENCODING, (captured, data, format, width, height, metadataJson, error) ->
                replies.add(new Object[]{captured, data, width, height, metadataJson, error}));
        assertFalse((Boolean) replies.get(1)[0]);
        // After uninstall the reply arrives without waitFor, with captured false and this error
        // text.
        assertEquals("capture after uninstall", replies.get(1)[5]);
    }

    @Test
    public void adFramesTabListsOpensClearsSwitchesAndUploads() throws Exception {
        BubbleWitchSaga2Activity game = StartAppTest.start(null).get();
        long handle = game.getNativeHandle();
        AbmAdFrameCapture capture = new AbmAdFrameCapture();
        capture.install(game);
        capture.capture(ENCODING, new AdFrameEngineSink(handle));
        capture.capture(ENCODING, new AdFrameEngineSink(handle));
        // Both captures go to the engine sink; the test waits until the engine lists two frames.
        waitFor(() -> DebugViewerApi.getAdFrames(handle).length == 2);

        // The handle is passed under "debug_handle", the value of EXTRA_DEBUG_HANDLE, so the
        // viewer marks it live and the tab loads.
        DebugViewerActivity viewer = Robolectric.buildActivity(DebugViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DebugViewerActivity.class)
                        .putExtra("debug_handle", handle)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Ad Frames", viewer.getSupportActionBar().getTitle());
        View root = viewer.findViewById(android.R.id.content);
        // With null text, find returns the first RecyclerView in the tree.
        RecyclerView list = find(root, RecyclerView.class, null);
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the first row opens a dialog titled with the engine's first frame entry.
        assertEquals(DebugViewerApi.getAdFrames(handle)[0], shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies JSON to the clipboard, and its format field matches the
        // "jpeg" in ENCODING.
        assertEquals("jpeg", new JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString()).getString("format"));

        // Switches are found by their label. After both taps, capture is enabled and wifi-only is
        // off.
        find(root, Switch.class, "Auto").performClick();
        find(root, Switch.class, "Cellular").performClick();
        assertTrue(DebugViewerApi.isAdFrameCaptureEnabled(handle));
        assertFalse(DebugViewerApi.isAdFrameWifiOnly(handle));

        ((View) find(root, TextView.class, "Uploads").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // An upload row reads as the frame entry, two spaces, then "waiting for upload".
        assertTrue(find(root, TextView.class, DebugViewerApi.getAdFrames(handle)[1] + "  waiting for upload").isShown());

        ((View) find(root, TextView.class, "Frames").getParent()).performClick();
        find(root, TextView.class, "Clear").performClick();
        // Clear empties both the adapter and the engine's list.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, DebugViewerApi.getAdFrames(handle).length);
    }

    @Test
    public void packageRulesAndEncodingLimits() {
        // Only the full package "com.xbm.ads" counts; its parent "com.xbm" and the prefix
        // "com.xbm.ad" do not.
        assertTrue(AbmAdFrameCapture.isHostPackage(AbmAdActivity.class, BubbleWitchSaga2Activity.class, "com.xbm.ads"));
        assertFalse(AbmAdFrameCapture.isHostPackage(AbmAdActivity.class, BubbleWitchSaga2Activity.class, "com.xbm"));
        assertFalse(AbmAdFrameCapture.isHostPackage(AbmAdActivity.class, BubbleWitchSaga2Activity.class, "com.xbm.ad"));
        assertTrue(AbmAdFrameCapture.isOwnNonAdActivity(com.king.abm.BrowserComponentActivity.class));
        assertFalse(AbmAdFrameCapture.isOwnNonAdActivity(AbmAdActivity.class));
        // Each row changes one value of ENCODING, and each must throw IllegalArgumentException.
        for (Object[] bad : new Object[][]{{2, 80, "jpeg"}, {1, 0, "jpeg"}, {1, 80, ""}}) {
            try {
                new AbmAdFrameCapture.Encoding((int) bad[0], (int) bad[1], (String) bad[2]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void tabStaysEmptyWithoutALiveHandle() {
        // Without the extra the handle is 0, which is never live, so no list is built.
        DebugViewerActivity viewer = Robolectric.buildActivity(DebugViewerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(DebugViewerActivity.isDebugHandleLive(0));
        assertNull(find(viewer.findViewById(android.R.id.content), RecyclerView.class, null));
    }

    /** The first view of that type (with that text, if given) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Text is compared only when given, and then the type must be TextView or a subclass of it
        // for the cast to hold.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Searches depth-first through the children in index order, so the first match in that
        // order wins; returns null when nothing matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

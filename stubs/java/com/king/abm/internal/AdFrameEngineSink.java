/*
 * Stand-in for the ad engine's side of ad-frame capture: hands each captured frame (JPEG bytes and
 * metadata JSON) to the engine stand-in's buffer for the debug handle (stubs/engine.c).
 */
package com.king.abm.internal;

public class AdFrameEngineSink implements AbmAdFrameCapture.Listener {
    private final long mHandle;

    public AdFrameEngineSink(long handle) {
        mHandle = handle;
    }

    @Override
    public void onCaptured(boolean captured, byte[] data, String format, int width, int height,
                           String metadataJson, String error) {
        if (captured) addFrame(mHandle, data, metadataJson);
    }

    private static native void addFrame(long handle, byte[] image, String metadataJson);
}

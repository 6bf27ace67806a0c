/*
 * Declares static native methods that the DebugViewer calls, each taking the debug handle of the
 * engine being inspected. They fetch request info, placement status and load results, the pixel,
 * track and mediation logs, the ad frame ids, metadata and images, the capture and WiFi-only
 * flags, and the upload rows and exchange.
 */
package com.king.abm.internal.debugviewer;

import androidx.annotation.Keep;

/**
 * Static native entry points for the DebugViewer, each taking the debug handle of the engine being inspected.
 */
@Keep
public class DebugViewerApi
{
    public static native String[] getRequestInfoForAppConfig(long handle);

    public static native String[] getRequestInfoForPlacement(long handle, String placementName);

    public static native int getPlacementStatus(long handle, String placementName);

    public static native String[] getPlacementLastLoadResult(long handle, String placementName);

    public static native String[] getPixelEventLog(long handle);

    public static native String[] getTrackEventLog(long handle);

    public static native String[] getMediationPlacements(long handle, boolean showCount);

    public static native String[] getAdFrames(long handle);

    /**
     * The frames tab decodes these bytes as UTF-8 JSON and treats null as no metadata.
     */
    public static native byte[] getAdFrameMetadata(long handle, String frameId);

    public static native byte[] getAdFrameImage(long handle, String frameId);

    public static native void enableAdFrameCapture(long handle, boolean enable);

    public static native boolean isAdFrameCaptureEnabled(long handle);

    public static native void clearAdFrames(long handle);

    public static native boolean isAdFrameWifiOnly(long handle);

    public static native void setAdFrameWifiOnly(long handle, boolean wifiOnly);

    public static native String[] getAdFrameUploadRows(long handle);

    public static native String[] getAdFrameUploadExchange(long handle, String payloadJson);
}

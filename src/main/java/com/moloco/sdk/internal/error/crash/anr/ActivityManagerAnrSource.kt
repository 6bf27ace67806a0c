/*
 * Adapts the platform's historical process-exit records into AnrExitSource.ExitRecord values,
 * returning an empty list below API 30 or on any failure. Each record copies reason, timestamp,
 * importance and description right away but defers opening the trace until the consumer calls
 * getTraceInput.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.InputStream

/**
 * Reads exit records from `ActivityManager.getHistoricalProcessExitReasons` on API 30+.
 * Below API 30, where that API doesn't exist, no records are returned.
 *
 * The SDK version is supplied by [sdkVersionProvider] so it can be substituted.
 */
internal class ActivityManagerAnrSource(
    private val context: Context,
    private val sdkVersionProvider: () -> Int = { Build.VERSION.SDK_INT },
) : AnrExitSource {

    // Catching Throwable turns any exception or error thrown while querying into an empty list
    // instead of propagating it to the caller.
    override fun getExitRecords(maxRecords: Int): List<AnrExitSource.ExitRecord> {
        // getHistoricalProcessExitReasons() doesn't exist below API 30.
        if (sdkVersionProvider() < Build.VERSION_CODES.R) return emptyList()
        return try {
            readExitRecords(maxRecords)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun readExitRecords(
        maxRecords: Int,
    ): List<AnrExitSource.ExitRecord> {
        // A missing or unexpected system service yields no records instead of failing.
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return emptyList()

        // The caller (getExitRecords) already guards the API level.
        val records =
            activityManager.getHistoricalProcessExitReasons(
                null, // packages of the calling UID
                /* pid = */ 0,
                maxRecords,
            )

        // Each call of getTraceInput goes back to the captured record's traceInputStream. The
        // caller is responsible for closing any stream it gets.
        return records.map { info ->
            AnrExitSource.ExitRecord(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                getTraceInput = { openTraceStream(info) },
            )
        }
    }

    companion object {
        /**
         * Opens the trace input stream for one exit record. Returns null if the trace is
         * unavailable or can't be opened.
         */
        private fun openTraceStream(info: ApplicationExitInfo): InputStream? =
            try {
                // traceInputStream is null when the platform kept no trace for the record, and
                // exceptions are mapped to null as well.
                info.traceInputStream
            } catch (_: Throwable) {
                null
            }
    }
}

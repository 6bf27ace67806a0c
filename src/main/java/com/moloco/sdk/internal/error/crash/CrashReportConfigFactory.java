/*
 * Builds crash-reporting limits from the init response's crash config; each field falls back to a
 * default when absent.
 */
package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.Init;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public abstract class CrashReportConfigFactory {
    // Values present in the service config are clamped to their ranges; missing ones fall back to the defaults.
    public static final CrashReportingTunables toCrashReportLimits(Init.SDKInitResponse.CrashReportingConfig config) {
        CrashReportingTunables defaults = CrashReportingTunables.Companion.getDEFAULT();
        // Example: a maxStoredReports of 500 clamps to 200, and 0 clamps to 1. TTL is clamped in
        // days and then multiplied as a long by 86400000 ms per day, so 90 days gives 7776000000,
        // which is beyond int range. The default TTL is converted to days by integer division, so
        // any fraction of a day is dropped. The last two limits get no range clamp.
        return new CrashReportingTunables(coerceIntOrDefault(config.hasMaxStoredReports(), config.getMaxStoredReports(), defaults.getMaxStoredReports(), new IntRange(1, 200)), coerceIntOrDefault(config.hasMaxDeliveryAttempts(), config.getMaxDeliveryAttempts(), defaults.getMaxDeliveryAttempts(), new IntRange(1, 50)), coerceIntOrDefault(config.hasReportTtlDays(), config.getReportTtlDays(), (int) (defaults.getReportTtlMs() / 86400000L), new IntRange(1, 90)) * 86400000L, coerceIntOrDefault(config.hasMaxAnrsPerScan(), config.getMaxAnrsPerScan(), defaults.getMaxAnrsPerScan(), new IntRange(1, 16)), coerceIntOrDefault(config.hasMaxThreadsPerAnr(), config.getMaxThreadsPerAnr(), defaults.getMaxThreadsPerAnr(), new IntRange(1, 250)), coerceIntOrDefault(config.hasMaxFramesPerStack(), config.getMaxFramesPerStack(), defaults.getMaxFramesPerStack(), new IntRange(1, 250)), coerceIntOrDefault(config.hasMaxCauseDepth(), config.getMaxCauseDepth(), defaults.getMaxCauseChainDepth(), new IntRange(1, 20)), intOrDefault(config.hasMaxAnrTotalFrames(), config.getMaxAnrTotalFrames(), defaults.getMaxAnrTotalFrames()), intOrDefault(config.hasMaxReportChars(), config.getMaxReportChars(), defaults.getMaxReportChars()));
    }

    public static final int coerceIntOrDefault(boolean has, int value, int fallback, IntRange range) {
        // Only a present value is clamped; the fallback is returned as is.
        return has ? RangesKt.coerceIn(value, range) : fallback;
    }

    public static final int intOrDefault(boolean has, int value, int fallback) {
        // Any non-positive value counts as unset, e.g. -5 gives the fallback, and no upper bound
        // applies.
        return has && value > 0 ? value : fallback;
    }
}

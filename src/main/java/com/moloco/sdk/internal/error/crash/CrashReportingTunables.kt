/*
 * Bundles nine numeric limits into one immutable value with hand-written value semantics. equals,
 * hashCode and toString all cover the same nine constructor properties, so two instances with
 * equal limits compare equal and hash alike. The companion's DEFAULT instance supplies a
 * ready-made set of values.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Limits shared by the crash-reporting components.
 *
 * @property maxStoredReports Maximum number of pending reports kept.
 * @property maxDeliveryAttempts Maximum delivery attempts per report.
 * @property reportTtlMs Age after which a report is considered stale.
 * @property maxAnrsPerScan Maximum ApplicationExitInfo records read per scan.
 * @property maxThreadsPerAnr Maximum thread stacks captured per ANR trace.
 * @property maxFramesPerStack Maximum frames captured per stack.
 * @property maxCauseChainDepth Maximum nested `Throwable.cause` levels walked per crash.
 * @property maxAnrTotalFrames Stack-frame budget across all threads of one ANR trace.
 * @property maxReportChars Maximum length of a serialized report.
 */
internal class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
    val maxAnrTotalFrames: Int,
    val maxReportChars: Int,
) {

    /**
     * Identity short-circuits first. Otherwise all nine properties must match, the same set
     * hashCode folds in, so equal instances also hash alike.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is CrashReportingTunables &&
            maxStoredReports == other.maxStoredReports &&
            maxDeliveryAttempts == other.maxDeliveryAttempts &&
            reportTtlMs == other.reportTtlMs &&
            maxAnrsPerScan == other.maxAnrsPerScan &&
            maxThreadsPerAnr == other.maxThreadsPerAnr &&
            maxFramesPerStack == other.maxFramesPerStack &&
            maxCauseChainDepth == other.maxCauseChainDepth &&
            maxAnrTotalFrames == other.maxAnrTotalFrames &&
            maxReportChars == other.maxReportChars)

    override fun hashCode(): Int {
        var result = maxStoredReports
        result = 31 * result + maxDeliveryAttempts
        // The Long TTL goes through its own hashCode, which combines its high and low 32 bits.
        // Every other step is the usual multiply-by-31 accumulation, and Int overflow simply
        // wraps.
        result = 31 * result + reportTtlMs.hashCode()
        result = 31 * result + maxAnrsPerScan
        result = 31 * result + maxThreadsPerAnr
        result = 31 * result + maxFramesPerStack
        result = 31 * result + maxCauseChainDepth
        result = 31 * result + maxAnrTotalFrames
        result = 31 * result + maxReportChars
        return result
    }

    /**
     * Lists all nine properties in declaration order, in the shape a data class would print.
     */
    override fun toString(): String =
        "CrashReportingTunables(" +
            "maxStoredReports=$maxStoredReports, " +
            "maxDeliveryAttempts=$maxDeliveryAttempts, " +
            "reportTtlMs=$reportTtlMs, " +
            "maxAnrsPerScan=$maxAnrsPerScan, " +
            "maxThreadsPerAnr=$maxThreadsPerAnr, " +
            "maxFramesPerStack=$maxFramesPerStack, " +
            "maxCauseChainDepth=$maxCauseChainDepth, " +
            "maxAnrTotalFrames=$maxAnrTotalFrames, " +
            "maxReportChars=$maxReportChars)"

    /**
     * Worked values: reportTtlMs is 10 days, 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, computed
     * in Long because of the 10L. maxReportChars is 512 × 1024 = 524,288 characters.
     */
    companion object {
        /** The default values. */
        val DEFAULT: CrashReportingTunables = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10L * 24 * 60 * 60 * 1000,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
            maxAnrTotalFrames = 2_000,
            maxReportChars = 512 * 1024,
        )
    }
}

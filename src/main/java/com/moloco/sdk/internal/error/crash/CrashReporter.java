/*
 * Records throwables and sends stored reports as a suspending call under a given config.
 */
package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.configs.CrashReporterConfig;

import kotlin.coroutines.Continuation;

public interface CrashReporter {
    void recordError(Throwable throwable);

    Object sendReports(CrashReporterConfig crashReporterConfig, Continuation continuation);
}

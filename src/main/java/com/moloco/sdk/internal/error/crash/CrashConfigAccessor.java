/*
 * Reads the CrashReporterConfig from the config service, supplying the built-in defaults as the
 * fallback, and exposes its enabled and upload flags. Each flag check fetches the config again.
 */
package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.configs.CrashConfigDefaults;
import com.moloco.sdk.internal.configs.CrashReporterConfig;
import com.moloco.sdk.internal.services.config.ConfigService;

public abstract class CrashConfigAccessor {
    public static final CrashReporterConfig getCrashConfig(ConfigService configService) {
        return (CrashReporterConfig) configService.get(CrashReporterConfig.class, CrashConfigDefaults.getDefault());
    }

    public static final boolean isCrashReportingEnabled(ConfigService configService) {
        return getCrashConfig(configService).isEnabled();
    }

    public static final boolean isCrashUploadEnabled(ConfigService configService) {
        return getCrashConfig(configService).isUploadEnabled();
    }
}

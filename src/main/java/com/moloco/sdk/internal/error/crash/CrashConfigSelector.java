/*
 * Chooses a crash reporter config from a service-supplied config, an endpoint override and a
 * default endpoint. It returns null when none of them gives a usable endpoint.
 */
package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.configs.CrashReporterConfig;

import kotlin.text.StringsKt__StringsKt;

public abstract class CrashConfigSelector {
    // With SDK crash reporting on, the service config is used if valid; otherwise an endpoint
    // override or, failing that, the default endpoint builds a new config.
    public static final CrashReporterConfig selectConfig(boolean enableSdkCrashReporting, CrashReporterConfig configFromService, String endpointOverrideFromPublicApi, String defaultEndpoint) {
        String endpoint;
        // When reporting is off, every case reaches the final null.
        if (enableSdkCrashReporting) {
            if (configFromService.isValid() && !StringsKt__StringsKt.isBlank(configFromService.getEndpoint())) {
                return configFromService;
            }

            // A blank override counts as none. For example, "  " becomes null and the default
            // endpoint is tried instead; a null or blank default makes the method return null.
            endpoint = endpointOverrideFromPublicApi;
            if (endpointOverrideFromPublicApi != null && StringsKt__StringsKt.isBlank(endpointOverrideFromPublicApi)) {
                endpoint = null;
            }

            String resolvedEndpoint = endpoint;
            if (resolvedEndpoint == null) {
                if (defaultEndpoint != null && !StringsKt__StringsKt.isBlank(defaultEndpoint)) {
                    resolvedEndpoint = defaultEndpoint;
                } else {
                    resolvedEndpoint = null;
                }

                if (resolvedEndpoint == null) {
                    return null;
                }
            }

            return new CrashReporterConfig(true, resolvedEndpoint, false, false, null, 28, null);
        }

        return null;
    }
}

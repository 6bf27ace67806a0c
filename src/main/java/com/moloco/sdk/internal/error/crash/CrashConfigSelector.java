/*
 * Chooses a crash reporter config from a service-supplied config, an endpoint override and a
 * default endpoint. It returns null when none of them gives a usable endpoint.
 */
package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.configs.CrashReporterConfig;

import kotlin.text.StringsKt;

public abstract class CrashConfigSelector {
    // With SDK crash reporting on, the service config is used if valid; otherwise an endpoint
    // override or, failing that, the default endpoint builds a new config.
    public static final CrashReporterConfig selectConfig(boolean enableSdkCrashReporting, CrashReporterConfig configFromService, String endpointOverrideFromPublicApi, String defaultEndpoint) {
        // When reporting is off, every case reaches the final null.
        if (enableSdkCrashReporting) {
            if (configFromService.isValid() && !StringsKt.isBlank(configFromService.getEndpoint())) {
                return configFromService;
            }

            // A blank override counts as none. For example, "  " becomes null and the default
            // endpoint is tried instead; a null or blank default makes the method return null.
            String endpoint = endpointOverrideFromPublicApi;
            if (endpointOverrideFromPublicApi != null && StringsKt.isBlank(endpointOverrideFromPublicApi)) {
                endpoint = null;
            }

            if (endpoint == null) {
                if (defaultEndpoint != null && !StringsKt.isBlank(defaultEndpoint)) {
                    endpoint = defaultEndpoint;
                } else {
                    return null;
                }
            }

            return new CrashReporterConfig(true, endpoint, false, false, null, 28, null);
        }

        return null;
    }
}

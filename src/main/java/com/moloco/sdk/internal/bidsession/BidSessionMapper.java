/*
 * Maps the bid session part of the SDK init response to a pair: an enabled flag and an inactivity
 * timeout in milliseconds. When that config is absent, the flag is false.
 */
package com.moloco.sdk.internal.bidsession;

import com.moloco.sdk.Init;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class BidSessionMapper {
    public static final BidSessionMapper INSTANCE = new BidSessionMapper();

    public final Pair<Boolean, Long> resolveBidSession(Init.SDKInitResponse sdkInitResponse) {
        boolean enabled = false;
        Init.SDKInitResponse.BidSessionConfig config;
        if (sdkInitResponse.hasBidSessionConfig()) {
            config = sdkInitResponse.getBidSessionConfig();
        } else {
            config = null;
        }

        // Example: 15 minutes gives 15 × 60000 = 900000 ms. The long cast keeps large minute
        // counts from overflowing int.
        int configuredMinutes = config != null ? config.getBidSessionInactivityTimeoutMinutes() : 0;
        // Without a positive configured timeout, fall back to 30 minutes.
        long timeoutMs = configuredMinutes > 0 ? (long) configuredMinutes * 60_000L : 1_800_000L;
        if (config != null) {
            enabled = config.getEnabled();
        }

        return TuplesKt.to(enabled, timeoutMs);
    }
}

/*
 * Persists one boolean switch under the key "enabled" in a dedicated SharedPreferences file,
 * accessed through a shared singleton. Reads return true both when the key was never written and
 * when reading throws. Writes use apply, which updates memory at once and writes to disk in the
 * background; any error thrown while writing is caught and dropped.
 */
package com.moloco.sdk.internal.configs;

import android.content.Context;
import android.content.SharedPreferences;

public final class OpsMetricsPreferences {
    public static final OpsMetricsPreferences INSTANCE = new OpsMetricsPreferences();

    public final boolean isEnabled(Context context) {
        try {
            return getPreferences(context).getBoolean("enabled", true);
        } catch (Throwable e) {
            // Treated as enabled when the preference cannot be read.
            return true;
        }
    }

    public final void setEnabled(Context context, boolean enabled) {
        try {
            getPreferences(context).edit().putBoolean("enabled", enabled).apply();
        } catch (Throwable ignored) {
        }
    }

    public final SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.moloco.sdk.ops_metrics", Context.MODE_PRIVATE);
    }
}

/*
 * Persists one boolean switch under the key "enabled" in a dedicated SharedPreferences file,
 * accessed through a shared singleton. Reads return true both when the key was never written and
 * when reading throws. Writes use apply, which updates memory at once and writes to disk in the
 * background; any error thrown while writing is caught and dropped.
 */
package com.moloco.sdk.internal.configs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class OpsMetricsPreferences {
    public static final OpsMetricsPreferences INSTANCE;

    public final boolean isEnabled(Context context) {
        Object result;
        try {
            SharedPreferences prefs = this.getPreferences(context);
            String key = "enabled";
            result = prefs.getBoolean(key, true);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // Treated as enabled when the preference cannot be read.
        return (Boolean) (result instanceof Result.Failure ? Boolean.TRUE : result);
    }

    public final void setEnabled(Context context, boolean enabled) {
        try {
            SharedPreferences prefs = this.getPreferences(context);
            String key = "enabled";
            SharedPreferences.Editor editor = prefs.edit().putBoolean(key, enabled);
            editor.apply();
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    public final SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to the app.
        return context.getSharedPreferences("com.moloco.sdk.ops_metrics", 0);
    }

    static {
        INSTANCE = new OpsMetricsPreferences();
    }
}

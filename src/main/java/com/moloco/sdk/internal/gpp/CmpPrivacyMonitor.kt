/*
 * Keeps the latest CMP snapshot and decision for the app's default shared preferences and
 * refreshes them when relevant keys change. bindPreferences registers a change listener, and both
 * that listener and snapshotAndDecision call refreshNow. refreshNow rereads the keys under a lock
 * and rebuilds the decision only when the snapshot differs. Each rebuilt decision records a count
 * event tagged with its result string. Before any binding, snapshotAndDecision returns an empty
 * snapshot with the initial absent decision.
 */
package com.moloco.sdk.internal.gpp

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.scheduling.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CmpPrivacyMonitor(
    private val recorder: MetricsRecorder = MetricsRecorder.withNoMediation(),
) {
    private val lock = Any()
    private var prefs: SharedPreferences? = null
    private var snapshot: CmpPrivacySnapshot? = null
    private var decision = GppDecision(
        doNotSell = null,
        blocksIlrd = false,
        result = "absent",
    )
    /**
     * Kept in a field so the same instance can later be unregistered and stays referenced while
     * registered.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onPrefsChanged(preferences, key)
    }

    fun snapshotAndDecision(): Pair<CmpPrivacySnapshot, GppDecision> {
        refreshNow()
        return synchronized(lock) {
            (snapshot ?: CmpPrivacySnapshot(null, emptyList(), null)) to decision
        }
    }

    private fun onPrefsChanged(preferences: SharedPreferences, key: String?) {
        // A null key still triggers a refresh, and only named keys outside knownKeys are ignored.
        if (key != null && key !in CmpPrivacySnapshot.knownKeys) return
        refreshNow()
    }

    fun bindPreferences(
        context: Context,
        async: Boolean = false,
    ) {
        val preferences = PreferenceManager
            .getDefaultSharedPreferences(context.applicationContext)

        val bound = synchronized(lock) {
            if (prefs === preferences) {
                false
            } else {
                prefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
                // Clearing the snapshot makes the next refresh count the new preferences as a
                // change even if their values match the old ones, so the decision is rebuilt and
                // recorded.
                snapshot = null
                prefs = preferences
                preferences.registerOnSharedPreferenceChangeListener(prefsListener)
                true
            }
        }
        // The synchronous path refreshes even when the same preferences were already bound, while
        // the async path refreshes only after a new binding.
        if (async.not()) {
            refreshNow()
            return
        }

        if (bound) {
            CoroutineScope(CoroutineDispatchers.dispatcherProvider().io).launch {
                // Forces the preferences file to load on the IO dispatcher before refreshing.
                preferences.contains("IABGPP_HDR_GppString")
                refreshNow()
            }
        }
    }

    private fun refreshNow() {
        val telemetryResult = synchronized(lock) {
            val currentPrefs = prefs ?: return@synchronized null
            val next = CmpPrivacySnapshot.fromPreferences(currentPrefs)
            // An unchanged snapshot makes the lock block yield null, so neither a rebuild nor
            // telemetry happens.
            if (next == snapshot) {
                return@synchronized null
            }

            snapshot = next
            decision = next.toDecision()
            decision.result
        } ?: return
        // Telemetry runs outside the lock, and any exception from the recorder is discarded.
        runCatching {
            recorder.recordCountEvent(
                CountEvent("gpp_decode_result").withTag("result", telemetryResult),
            )
        }
    }
}

/*
 * Holds the mapped privacy outcome and merges it with a legacy do-not-sell flag.
 */
package com.moloco.sdk.internal.gpp

/**
 * Privacy decision derived from the GPP and US Privacy signals.
 *
 * [resolve] combines it with a legacy do-not-sell flag; an opt-out from either
 * side wins, otherwise this decision's value is preferred over the legacy one.
 */
internal data class GppDecision(
    val doNotSell: Boolean?,
    val blocksIlrd: Boolean,
    val result: String,
) {
    /**
     * Example: a decision of false with legacy true gives true, and a decision of null with legacy
     * false gives false.
     */
    fun resolve(legacyDoNotSell: Boolean?): Boolean? = when {
        legacyDoNotSell == true || doNotSell == true -> true
        else -> doNotSell ?: legacyDoNotSell
    }
}

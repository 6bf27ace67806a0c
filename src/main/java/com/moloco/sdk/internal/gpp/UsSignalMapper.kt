/*
 * Turns a GppResult into a GppDecision. Absent and NoApplicableUs fall back to the separate US
 * Privacy string. Other results without parsed sections return a null doNotSell with blocksIlrd
 * set. For a Sections result, the sale and tertiary opt-outs and the GPC flags of all parsed
 * sections are combined. doNotSell is true if any opt-out or GPC flag is set, false if only
 * did-not-opt-out values appear, and null otherwise.
 */
package com.moloco.sdk.internal.gpp

/**
 * Maps a parsed GPP result, or the US Privacy string when GPP has nothing applicable, to a
 * [GppDecision].
 */
internal object UsSignalMapper {
    fun buildUsSignal(
        result: GppResult,
        usPrivacyString: String?,
    ): GppDecision =
        when {
            result == GppResult.Absent ->
                usPrivacySignal(usPrivacyString, "absent")

            result == GppResult.NoApplicableUs ->
                usPrivacySignal(usPrivacyString, "no_applicable_us")

            result == GppResult.SidMissing ->
                GppDecision(doNotSell = null, blocksIlrd = true, result = "sid_missing")

            result == GppResult.NotReady ->
                GppDecision(doNotSell = null, blocksIlrd = true, result = "not_ready")

            result == GppResult.Unsupported ->
                GppDecision(doNotSell = null, blocksIlrd = true, result = "unsupported")

            // Malformed is matched by type because it carries a message; the other results are
            // compared by equality.
            result is GppResult.Malformed ->
                GppDecision(doNotSell = null, blocksIlrd = true, result = "malformed")

            else -> {
                val sections = (result as GppResult.Sections).sections
                val usSaleOptOuts =
                    sections.flatMap { listOfNotNull(it.optOut, it.tertiaryOptOut) }
                val optedOut =
                    usSaleOptOuts.any { it == OptOutStatus.OPTED_OUT } ||
                        sections.any { it.gpc == true }
                // When unknown or unsupported sections are present, an opt-out already found is
                // still reported as true. Otherwise the value is null rather than false.
                val doNotSell = if (optedOut) true else null
                when {
                    // Unknown sections are checked before unsupported ones, so a result with both
                    // reports "unknown_section".
                    result.unknownSectionIds.isNotEmpty() ->
                        GppDecision(
                            doNotSell = doNotSell,
                            blocksIlrd = true,
                            result = "unknown_section",
                        )
                    result.unsupportedSectionIds.isNotEmpty() ->
                        GppDecision(
                            doNotSell = doNotSell,
                            blocksIlrd = true,
                            result = "unsupported",
                        )
                    else -> {
                        // An opt-out in any section wins over a did-not-opt-out in another.
                        val anyDoNotSell =
                            when {
                                optedOut -> true
                                // A section 6 'N' together with an OPTED_OUT sale in section 7
                                // gives true. DID_NOT_OPT_OUT values alone give false, and all
                                // NOT_APPLICABLE gives null.
                                usSaleOptOuts.any { it == OptOutStatus.DID_NOT_OPT_OUT } -> false
                                else -> null
                            }
                        // A secondary opt-out or any NO_CONSENT value sets blocksIlrd even when
                        // doNotSell is false.
                        val sensitiveDataLimitation =
                            optedOut ||
                                sections.any { section ->
                                    section.secondaryOptOut == OptOutStatus.OPTED_OUT ||
                                        section.consents?.contains(ConsentState.NO_CONSENT) == true
                                }
                        GppDecision(
                            doNotSell = anyDoNotSell,
                            blocksIlrd = sensitiveDataLimitation,
                            result = "valid",
                        )
                    }
                }
            }
        }

    /** Reads the sale opt-out from a US Privacy string; null when it is absent or not version 1. */
    private fun usPrivacySignal(
        usPrivacyString: String?,
        reason: String,
    ): GppDecision {
        val usSale =
            when {
                // The safe call keeps a null string out of this branch; a string passes only if it
                // has four characters and starts with '1'.
                usPrivacyString?.length == 4 && usPrivacyString[0] == '1' -> {
                    when (usPrivacyString[2]) {
                        'N' -> false
                        'Y' -> true
                        else -> null
                    }
                }

                else -> null
            }

        // blocksIlrd is true only for a 'Y' sale opt-out.
        return GppDecision(doNotSell = usSale, blocksIlrd = usSale == true, result = reason)
    }
}

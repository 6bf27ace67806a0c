/*
 * Reads the three CMP storage keys into an immutable value and turns it into a GppDecision.
 * fromPreferences reads each key as a string and, for the section id key only, falls back to an
 * int, then passes the raw map to fromMap. fromMap turns blank strings into null, splits section
 * ids on underscores and flags malformed input. toDecision then builds either an error result or a
 * parse result and hands it to UsSignalMapper with the US Privacy string.
 */
package com.moloco.sdk.internal.gpp

import android.content.SharedPreferences

/**
 * Immutable raw state read from the IAB GPP and US Privacy storage keys.
 *
 * Malformed or wrongly typed values produce an error-result snapshot.
 */
internal data class CmpPrivacySnapshot(
    val gpp: String?,
    val sectionIds: List<Int>,
    val usPrivacy: String?,
    private val malformedInput: Boolean = false,
) {
    fun toDecision(): GppDecision {
        // Malformed storage skips parsing, so the GPP string and section ids are ignored, but the
        // US Privacy string still reaches the mapper.
        val result = if (malformedInput) {
            GppResult.Malformed("invalid CMP storage value")
        } else {
            GppParser.parse(
                gpp = gpp,
                optedInSectionIds = sectionIds,
            )
        }
        return UsSignalMapper.buildUsSignal(result, usPrivacy)
    }

    internal companion object {
        val knownKeys = setOf(
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
            "IABUSPrivacy_String",
        )

        fun fromPreferences(preferences: SharedPreferences): CmpPrivacySnapshot {
            // A value of an unhandled type maps to the private Absent marker rather than null, so
            // fromMap sees a non-null value of the wrong type.
            val values = knownKeys.associateWith { key ->
                try {
                    preferences.getString(key, null)
                } catch (_: ClassCastException) {
                    // The section id list may also be stored as a single int.
                    if (key == "IABGPP_GppSID") {
                        try {
                            preferences.getInt(key, 0)
                        } catch (_: ClassCastException) {
                            Absent
                        }
                    } else {
                        Absent
                    }
                }
            }
            return fromMap(values)
        }

        fun fromMap(map: Map<String, Any?>): CmpPrivacySnapshot {
            val gppValue = map["IABGPP_HDR_GppString"]
            val gppString = (gppValue as? String)?.takeIf { it.isNotBlank() }
            val sectionValue = map["IABGPP_GppSID"]
            val sectionParts = when (sectionValue) {
                is Int -> listOf(sectionValue.toString())
                is String -> sectionValue.split('_')
                else -> emptyList()
            }
            // Example: "7_x_8" gives parts [7, x, 8] but ints [7, 8], a count mismatch. An empty
            // string splits to one empty part and no ints, which also mismatches.
            val ints = sectionParts.mapNotNull { it.trim().toIntOrNull() }
            val sectionCountMismatch = ints.size != sectionParts.size
            // An id of -1 is accepted, and anything lower counts as invalid.
            val invalidSectionId = ints.any { it < -1 }
            val malformedSectionType = sectionValue != null &&
                sectionValue !is Int &&
                sectionValue !is String
            // A wrongly typed GPP value is malformed on its own, while section id problems only
            // matter when a non-blank GPP string is present.
            val malformedInput =
                gppValue != null && gppValue !is String ||
                (gppString != null && (sectionCountMismatch || invalidSectionId || malformedSectionType))
            val usPrivacy = (map["IABUSPrivacy_String"] as? String)
                ?.takeIf { it.isNotBlank() }
            return CmpPrivacySnapshot(
                gpp = gppString,
                sectionIds = ints,
                usPrivacy = usPrivacy,
                malformedInput = malformedInput,
            )
        }

        private object Absent
    }
}

/*
 * Decodes a GPP string into per-section US privacy signals. parse trims the string, splits it on
 * '~' and reads the header's section-ID list with BitReader. It checks that the header lists one
 * ID per segment, then sorts the in-force section IDs into supported, ignored and unsupported
 * ones. buildSectionsResult sends each supported ID to parseSection, which picks the US Privacy,
 * state-core or layout-driven decoder. Structural errors are raised through raiseError as
 * GppParseException and parse catches them; a decoder returning null marks a version it doesn't
 * model, and that ID goes into the unknown list.
 */
package com.moloco.sdk.internal.gpp

/**
 * A parser for IAB GPP strings that reads the US sections (6 to 27).
 *
 * Structural failures surface as [GppResult.Malformed]. A section whose version the parser
 * doesn't model is reported as an unknown section.
 */
internal object GppParser {
    /**
     * Bit layout of a section's core: total length, opt-out and consent offsets, consent count,
     * and whether a GPC sub-section may follow.
     */
    internal class SectionLayout(
        val totalLength: Int,
        val coreBits: Int,
        val secondaryOffset: Int?,
        val tertiaryOffset: Int?,
        val consentBase: Int?,
        val consentCount: Int,
        val hasGpc: Boolean
    )

    /** US state section IDs parsed by [parseCoreSection]. */
    internal val usStateSectionRange: IntRange = 24..27

    /** US section IDs the parser supports besides section 6. */
    internal val usSectionRange: IntRange = 7..27

    /** Non-US section IDs that are ignored rather than reported as unsupported. */
    internal val legacySectionRange: IntRange = 1..5
    /**
     * Section 7 uses these two layouts. Version 1 is 60 bits with two consents from bit 48.
     * Version 2 is 70 bits with three consents from bit 56. Both read opt-outs at 18, 20 and 22.
     */
    private val usNatV1Layout = SectionLayout(60, 18, 20, 22, 48, 2, hasGpc = true)
    private val usNatV2Layout = SectionLayout(70, 18, 20, 22, 56, 3, hasGpc = true)

    /**
     * Keyed by section IDs 8 to 23. parseStandardSection applies these layouts only to version 1.
     * Offsets count from bit 0, so they include the 6-bit version at the start.
     */
    internal val sectionLayouts: Map<Int, SectionLayout> = mapOf(
        8 to SectionLayout(46, 12, 14, null, 34, 2, true),
        9 to SectionLayout(40, 12, null, 14, 32, 1, false),
        10 to SectionLayout(38, 12, null, 14, 30, 1, true),
        11 to SectionLayout(42, 14, null, 16, 34, 1, false),
        12 to SectionLayout(44, 12, null, 14, 32, 3, true),
        13 to SectionLayout(46, 12, null, 14, 32, 3, false),
        14 to SectionLayout(46, 12, null, 14, 32, 3, true),
        15 to SectionLayout(52, 12, null, 14, 38, 3, true),
        16 to SectionLayout(42, 12, null, 14, 32, 1, true),
        17 to SectionLayout(52, 12, null, 14, 34, 5, true),
        18 to SectionLayout(42, 14, null, 16, 34, 1, true),
        19 to SectionLayout(42, 12, null, 14, 32, 1, true),
        20 to SectionLayout(46, 12, null, 14, 32, 3, true),
        21 to SectionLayout(54, 12, null, 14, 36, 5, true),
        22 to SectionLayout(42, 12, null, 14, 32, 1, true),
        23 to SectionLayout(42, 12, null, 14, 32, 1, true)
    )

    /** Thrown internally for any structural problem; [parse] converts it to [GppResult.Malformed]. */
    internal class GppParseException(message: String) : Exception(message)

    /**
     * It returns Nothing, so callers can use it as an expression after an elvis operator or inside
     * a when branch.
     */
    private fun raiseError(message: String): Nothing {
        throw GppParseException(message)
    }

    /** A cursor-based bit reader over a GPP string, which is sextet-encoded 6 bits per character. */
    private class BitReader(s: String) {
        /**
         * Each character fills 6 consecutive entries, most significant bit first, so a string of n
         * characters holds 6n bits.
         */
        private val bits = BooleanArray(s.length * 6)
        /**
         * readBits moves this cursor forward, and readFrom resets it to an absolute offset.
         */
        private var bitPosition = 0

        init {
            // For example, 'D' decodes to 3 and stores bits 000011, and 'a' decodes to 26 and
            // stores 011010.
            s.forEachIndexed { i, c ->
                val value =
                    when (c.code) {
                        in 'A'.code..'Z'.code -> c.code - 'A'.code

                        in 'a'.code..'z'.code -> c.code - 'a'.code + 26

                        in '0'.code..'9'.code -> c.code - '0'.code + 52

                        '-'.code, '+'.code -> 62

                        // Both the base64url and the standard base64 characters decode to 62 and 63.
                        '_'.code, '/'.code -> 63

                        else -> raiseError("invalid character")
                    }

                for (j in 0..5) {
                    // When j is 0 the shift takes bit 5 of the value, which keeps the sextet in
                    // most-significant-first order.
                    bits[i * 6 + j] = (value shr (5 - j)) and 1 == 1
                }
            }
        }

        /**
         * True when [bits] holds as many sextets as [length] bits need, unpadded or padded to whole
         * bytes, and every bit past [length] is zero.
         */
        fun isLengthValid(length: Int): Boolean {
            // The length is accepted either as plain sextets or as a whole number of bytes. For 60
            // bits, sextets is 10 and padded is ((64)+5)/6 = 11, so 10 or 11 characters pass. For
            // 3 bits, 1 or 2 characters pass. For 70 bits, both values are 12.
            val sextets = (length + 5) / 6
            val padded = ((length + 7) / 8 * 8 + 5) / 6
            if (bits.size / 6 != sextets && bits.size / 6 != padded) return false
            // Padding bits past the declared length must all be zero, or the length is rejected.
            return (length until bits.size).none { bits[it] }
        }

        /** Reads [length] bits as an unsigned integer, most significant first, advancing the cursor. */
        fun readBits(length: Int): Int {
            // Reading past the end raises "too short" instead of returning partial bits.
            if (bitPosition + length <= bits.size) {
                var result = 0
                repeat(length) {
                    // Shifts the bits read so far left and ORs in the next one; reading 1 then 0
                    // gives 2.
                    result = result shl 1 or if (bits[bitPosition++]) 1 else 0
                }
                return result
            } else {
                raiseError("too short")
            }
        }

        private fun readFrom(position: Int): Int {
            // Fields are read from absolute offsets, so opt-out and consent reads work in any
            // order.
            bitPosition = position
            return readBits(2)
        }

        fun checkLength(
            length: Int,
            sectionId: Int
        ) {
            // Turns a false result from isLengthValid into a GppParseException, so a wrong length
            // aborts the whole parse.
            if (!isLengthValid(length)) raiseError("section $sectionId is not the length its layout defines")
        }

        fun readOptOut(
            position: Int,
            sectionId: Int
        ): OptOutStatus =
            when (readFrom(position)) {
                0 -> OptOutStatus.NOT_APPLICABLE
                1 -> OptOutStatus.OPTED_OUT
                2 -> OptOutStatus.DID_NOT_OPT_OUT
                else -> raiseError("section $sectionId has an invalid opt-out value")
            }

        fun readConsent(
            position: Int,
            sectionId: Int
        ): ConsentState =
            when (readFrom(position)) {
                0 -> ConsentState.NOT_APPLICABLE
                1 -> ConsentState.NO_CONSENT
                2 -> ConsentState.CONSENT
                else -> raiseError("section $sectionId has an invalid consent value")
            }

        /** Reads a Fibonacci-coded integer, used inside GPP section-ID lists. */
        fun readFibonacci(): Int {
            // Bit i adds the i-th term of 1, 2, 3, 5, …, and two 1 bits in a row end the number;
            // the closing 1 adds nothing. Reading 0, 1, 1 gives 2, and reading 1, 1 gives 1.
            var value = 0
            var fibA = 1
            var fibB = 2
            var countConsecutiveOnes = 0

            // At most 24 bits are read; if no terminating pair appears within them, an error is
            // raised.
            for (i in 0..23) {
                val bit = readBits(1)
                if (bit == 1 && countConsecutiveOnes == 1) {
                    return value
                } else if (bit == 1) {
                    value += fibA
                }

                val c = fibA + fibB
                fibA = fibB
                fibB = c
                countConsecutiveOnes = bit
            }

            raiseError("Fibonacci integer too long")
        }

        /** Reads a GPP section-ID list, expanding its range entries into single IDs. */
        fun readSectionIds(): List<Int> {
            val sectionIds = mutableListOf<Int>()
            // The first 12 bits give the number of entries, not the number of IDs.
            val length = readBits(12)
            // IDs are delta-coded. Each entry is an offset from the last ID produced, which is the
            // end of the previous range if that entry was a range.
            var sectionId = 0

            repeat(length) {
                val entryType = readBits(1)
                if (entryType == 0) {
                    sectionId += readFibonacci()
                    sectionIds.add(sectionId)
                } else {
                    // A range entry holds two offsets: the start is relative to the previous ID
                    // and the end is relative to the start. With a previous ID of 5 and offsets 2
                    // and 3, it expands to 7..10 and leaves sectionId at 10.
                    val startSectionId = sectionId + readFibonacci()
                    val endSectionId = startSectionId + readFibonacci()
                    sectionId = endSectionId
                    // Capping IDs at 1000 also caps how many IDs one range entry can expand into.
                    if (sectionId > 1000) raiseError("section range too large")
                    if (startSectionId <= endSectionId) {
                        sectionIds.addAll(startSectionId..endSectionId)
                    }
                }

                if (sectionId > 1000) raiseError("section ID too large")
            }

            return sectionIds
        }
    }

    /**
     * Reads the section-ID list from a GPP header segment without parsing any section data.
     * Returns null for a header version other than 1.
     */
    fun parseHeaderSectionIds(gpp: String): List<Int>? {
        val bits = BitReader(gpp)
        // The first 6 bits must be 3 and the next 6 bits must be 1. Any other second value returns
        // null, which parse reports as Unsupported.
        if (bits.readBits(6) != 3) raiseError("not a GPP header")
        if (bits.readBits(6) != 1) return null

        return bits.readSectionIds()
    }

    /**
     * Parses a complete GPP string.
     *
     * @param gpp the GPP string, or null.
     * @param optedInSectionIds the section IDs in force.
     */
    fun parse(
        gpp: String?,
        optedInSectionIds: List<Int>
    ): GppResult {
        // Null, empty and whitespace-only input returns Absent before any decoding starts.
        if (gpp.isNullOrBlank()) return GppResult.Absent

        try {
            // Segment 0 is the header. Segments 1 onward follow the order of the header's ID list.
            val segments = gpp.trim().split('~')
            val headerSectionIds = parseHeaderSectionIds(segments[0]) ?: return GppResult.Unsupported
            // A header listing 7 and 8 needs exactly three segments, and a range entry 7..10
            // counts as four IDs.
            if (headerSectionIds.size != segments.size - 1) {
                raiseError("header and section count differ")
            }
            // The string is checked for structure before the in-force list, so a malformed string
            // gives Malformed even when the list is empty.
            if (optedInSectionIds.isEmpty()) return GppResult.SidMissing
            // 0 is checked before -1, so a list holding both returns NotReady.
            if (optedInSectionIds.contains(0)) return GppResult.NotReady
            if (optedInSectionIds.contains(-1)) {
                if (optedInSectionIds.isNotEmpty() && optedInSectionIds.any { it != -1 }) {
                    return GppResult.Malformed("section IDs in force list -1 with other sections")
                }
                return GppResult.NoApplicableUs
            }

            // Negative IDs and duplicates are dropped while first-seen order is kept.
            // buildSectionsResult parses sections in this order.
            val supportedSections = optedInSectionIds.filter { it > 0 }.distinct()
            val supported = supportedSections.filter { sId -> sId == 6 || sId in usSectionRange }
            // IDs 1 to 5 fall into neither list and are ignored. With [2, 7, 30], supported is
            // [7], unsupported is [30], and 2 is dropped.
            val unsupported = supportedSections.filter { sId ->
                sId != 6 && sId !in usSectionRange && sId !in legacySectionRange
            }
            // If nothing is supported but some IDs are unsupported, the result is Sections with no
            // parsed sections. If the list holds only ignored IDs, the result is NoApplicableUs.
            return when {
                supported.isNotEmpty() -> buildSectionsResult(segments, headerSectionIds, supported, unsupported)

                supported.isEmpty() && unsupported.isNotEmpty() -> GppResult.Sections(emptyList(), emptyList(), unsupported)

                else -> GppResult.NoApplicableUs
            }
        } catch (e: GppParseException) {
            return GppResult.Malformed(e.message.orEmpty())
        }
    }

    /**
     * Parses a US state section (IDs 24–27): a header segment carrying the section ID and a
     * sub-section list, then the core segment.
     */
    fun parseCoreSection(
        sectionId: Int,
        s: String
    ): GppSection? {
        // Segment 0 is the section header, segment 1 is the core, and each later segment is a
        // sub-section in the order of the header's list.
        val segments = s.split('.')
        val bits = BitReader(segments[0])
        // The first 6 bits must repeat the ID the caller passed. A second 6-bit value other than 1
        // returns null.
        if (bits.readBits(6) != sectionId) raiseError("section $sectionId has a different section ID inside")
        if (bits.readBits(6) != 1) return null

        val sectionIds = bits.readSectionIds()
        val coreString = segments.getOrNull(1) ?: raiseError("section $sectionId has no core segment")
        val core = BitReader(coreString)

        // Section 24 has a 22-bit core without the consent field at bit 20, and may list a GPC
        // sub-section in its header.
        val legacyTransactionDataAdded = sectionId == 24
        // Both 22 and 24 bits work out to exactly four characters, because 24 bits is already a
        // whole number of bytes.
        core.checkLength(if (legacyTransactionDataAdded) 22 else 24, sectionId)

        // Bits 0 to 15 of the core are not read. Only the two opt-out fields at bits 16 and 18 are
        // used.
        val saleOptOut = core.readOptOut(16, sectionId)
        val targetedAdvertisingOptOut = core.readOptOut(18, sectionId)
        val targetedAdvertisingConsent = if (legacyTransactionDataAdded) {
            null
        } else {
            listOf(core.readConsent(20, sectionId))
        }

        val gpc = if (legacyTransactionDataAdded) {
            // The GPC segment's position follows the index of ID 1 in the sub-section list, plus 2
            // to skip the header and core segments. A list of [1] therefore reads segments[2].
            val subsectionIndex = sectionIds.indexOf(1).takeIf { it >= 0 }
            if (subsectionIndex != null) {
                readGpcFlag(
                    segments.getOrNull(subsectionIndex + 2)
                        ?: raiseError("section $sectionId lists GPC but has none"),
                    sectionId
                )
            } else {
                null
            }
        } else {
            // Sections 25 to 27 never report GPC.
            null
        }

        return GppSection(
            sectionId = sectionId,
            optOut = saleOptOut,
            secondaryOptOut = null,
            tertiaryOptOut = targetedAdvertisingOptOut,
            consents = targetedAdvertisingConsent,
            gpc = gpc
        )
    }

    /**
     * Resolves and decodes one section's signals. Returns null for a version the parser doesn't
     * model; throws [GppParseException] when the section data is malformed.
     */
    fun parseSection(
        sectionId: Int,
        s: String
    ): GppSection? {
        if (sectionId == 6) return parseUsPrivacySection(s)
        if (sectionId in usStateSectionRange) return parseCoreSection(sectionId, s)
        return parseStandardSection(sectionId, s)
    }

    private fun parseUsPrivacySection(s: String): GppSection? {
        // Section 6 is the four-character US Privacy string: version, notice, then the sale opt-out.
        if (s.length != 4) raiseError("section 6 is not a US Privacy string")
        // A first character other than '1' returns null, so section 6 is listed as unknown rather
        // than malformed.
        if (s[0] != '1') return null

        val optOut =
            when (s[2]) {
                '-' -> OptOutStatus.NOT_APPLICABLE
                'N' -> OptOutStatus.DID_NOT_OPT_OUT
                'Y' -> OptOutStatus.OPTED_OUT
                else -> raiseError("section 6 has an invalid sale opt-out")
            }

        return GppSection(
            sectionId = 6,
            optOut = optOut,
            secondaryOptOut = null,
            tertiaryOptOut = null,
            consents = null,
            gpc = null
        )
    }

    /**
     * Decodes sections 7 to 23: a version sextet, then two-bit opt-out and consent fields at the
     * offsets the section's layout gives. Returns null for a version the layouts don't cover.
     *
     * Section 7 has two layouts: version 2 uses the second one, while version 1 takes whichever
     * layout the segment's length matches.
     */
    private fun parseStandardSection(
        sectionId: Int,
        s: String
    ): GppSection? {
        // items[0] holds the core. items[1], if present, is read as the GPC sub-section, and any
        // later items are ignored.
        val items = s.split('.')
        val bits = BitReader(items[0])
        val version = bits.readBits(6)

        val layout =
            if (sectionId == 7) {
                val candidates =
                    when (version) {
                        1 -> listOf(usNatV1Layout, usNatV2Layout)
                        2 -> listOf(usNatV2Layout)
                        else -> return null
                    }
                // For version 1 the v1 layout is tried first. A 12-character segment cannot match
                // 60 bits, so it is read with the 70-bit v2 layout.
                candidates.find { bits.isLengthValid(it.totalLength) }
                    ?: raiseError("section 7 is not a usnat v1 or v2 length")
            } else {
                if (version != 1) return null
                // getValue throws NoSuchElementException, not GppParseException, for an ID missing
                // from sectionLayouts. Callers must pass only IDs 8 to 23 here.
                sectionLayouts.getValue(sectionId).also { bits.checkLength(it.totalLength, sectionId) }
            }

        val optOutSale = bits.readOptOut(layout.coreBits, sectionId)
        val secondaryOptOut = layout.secondaryOffset?.let { bits.readOptOut(it, sectionId) }
        val tertiaryOptOut = layout.tertiaryOffset?.let { bits.readOptOut(it, sectionId) }
        val consents =
            layout.consentBase?.let { base ->
                List(layout.consentCount) { index -> bits.readConsent(base + 2 * index, sectionId) }
            }
        // A missing GPC segment gives null rather than an error. Layouts without GPC ignore the
        // segment even when it is present.
        val gpc = if (layout.hasGpc) items.getOrNull(1)?.let { readGpcFlag(it, sectionId) } else null

        return GppSection(
            sectionId = sectionId,
            optOut = optOutSale,
            secondaryOptOut = secondaryOptOut,
            tertiaryOptOut = tertiaryOptOut,
            consents = consents,
            gpc = gpc
        )
    }

    /** The 3-bit GPC sub-section: a 2-bit sub-section type (must be 1) then a 1-bit flag. */
    private fun readGpcFlag(
        item: String,
        sectionId: Int
    ): Boolean {
        val gpcBits = BitReader(item)
        // Three bits fit in one or two characters, and any trailing padding bits must be zero.
        gpcBits.checkLength(3, sectionId)
        // The first two bits are the sub-section type; any value other than 1 raises an error.
        if (gpcBits.readBits(2) != 1) raiseError("section $sectionId has an unknown sub-section")
        return gpcBits.readBits(1) == 1
    }

    /** Parses each in-force section from its segment; sections that parse to null are listed as unknown. */
    private fun buildSectionsResult(
        segments: List<String>,
        sectionIds: List<Int>,
        inForce: List<Int>,
        unsupported: List<Int>
    ): GppResult.Sections {
        val parsed = ArrayList<GppSection>()
        val unknownSectionIds = ArrayList<Int>()
        for (sectionId in inForce) {
            // Adding 1 to the header index skips segment 0. If an ID appears twice in the header,
            // the first occurrence is used.
            val segmentIndex = sectionIds.indexOf(sectionId).takeIf { it >= 0 }
                ?: raiseError("section $sectionId is in force but not in the string")
            val section = parseSection(sectionId, segments[segmentIndex + 1])
            // Parse errors are not caught here; they reach the catch in parse, and the whole
            // string becomes Malformed.
            if (section == null) unknownSectionIds.add(sectionId) else parsed.add(section)
        }
        return GppResult.Sections(parsed, unknownSectionIds, unsupported)
    }
}

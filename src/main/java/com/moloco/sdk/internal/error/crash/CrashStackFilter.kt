/*
 * Answers prefix questions about fully qualified class names from stack traces. One narrow check
 * covers the crash-reporting package, and a broader one checks a fixed list of SDK and
 * mediation-adapter prefixes.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Classifies stack-trace class names by the package they belong to.
 */
object CrashStackFilter {

    /**
     * Any class accepted by isCrashSdkClass also starts with the first prefix here, so
     * isIgnoredPackage is true for it as well.
     */
    private val ignoredPackagePrefixes = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    /**
     * True if [className] lives inside the crash-reporting package itself.
     */
    fun isCrashSdkClass(
        className: String,
    ): Boolean = className.startsWith("com.moloco.sdk.internal.error.crash")

    /**
     * True when [className] belongs to the SDK or to one of its mediation adapters.
     */
    fun isIgnoredPackage(
        className: String,
    ): Boolean = ignoredPackagePrefixes.any { className.startsWith(it) }
}

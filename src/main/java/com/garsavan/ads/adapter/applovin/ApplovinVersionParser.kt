/*
 * Parses a dot-separated version string into major, minor and micro numbers and checks them
 * against a required minimum version.
 */
package com.garsavan.ads.adapter.applovin

internal data class ApplovinVersionParser(
    private val applovinVersion: String
) {
    private val versionParts = applovinVersion.split(".")

    /**
     * A missing or non-numeric part counts as 0, so "12" reads as 12.0.0.
     */
    val major = versionParts.getOrNull(index = 0)?.toIntOrNull() ?: 0
    val minor = versionParts.getOrNull(index = 1)?.toIntOrNull() ?: 0
    val micro = versionParts.getOrNull(index = 2)?.toIntOrNull() ?: 0

    fun isVersionAtLeast(
        majorVersion: Int,
        minorVersion: Int = 0,
        microVersion: Int = 0,
    ): Boolean {
        // Parts are compared in order. For example, 12.4.1 against (12, 4) passes the last clause
        // because 1 >= 0.
        return major > majorVersion ||
                major >= majorVersion && minor > minorVersion ||
                major >= majorVersion && minor >= minorVersion && micro >= microVersion
    }
}

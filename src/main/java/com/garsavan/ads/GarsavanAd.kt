/*
 * Describes an ad to the game through one read-only interface, and lets the game build one from
 * its own values through a static factory that Java and Unity code can call. The factory returns a
 * private data class, so callers see only the interface, and two ads built from equal values
 * compare equal.
 */
package com.garsavan.ads

/**
 * An ad as the SDK reports it to the game. Revenue is -1.0 when unknown.
 */
interface GarsavanAd {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    val latency: Long
    val requestId: String

    companion object {
        /**
         * The created ad has an empty request id.
         */
        @JvmStatic
        fun createGarsavanAd(
            adUnitId: String,
            revenue: Double,
            networkName: String?,
            placementTag: String?,
            adFormat: String,
            creativeId: String?,
            latency: Long
        ): GarsavanAd = GarsavanAdData(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
    }
}

private data class GarsavanAdData(
    override val adUnitId: String,
    override val revenue: Double,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latency: Long,
    override val requestId: String = ""
) : GarsavanAd

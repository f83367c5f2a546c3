/*
 * Adds a writable requestId to GarsavanAd and supplies a placeholder instance filled with empty
 * strings, nulls or -1.
 */
package com.garsavan.ads

interface GarsavanAdInternal : GarsavanAd {

    override var requestId: String

    companion object {
        /**
         * Each call builds a new object, so setting requestId on one instance leaves others
         * unchanged.
         */
        fun createEmptyGarsavanAd(): GarsavanAdInternal {
            return object : GarsavanAdInternal {
                override var requestId: String = ""

                override val adUnitId: String = ""
                override val revenue: Double = -1.0
                override val networkName: String? = null
                override val placementTag: String? = null
                override val adFormat: String = ""
                override val creativeId: String? = null
                override val latency: Long = -1L
            }
        }
    }
}

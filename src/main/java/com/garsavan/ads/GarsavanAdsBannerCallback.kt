/*
 * Adds click and paid-revenue hooks to the load callback, and both default to no-ops, so
 * implementers override only what they need.
 */
package com.garsavan.ads

interface GarsavanAdsBannerCallback : GarsavanAdsLoadCallback {
    fun onAdClicked(ad: GarsavanAd) {}
    fun onAdRevenuePaid(ad: GarsavanAd) {}
}

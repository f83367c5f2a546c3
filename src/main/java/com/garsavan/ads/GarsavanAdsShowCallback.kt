/*
 * Receives each step of one show, from display or failure through clicks, revenue and reward to
 * closing.
 */
package com.garsavan.ads

/**
 * Show callbacks arrive on the main thread; onAdClosed ends a show that was displayed.
 */
interface GarsavanAdsShowCallback {
    fun onAdDisplayed(ad: GarsavanAd)
    fun onAdShowFailed(ad: GarsavanAd, error: String)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdHidden(ad: GarsavanAd)
    fun onAdClosed(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdRewarded(ad: GarsavanAd)
}

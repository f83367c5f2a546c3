/*
 * Receives one load's outcome: the loaded ad or an error message.
 */
package com.garsavan.ads

interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: String)
}

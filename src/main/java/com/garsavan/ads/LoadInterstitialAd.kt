/*
 * Loads an interstitial ad of the given format through the shared interstitial loader, using the
 * service locator's context.
 */
package com.garsavan.ads

import com.garsavan.ads.service_locator.SdkServiceLocator

private suspend fun loadInterstitialAd(adFormatType: GarsavanAdFormatType) = GarsavanAds.interstitialAdLoader.load(
    SdkServiceLocator.context,
    adFormatType
)

/*
 * Loads a rewarded ad of the given format through the shared rewarded loader, using the service
 * locator's context.
 */
package com.garsavan.ads

import com.garsavan.ads.service_locator.SdkServiceLocator

private suspend fun loadRewardedAd(adFormatType: GarsavanAdFormatType) = GarsavanAds.rewardedAdLoader.load(
    SdkServiceLocator.context,
    adFormatType
)

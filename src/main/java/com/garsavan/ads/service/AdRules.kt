/*
 * Contract for deciding whether an ad format may show and for recording each show.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType

internal interface AdRules {
    fun canShowAd(adFormat: GarsavanAdFormatType): Boolean
    fun logAdShown(adFormat: GarsavanAdFormatType)
}

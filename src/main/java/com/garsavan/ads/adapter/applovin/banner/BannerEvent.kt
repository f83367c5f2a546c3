/*
 * Carries each MAX banner callback as a value. Load failure holds only the unit id and the MAX
 * error, since no ad exists yet; every other event holds the wrapped ad.
 */
package com.garsavan.ads.adapter.applovin.banner

import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAdInternal

internal sealed class BannerEvent {
    data class Loaded(val ad: GarsavanAdInternal) : BannerEvent()
    data class LoadFailed(val adUnitId: String, val error: MaxError) : BannerEvent()
    data class Displayed(val ad: GarsavanAdInternal) : BannerEvent()
    data class Hidden(val ad: GarsavanAdInternal) : BannerEvent()
    data class Clicked(val ad: GarsavanAdInternal) : BannerEvent()
    data class DisplayFailed(val ad: GarsavanAdInternal, val error: MaxError) : BannerEvent()
    data class Revenue(val ad: GarsavanAdInternal) : BannerEvent()
}

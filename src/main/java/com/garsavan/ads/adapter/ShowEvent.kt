/*
 * Carries each MAX show callback as a value, holding the ad as it was at that moment, so that one
 * flow can deliver a whole show in order. Only Failed adds an error message; every event carries
 * the internal ad.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAdInternal

/**
 * What happens to a fullscreen ad while it is shown; Closed or Failed ends the show.
 */
internal sealed class ShowEvent {
    abstract val garsavanAd: GarsavanAdInternal

    data class Displayed(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Closed(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Rewarded(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(override val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
}

/*
 * Carries one load's result; only Error holds a request id, since Success carries it inside the
 * ad.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

/**
 * The outcome of one load: an ad, no ad from any unit, or no ad units from the back end.
 */
internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val error: String) : LoadEvent()
    data class Error(val requestId: String, val error: String) : LoadEvent()
}
